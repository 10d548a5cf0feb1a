/*
 * Unchecked exception carrying a message, with an overload that also records the underlying
 * reason.
 */
package com.vmware.sps.fault;

public class VASAServiceNotRunException extends RuntimeException {

	private static final long serialVersionUID = -8548013940542488015L;

	public VASAServiceNotRunException(String msg) {
		super(msg);
	}

	public VASAServiceNotRunException(String msg, Throwable reason) {
		super(msg, reason);
	}
}
