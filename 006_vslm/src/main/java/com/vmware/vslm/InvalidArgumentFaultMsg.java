/*
 * Checked exception holding an InvalidArgument fault bean together with a message; the bean is set
 * once in a constructor and only read afterwards through getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidArgument;

import jakarta.xml.ws.WebFault;

/**
 * The element name and urn:vslm namespace here decide which SOAP fault maps to this class.
 */
@WebFault(name = "InvalidArgumentFault", targetNamespace = "urn:vslm")
public class InvalidArgumentFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidArgument faultInfo;

    public InvalidArgumentFaultMsg(String message, InvalidArgument faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidArgumentFaultMsg(String message, InvalidArgument faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.InvalidArgument
     */
    public InvalidArgument getFaultInfo() {
        return faultInfo;
    }

}
