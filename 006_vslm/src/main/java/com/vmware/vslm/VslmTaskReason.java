package com.vmware.vslm;

import com.vmware.vim25.DynamicData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &amp;lt;complexType name="VslmTaskReason"&amp;gt;
 * &amp;lt;complexContent&amp;gt;
 * &amp;lt;extension base="{urn:vim25}DynamicData"&amp;gt;
 * &amp;lt;sequence/&amp;gt;
 * &amp;lt;/extension&amp;gt;
 * &amp;lt;/complexContent&amp;gt;
 * &amp;lt;/complexType&amp;gt;
 * &lt;p><pre>&lt;complexType name="VslmTaskReason"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vim25}DynamicData"&gt;
 * &lt;sequence/&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmTaskReason")
@XmlSeeAlso({
    // Listing the subclasses lets JAXB marshal and unmarshal them through xsi:type when a field is
    // declared as VslmTaskReason.
    VslmTaskReasonSystem.class,
    VslmTaskReasonUser.class,
    VslmTaskReasonAlarm.class,
    VslmTaskReasonSchedule.class
})
public class VslmTaskReason
    extends DynamicData
{


}
