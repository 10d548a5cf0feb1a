package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Peer is not reachable
 * 
 * 
 * <p>
 * Java class for PeerNotReachable complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PeerNotReachable">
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
@XmlType(name = "PeerNotReachable")
public class PeerNotReachable extends SmsReplicationFault {

}
