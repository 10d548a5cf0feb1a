/*
 * Checked exception wrapping a FileFault bean with a message, letting callers catch one type and
 * inspect the fault detail via getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.FileFault;

import jakarta.xml.ws.WebFault;

@WebFault(name = "FileFaultFault", targetNamespace = "urn:vslm")
public class FileFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private FileFault faultInfo;

    public FileFaultFaultMsg(String message, FileFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public FileFaultFaultMsg(String message, FileFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.FileFault
     */
    public FileFault getFaultInfo() {
        // Returns the bean given to the constructor, which may be null since neither constructor
        // checks it.
        return faultInfo;
    }

}
