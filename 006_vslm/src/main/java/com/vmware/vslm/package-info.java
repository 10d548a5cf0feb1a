/**
 * Qualifies every element and type of this package under urn:vslm, the namespace of the VSLM
 * port's operations and faults, so that the request and response wrappers match the elements
 * that {@link com.vmware.vslm.VslmPortType} names.
 */
@XmlSchema(namespace = "urn:vslm", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
