/*
 * Checked exception pairing a TaskInProgress fault bean with its message and optional cause; the
 * bean is fixed at construction and exposed through getFaultInfo.
 */
package com.vmware.vslm;

import com.vmware.vim25.TaskInProgress;

import jakarta.xml.ws.WebFault;

/**
 * These attributes map the TaskInProgressFault element in the urn:vslm namespace to this class.
 */
@WebFault(name = "TaskInProgressFault", targetNamespace = "urn:vslm")
public class TaskInProgressFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private TaskInProgress faultInfo;

    public TaskInProgressFaultMsg(String message, TaskInProgress faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public TaskInProgressFaultMsg(String message, TaskInProgress faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.vmware.vim25.TaskInProgress
     */
    public TaskInProgress getFaultInfo() {
        return faultInfo;
    }

}
