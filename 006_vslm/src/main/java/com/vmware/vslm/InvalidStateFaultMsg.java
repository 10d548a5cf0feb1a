/*
 * Checked exception wrapping an InvalidState fault bean with a message, so callers can catch one
 * type and still read the structured fault detail.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidState;

import jakarta.xml.ws.WebFault;

@WebFault(name = "InvalidStateFault", targetNamespace = "urn:vslm")
public class InvalidStateFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidState faultInfo;

    public InvalidStateFaultMsg(String message, InvalidState faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidStateFaultMsg(String message, InvalidState faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.InvalidState
     */
    public InvalidState getFaultInfo() {
        // Returns whatever bean the constructor received, null included, since no constructor
        // checks it.
        return faultInfo;
    }

}
