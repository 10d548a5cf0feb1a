/*
 * Checked exception pairing an InvalidDatastore fault bean with a message, so catching code gets
 * both the text and the structured detail.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidDatastore;

import jakarta.xml.ws.WebFault;

@WebFault(name = "InvalidDatastoreFault", targetNamespace = "urn:vslm")
public class InvalidDatastoreFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidDatastore faultInfo;

    public InvalidDatastoreFaultMsg(String message, InvalidDatastore faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Adds a cause to the same pairing; getMessage and getCause then come straight from the
     * Exception superclass.
     */
    public InvalidDatastoreFaultMsg(String message, InvalidDatastore faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.InvalidDatastore
     */
    public InvalidDatastore getFaultInfo() {
        return faultInfo;
    }

}
