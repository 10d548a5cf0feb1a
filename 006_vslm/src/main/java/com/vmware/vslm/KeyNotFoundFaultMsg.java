/*
 * Checked exception holding a KeyNotFound fault bean alongside its message and an optional cause;
 * the bean is set once at construction and read through getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.KeyNotFound;

import jakarta.xml.ws.WebFault;

@WebFault(name = "KeyNotFoundFault", targetNamespace = "urn:vslm")
public class KeyNotFoundFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private KeyNotFound faultInfo;

    /**
     * The bean is kept by reference with no null check.
     */
    public KeyNotFoundFaultMsg(String message, KeyNotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public KeyNotFoundFaultMsg(String message, KeyNotFound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.KeyNotFound
     */
    public KeyNotFound getFaultInfo() {
        return faultInfo;
    }

}
