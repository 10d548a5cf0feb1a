package com.vmware.vim.sms;

import com.vmware.vim25.RuntimeFault;

import jakarta.xml.ws.WebFault;

/**
 * Runtime fault
 * 
 */
@WebFault(name = "RuntimeFaultFault", targetNamespace = "urn:sms")
public class RuntimeFaultFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private RuntimeFault faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo) {
		// The message goes to Exception, so getMessage returns it. The fault's own fields are read
		// through getFaultInfo.
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim25.RuntimeFault
	 */
	public RuntimeFault getFaultInfo() {
		// Returns the object the constructor stored, null included. Nothing here checks it.
		return faultInfo;
	}

}
