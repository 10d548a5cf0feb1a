package com.vmware.vim.sms;

import com.vmware.vim25.NotFound;

import jakarta.xml.ws.WebFault;

/**
 * Object not found
 * 
 */
@WebFault(name = "NotFoundFault", targetNamespace = "urn:sms")
public class NotFoundFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private NotFound faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public NotFoundFaultMsg(String message, NotFound faultInfo) {
		super(message);
		// faultInfo is kept by reference and not checked, so a NotFoundFaultMsg built with null
		// detail returns null from getFaultInfo.
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public NotFoundFaultMsg(String message, NotFound faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim25.NotFound
	 */
	public NotFound getFaultInfo() {
		return faultInfo;
	}

}
