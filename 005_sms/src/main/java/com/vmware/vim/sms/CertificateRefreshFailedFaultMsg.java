package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Certificate refresh failed
 * 
 */
@WebFault(name = "CertificateRefreshFailedFault", targetNamespace = "urn:sms")
public class CertificateRefreshFailedFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private CertificateRefreshFailed faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public CertificateRefreshFailedFaultMsg(String message, CertificateRefreshFailed faultInfo) {
		super(message);
		// faultInfo is stored as given, null included, and becomes the soapenv:Fault detail.
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public CertificateRefreshFailedFaultMsg(String message, CertificateRefreshFailed faultInfo, Throwable cause) {
		// Exception keeps the cause for getCause().
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.CertificateRefreshFailed
	 */
	public CertificateRefreshFailed getFaultInfo() {
		// Returns the stored instance itself, which may be null.
		return faultInfo;
	}

}
