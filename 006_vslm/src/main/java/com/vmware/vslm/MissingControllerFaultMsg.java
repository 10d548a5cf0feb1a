/*
 * Checked exception pairing a MissingController fault bean with a message, so handlers receive
 * both the readable text and the structured detail from one catch.
 */
package com.vmware.vslm;

import com.vmware.vim25.MissingController;

import jakarta.xml.ws.WebFault;

/**
 * The element name and urn:vslm namespace decide which SOAP fault is mapped to this class.
 */
@WebFault(name = "MissingControllerFault", targetNamespace = "urn:vslm")
public class MissingControllerFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private MissingController faultInfo;

    public MissingControllerFaultMsg(String message, MissingController faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public MissingControllerFaultMsg(String message, MissingController faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.MissingController
     */
    public MissingController getFaultInfo() {
        return faultInfo;
    }

}
