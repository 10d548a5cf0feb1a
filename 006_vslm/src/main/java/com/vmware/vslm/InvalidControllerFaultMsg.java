/*
 * Checked exception that bundles an InvalidController fault bean with its message and, optionally,
 * a cause; the bean is fixed at construction and read back with getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidController;

import jakarta.xml.ws.WebFault;

@WebFault(name = "InvalidControllerFault", targetNamespace = "urn:vslm")
public class InvalidControllerFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidController faultInfo;

    /**
     * Keeps the bean by reference, so later changes to that object show through getFaultInfo.
     */
    public InvalidControllerFaultMsg(String message, InvalidController faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidControllerFaultMsg(String message, InvalidController faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.InvalidController
     */
    public InvalidController getFaultInfo() {
        return faultInfo;
    }

}
