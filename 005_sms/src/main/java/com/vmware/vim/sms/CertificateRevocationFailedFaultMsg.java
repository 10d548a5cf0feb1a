package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Certificate revocation failed
 * 
 */
@WebFault(name = "CertificateRevocationFailedFault", targetNamespace = "urn:sms")
public class CertificateRevocationFailedFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private CertificateRevocationFailed faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public CertificateRevocationFailedFaultMsg(String message, CertificateRevocationFailed faultInfo) {
		super(message);
		// faultInfo is stored as given, with no null check, and becomes the soapenv:Fault detail.
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public CertificateRevocationFailedFaultMsg(String message, CertificateRevocationFailed faultInfo, Throwable cause) {
		// The message and the cause go to Exception.
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.CertificateRevocationFailed
	 */
	public CertificateRevocationFailed getFaultInfo() {
		// Returns the stored instance itself, which may be null.
		return faultInfo;
	}

}
