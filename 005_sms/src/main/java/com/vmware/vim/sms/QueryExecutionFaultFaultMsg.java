package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Query execution failed
 * 
 */
@WebFault(name = "QueryExecutionFaultFault", targetNamespace = "urn:sms")
public class QueryExecutionFaultFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private QueryExecutionFault faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public QueryExecutionFaultFaultMsg(String message, QueryExecutionFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public QueryExecutionFaultFaultMsg(String message, QueryExecutionFault faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.QueryExecutionFault
	 */
	public QueryExecutionFault getFaultInfo() {
		// The detail can be a ProviderNotFound, the subclass that QueryExecutionFault names in
		// @XmlSeeAlso; check with instanceof before treating it as the plain base fault.
		return faultInfo;
	}

}
