package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Invalid certificate
 * 
 */
@WebFault(name = "InvalidCertificateFault", targetNamespace = "urn:sms")
public class InvalidCertificateFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InvalidCertificate faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InvalidCertificateFaultMsg(String message, InvalidCertificate faultInfo) {
		super(message);
		// The fault bean is stored as given, with no copy and no null check, so getFaultInfo
		// returns this same object, or null when null was passed.
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InvalidCertificateFaultMsg(String message, InvalidCertificate faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.InvalidCertificate
	 */
	public InvalidCertificate getFaultInfo() {
		return faultInfo;
	}

}
