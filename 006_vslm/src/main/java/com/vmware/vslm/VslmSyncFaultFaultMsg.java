/*
 * Checked exception that JAX-WS uses to carry a VslmSyncFault bean as the detail of a
 * VslmSyncFaultFault SOAP fault in the urn:vslm namespace; both constructors store the bean
 * unchanged.
 */
package com.vmware.vslm;

import jakarta.xml.ws.WebFault;

@WebFault(name = "VslmSyncFaultFault", targetNamespace = "urn:vslm")
public class VslmSyncFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private VslmSyncFault faultInfo;

    public VslmSyncFaultFaultMsg(String message, VslmSyncFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public VslmSyncFaultFaultMsg(String message, VslmSyncFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: VslmSyncFault
     */
    public VslmSyncFault getFaultInfo() {
        // Returns null if a constructor was given null.
        return faultInfo;
    }

}
