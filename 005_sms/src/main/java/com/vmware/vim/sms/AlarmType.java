package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlarmType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="AlarmType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="SpaceCapacityAlarm"/>
 *     &lt;enumeration value="CapabilityAlarm"/>
 *     &lt;enumeration value="StorageObjectAlarm"/>
 *     &lt;enumeration value="ObjectAlarm"/>
 *     &lt;enumeration value="ComplianceAlarm"/>
 *     &lt;enumeration value="ManageabilityAlarm"/>
 *     &lt;enumeration value="ReplicationAlarm"/>
 *     &lt;enumeration value="CertificateAlarm"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "AlarmType")
@XmlEnum
public enum AlarmType {

    /**
     * Each XmlEnumValue string must match the constructor argument. fromValue searches the
     * constructor value, while JAXB maps the annotation value, so the two must agree.
     */
    @XmlEnumValue("SpaceCapacityAlarm")
    SPACE_CAPACITY_ALARM("SpaceCapacityAlarm"),
    @XmlEnumValue("CapabilityAlarm")
    CAPABILITY_ALARM("CapabilityAlarm"),
    @XmlEnumValue("StorageObjectAlarm")
    STORAGE_OBJECT_ALARM("StorageObjectAlarm"),
    @XmlEnumValue("ObjectAlarm")
    OBJECT_ALARM("ObjectAlarm"),
    @XmlEnumValue("ComplianceAlarm")
    COMPLIANCE_ALARM("ComplianceAlarm"),
    @XmlEnumValue("ManageabilityAlarm")
    MANAGEABILITY_ALARM("ManageabilityAlarm"),
    @XmlEnumValue("ReplicationAlarm")
    REPLICATION_ALARM("ReplicationAlarm"),
    @XmlEnumValue("CertificateAlarm")
    CERTIFICATE_ALARM("CertificateAlarm");
    /**
     * This holds the schema string for the constant, exactly as it appears on the wire.
     */
    private final String value;

    AlarmType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "spacecapacityalarm" is not accepted. A null
     * argument matches nothing and also ends in the exception.
     */
    public static AlarmType fromValue(String v) {
        for (AlarmType c: AlarmType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The exception message is only the rejected input, for example "FooAlarm".
        throw new IllegalArgumentException(v);
    }

}
