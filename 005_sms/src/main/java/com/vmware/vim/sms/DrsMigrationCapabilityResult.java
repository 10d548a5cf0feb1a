package com.vmware.vim.sms;

import com.vmware.vim25.DynamicData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Result of QueryDrsMigrationCapabilityForPerformanceEx: one for the whole
 * call, over the datastores it was given.
 * 
 * <p>Java class for DrsMigrationCapabilityResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DrsMigrationCapabilityResult">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DrsMigrationCapabilityResult")
public class DrsMigrationCapabilityResult
    extends DynamicData
{


}
