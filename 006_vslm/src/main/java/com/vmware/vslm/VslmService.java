/*
 * Creates JAX-WS client proxies for the VslmPort endpoint of the urn:vslmService service. The WSDL
 * is looked up once, in the static initializer, as a classpath resource beside this class, and a
 * missing resource is recorded as a WebServiceException rather than thrown. Constructors without a
 * URL argument go through __getWsdlLocation, which throws that stored exception. Constructors
 * given a URL never use the lookup. Both getVslmPort variants pass the port QName and VslmPortType
 * to Service.getPort, and the second also applies caller-supplied features.
 */
package com.vmware.vslm;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceFeature;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * <pre>
 * &amp;lt;wsdl:service name="VslmService"&amp;gt;
 * &amp;lt;wsdl:port name="VslmPort"&amp;gt;
 * &amp;lt;/wsdl:port&amp;gt;
 * &amp;lt;/wsdl:service&amp;gt;
 * &lt;p><pre>&lt;wsdl:service name="VslmService"&gt;
 * 
 * 
 * &lt;wsdl:port name="VslmPort"&gt;
 * 
 * 
 * &lt;/wsdl:port&gt;
 * &lt;/wsdl:service&gt;</pre>
 */
@WebServiceClient(name = "VslmService", targetNamespace = "urn:vslmService", wsdlLocation = "vslmService.wsdl")
public class VslmService
    extends Service
{

    private final static URL VSLMSERVICE_WSDL_LOCATION;
    private final static WebServiceException VSLMSERVICE_EXCEPTION;
    private final static QName VSLMSERVICE_QNAME = new QName("urn:vslmService", "VslmService");

    static {
        // The relative name resolves against this class's package, so the file must sit beside the
        // class on the classpath; a missing file yields null.
        VSLMSERVICE_WSDL_LOCATION = VslmService.class.getResource("vslmService.wsdl");
        WebServiceException e = null;
        if (VSLMSERVICE_WSDL_LOCATION == null) {
            e = new WebServiceException("Cannot find '" + "vslmService.wsdl" + "' wsdl. Place the resource correctly in the classpath.");
        }
        // Deferring the error keeps the class loadable, so callers that supply their own WSDL URL
        // still work when the resource is absent.
        VSLMSERVICE_EXCEPTION = e;
    }

    public VslmService() {
        super(__getWsdlLocation(), VSLMSERVICE_QNAME);
    }

    public VslmService(WebServiceFeature... features) {
        super(__getWsdlLocation(), VSLMSERVICE_QNAME, features);
    }

    public VslmService(URL wsdlLocation) {
        super(wsdlLocation, VSLMSERVICE_QNAME);
    }

    public VslmService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, VSLMSERVICE_QNAME, features);
    }

    public VslmService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public VslmService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    private static URL __getWsdlLocation() {
        if (VSLMSERVICE_EXCEPTION!= null) {
            // The same exception instance is rethrown on every attempt to construct with the
            // default location.
            throw VSLMSERVICE_EXCEPTION;
        }
        return VSLMSERVICE_WSDL_LOCATION;
    }

    /**
     * 
     * @return
     *     returns VslmPortType
     */
    @WebEndpoint(name = "VslmPort")
    public VslmPortType getVslmPort() {
        return super.getPort(new QName("urn:vslmService", "VslmPort"), VslmPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link jakarta.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns VslmPortType
     */
    @WebEndpoint(name = "VslmPort")
    public VslmPortType getVslmPort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:vslmService", "VslmPort"), VslmPortType.class, features);
    }

}
