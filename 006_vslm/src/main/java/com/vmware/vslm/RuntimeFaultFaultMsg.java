/*
 * Checked exception that wraps a RuntimeFault bean with a message, so callers can catch it and
 * inspect the fault detail through getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.RuntimeFault;

import jakarta.xml.ws.WebFault;

@WebFault(name = "RuntimeFaultFault", targetNamespace = "urn:vslm")
public class RuntimeFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private RuntimeFault faultInfo;

    public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.RuntimeFault
     */
    public RuntimeFault getFaultInfo() {
        // Returns the constructor's bean by reference; it is null if null was passed.
        return faultInfo;
    }

}
