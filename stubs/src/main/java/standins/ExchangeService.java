package standins;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * STAND-IN for the exchange SOAP service: card number to [school id, school name], from
 * schools.properties; an unknown card gets an empty list.
 */
@WebService(name = "Xcaexchange", targetNamespace = "http://soap.exchange.utils/",
            serviceName = "xcaexchange", portName = "XcaexchangePort")
public class ExchangeService {
    private final Properties schools = new Properties();

    public ExchangeService() throws IOException {
        try (Reader in = new InputStreamReader(getClass().getResourceAsStream("schools.properties"), StandardCharsets.UTF_8)) {
            schools.load(in);
        }
    }

    @WebMethod
    public List<String> doQuerySchoolid(String cardnumber) {
        String school = schools.getProperty(cardnumber);
        return school == null ? new ArrayList<>() : Arrays.asList(school.split(",", 2));
    }
}
