/*
 * Builds JAX-WS client proxies for the PbmPort endpoint of the urn:pbmService service. A static
 * initializer works out the WSDL location once, next to this class on the classpath. The
 * no-argument constructor uses that location and the fixed service name, while the two-argument
 * one takes both from the caller. Each getPbmPort call asks the Service base for a PbmPortType
 * proxy, optionally with extra features.
 */
package com.vmware.pbm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

@WebServiceClient(name = "PbmService", targetNamespace = "urn:pbmService", wsdlLocation = "pbmService.wsdl")
public class PbmService
    extends Service
{

    private final static URL PBMSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(com.vmware.pbm.PbmService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            // Looking up the class's own .class file gives a base URL in this package's directory,
            // so the WSDL name resolves beside it.
            baseUrl = com.vmware.pbm.PbmService.class.getResource(com.vmware.pbm.PbmService.class.getSimpleName()+".class");
            url = new URL(baseUrl, "pbmService.wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'pbmService.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        // If building the URL failed, the location is left null.
        PBMSERVICE_WSDL_LOCATION = url;
    }

    public PbmService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public PbmService() {
        super(PBMSERVICE_WSDL_LOCATION, new QName("urn:pbmService", "PbmService"));
    }

    /**
     * 
     * @return
     *     returns PbmPortType
     */
    @WebEndpoint(name = "PbmPort")
    public PbmPortType getPbmPort() {
        // The namespace and local part must match the port declared in the WSDL for the lookup to
        // find it.
        return super.getPort(new QName("urn:pbmService", "PbmPort"), PbmPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PbmPortType
     */
    @WebEndpoint(name = "PbmPort")
    public PbmPortType getPbmPort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:pbmService", "PbmPort"), PbmPortType.class, features);
    }

}
