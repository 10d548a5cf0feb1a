package com.vmware.vim.sms;

import com.vmware.vim25.AlreadyExists;

import jakarta.xml.ws.WebFault;

/**
 * Exception carrying the AlreadyExistsFault detail of the urn:sms service.
 * 
 */
@WebFault(name = "AlreadyExistsFault", targetNamespace = "urn:sms")
public class AlreadyExistsFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private AlreadyExists faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public AlreadyExistsFaultMsg(String message, AlreadyExists faultInfo) {
        // The fault bean is kept separately from the message. It carries the SOAP fault detail
        // that getFaultInfo returns.
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public AlreadyExistsFaultMsg(String message, AlreadyExists faultInfo, Throwable cause) {
        // This form keeps the underlying cause so the stack trace chains through it.
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.AlreadyExists
     */
    public AlreadyExists getFaultInfo() {
        // This may be null if the constructor was given null. Nothing here checks it.
        return faultInfo;
    }

}
