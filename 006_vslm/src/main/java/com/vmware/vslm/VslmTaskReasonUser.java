package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A task reason telling that a user started the task; one of the subtypes that {@link
 * VslmTaskReason} lists.
 * 
 * <p>Java class for VslmTaskReasonUser complex type.
 * It holds no elements of its own here, since no line of this part reads or writes any.
 * 
 * <pre>
 * &lt;complexType name="VslmTaskReasonUser"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vslm}VslmTaskReason"&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmTaskReasonUser")
public class VslmTaskReasonUser
    extends VslmTaskReason
{


}
