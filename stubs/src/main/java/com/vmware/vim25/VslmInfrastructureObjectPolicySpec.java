/*
 * Stand-in for the vim25 web-service data type VslmInfrastructureObjectPolicySpec, the spec of
 * the VSLM client part's VslmUpdateVStorageInfrastructureObjectPolicy request.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmInfrastructureObjectPolicySpec")
public class VslmInfrastructureObjectPolicySpec extends DynamicData {

}
