/*
 * JAX-WS client for the exchange service whose WSDL lives at the xcaexchange.url system property
 * plus "?wsdl". The service name and port name are qualified by one shared namespace, and the port
 * call returns an Xcaexchange proxy.
 */
package utils.exchange.soap;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * Client of the exchange web service, at the address of the system property xcaexchange.url.
 */
@WebServiceClient(name = "xcaexchange", targetNamespace = "http://soap.exchange.utils/")
public class Xcaexchange_Service extends Service {
	private static final String NAMESPACE = "http://soap.exchange.utils/";

	public Xcaexchange_Service() {
		super(wsdlLocation(), new QName(NAMESPACE, "xcaexchange"));
	}

	private static URL wsdlLocation() {
		try {
			// Read at each construction; when the property is unset this builds "null?wsdl", which
			// has no protocol and fails as a WebServiceException.
			return new URL(System.getProperty("xcaexchange.url") + "?wsdl");
		} catch (MalformedURLException e) {
			throw new WebServiceException(e);
		}
	}

	@WebEndpoint(name = "XcaexchangePort")
	public Xcaexchange getXcaexchangePort() {
		return super.getPort(new QName(NAMESPACE, "XcaexchangePort"), Xcaexchange.class);
	}
}
