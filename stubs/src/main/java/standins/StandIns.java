package standins;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-INS: starts the school server, the exchange SOAP service and the upload API on localhost
 * (the OCSP responders are openssl processes, see stubs/start).
 */
public class StandIns {
    public static final String SCHOOL_URL = "http://localhost:9890/sfs3/xcaexchange.php";
    public static final String EXCHANGE_URL = "http://localhost:9891/xcaexchange";
    public static final String OIDC_API = "http://localhost:9892/api";

    public static void start() throws IOException {
        HttpServer school = HttpServer.create(new InetSocketAddress("localhost", 9890), 0);
        school.createContext("/", new SchoolServer());
        school.start();
        HttpServer upload = HttpServer.create(new InetSocketAddress("localhost", 9892), 0);
        upload.createContext("/api/stud-move-upload", new UploadApi());
        upload.createContext("/api/stud-grade-upload", new UploadApi());
        upload.start();
        Endpoint.publish(EXCHANGE_URL, new ExchangeService());
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-ins up: school server " + SCHOOL_URL + ", exchange " + EXCHANGE_URL + ", upload API " + OIDC_API);
    }
}
