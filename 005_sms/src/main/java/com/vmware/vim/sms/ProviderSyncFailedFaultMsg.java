package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Provider sync failed
 * 
 */
@WebFault(name = "ProviderSyncFailedFault", targetNamespace = "urn:sms")
public class ProviderSyncFailedFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private ProviderSyncFailed faultInfo;

	/**
	 * The bean may be the SyncInProgress subtype, which callers can test for. It is stored without
	 * a null check.
	 */
	public ProviderSyncFailedFaultMsg(String message, ProviderSyncFailed faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ProviderSyncFailedFaultMsg(String message, ProviderSyncFailed faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.ProviderSyncFailed
	 */
	public ProviderSyncFailed getFaultInfo() {
		return faultInfo;
	}

}
