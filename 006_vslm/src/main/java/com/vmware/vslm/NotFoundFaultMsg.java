/*
 * Checked exception carrying a NotFound fault bean with its message; getFaultInfo gives the bean
 * back unchanged.
 */
package com.vmware.vslm;

import com.vmware.vim25.NotFound;

import jakarta.xml.ws.WebFault;

@WebFault(name = "NotFoundFault", targetNamespace = "urn:vslm")
public class NotFoundFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private NotFound faultInfo;

    public NotFoundFaultMsg(String message, NotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Records a cause as well, which getCause will return; the bean is stored the same way as in
     * the two-argument form.
     */
    public NotFoundFaultMsg(String message, NotFound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.NotFound
     */
    public NotFound getFaultInfo() {
        return faultInfo;
    }

}
