package com.vmware.vslm;

import com.vmware.vim25.VimFault;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The fault of a failed datastore sync, the detail of {@link VslmSyncFaultFaultMsg}.
 * 
 * <p>Java class for VslmSyncFault complex type.
 * It holds no elements of its own here, since no line of this part reads or writes any.
 * 
 * <pre>
 * &lt;complexType name="VslmSyncFault"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vim25}VimFault"&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmSyncFault")
public class VslmSyncFault
    extends VimFault
{


}
