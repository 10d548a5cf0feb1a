package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Replication operation failed
 * 
 */
@WebFault(name = "SmsReplicationFaultFault", targetNamespace = "urn:sms")
public class SmsReplicationFaultFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private SmsReplicationFault faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public SmsReplicationFaultFaultMsg(String message, SmsReplicationFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public SmsReplicationFaultFaultMsg(String message, SmsReplicationFault faultInfo, Throwable cause) {
		// The cause goes to Exception too, so a stack trace shows both.
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.SmsReplicationFault
	 */
	public SmsReplicationFault getFaultInfo() {
		// The bean may be AlreadyDone or PeerNotReachable, which SmsReplicationFault lists in
		// @XmlSeeAlso. Use instanceof to tell them apart.
		return faultInfo;
	}

}
