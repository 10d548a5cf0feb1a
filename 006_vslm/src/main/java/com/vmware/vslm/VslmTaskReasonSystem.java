package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &amp;lt;complexType name="VslmTaskReasonSystem"&amp;gt;
 * &amp;lt;complexContent&amp;gt;
 * &amp;lt;extension base="{urn:vslm}VslmTaskReason"&amp;gt;
 * &amp;lt;/extension&amp;gt;
 * &amp;lt;/complexContent&amp;gt;
 * &amp;lt;/complexType&amp;gt;
 * &lt;p><pre>&lt;complexType name="VslmTaskReasonSystem"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vslm}VslmTaskReason"&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmTaskReasonSystem")
public class VslmTaskReasonSystem
    extends VslmTaskReason
{


}
