/*
 * Checked exception that pairs a text message with an AlreadyExists fault bean, so code catching
 * it can read the structured detail through getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.AlreadyExists;

import jakarta.xml.ws.WebFault;

@WebFault(name = "AlreadyExistsFault", targetNamespace = "urn:vslm")
public class AlreadyExistsFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private AlreadyExists faultInfo;

    /**
     * The bean is stored by reference with no null check; getFaultInfo hands back exactly this
     * object.
     */
    public AlreadyExistsFaultMsg(String message, AlreadyExists faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public AlreadyExistsFaultMsg(String message, AlreadyExists faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.AlreadyExists
     */
    public AlreadyExists getFaultInfo() {
        return faultInfo;
    }

}
