/*
 * Mutable pair of a VM id and a virtual disk key, held as strings with plain getters and setters.
 */
package com.vmware.pbm.util;

public final class VmVdiskPair  {

	private String vmId;
	private String vDiskKey;
	public String getVmId() {
		return vmId;
	}
	public void setVmId(String vmId) {
		this.vmId = vmId;
	}
	public String getvDiskKey() {
		return vDiskKey;
	}
	public void setvDiskKey(String vDiskKey) {
		this.vDiskKey = vDiskKey;
	}



} //VmVdiskPair
