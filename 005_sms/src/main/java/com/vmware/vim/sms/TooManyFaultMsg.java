package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Too many objects in one request
 * 
 */
@WebFault(name = "TooManyFault", targetNamespace = "urn:sms")
public class TooManyFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private TooMany faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public TooManyFaultMsg(String message, TooMany faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public TooManyFaultMsg(String message, TooMany faultInfo, Throwable cause) {
		super(message, cause);
		// The cause goes to Exception as well. faultInfo keeps the reference it was given, null
		// included.
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.TooMany
	 */
	public TooMany getFaultInfo() {
		return faultInfo;
	}

}
