/*
 * Checked exception that carries an InvalidLogin fault bean beside its message; getFaultInfo
 * returns the bean, which the code never copies or validates.
 */
package com.vmware.vslm;

import com.vmware.vim25.InvalidLogin;

import jakarta.xml.ws.WebFault;

/**
 * This fault name and urn:vslm namespace bind the InvalidLoginFault element to this exception
 * class.
 */
@WebFault(name = "InvalidLoginFault", targetNamespace = "urn:vslm")
public class InvalidLoginFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidLogin faultInfo;

    public InvalidLoginFaultMsg(String message, InvalidLogin faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidLoginFaultMsg(String message, InvalidLogin faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.InvalidLogin
     */
    public InvalidLogin getFaultInfo() {
        return faultInfo;
    }

}
