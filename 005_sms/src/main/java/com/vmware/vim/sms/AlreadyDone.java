package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * This fault is used to indicate that user attempts to perform an
 * operation to set a request state of a replica device that
 * is already reached in the device's replicated group
 * 
 * <p>Java class for AlreadyDone complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AlreadyDone">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:sms}SmsReplicationFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlreadyDone")
public class AlreadyDone
    extends SmsReplicationFault
{


}
