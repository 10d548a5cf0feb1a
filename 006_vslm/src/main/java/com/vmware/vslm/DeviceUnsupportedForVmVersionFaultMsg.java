/*
 * Checked exception carrying a DeviceUnsupportedForVmVersion fault bean next to its message; the
 * web-services runtime maps the fault element named below to this class, and getFaultInfo exposes
 * the bean.
 */
package com.vmware.vslm;

import com.vmware.vim25.DeviceUnsupportedForVmVersion;

import jakarta.xml.ws.WebFault;

@WebFault(name = "DeviceUnsupportedForVmVersionFault", targetNamespace = "urn:vslm")
public class DeviceUnsupportedForVmVersionFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private DeviceUnsupportedForVmVersion faultInfo;

    public DeviceUnsupportedForVmVersionFaultMsg(String message, DeviceUnsupportedForVmVersion faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form but also records the underlying cause, so getCause returns it.
     */
    public DeviceUnsupportedForVmVersionFaultMsg(String message, DeviceUnsupportedForVmVersion faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.DeviceUnsupportedForVmVersion
     */
    public DeviceUnsupportedForVmVersion getFaultInfo() {
        return faultInfo;
    }

}
