/*
 * Checked exception that bundles a VmConfigFault bean with a message, letting catching code read
 * both the text and the structured fault detail.
 */
package com.vmware.vslm;

import com.vmware.vim25.VmConfigFault;

import jakarta.xml.ws.WebFault;

@WebFault(name = "VmConfigFaultFault", targetNamespace = "urn:vslm")
public class VmConfigFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private VmConfigFault faultInfo;

    /**
     * Keeps the bean by reference without a null check, so getFaultInfo returns exactly this
     * object.
     */
    public VmConfigFaultFaultMsg(String message, VmConfigFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public VmConfigFaultFaultMsg(String message, VmConfigFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.VmConfigFault
     */
    public VmConfigFault getFaultInfo() {
        return faultInfo;
    }

}
