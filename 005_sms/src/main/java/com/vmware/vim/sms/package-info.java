/**
 * Qualifies every element in this package under urn:sms, the namespace that SmsPortType's
 * wrappers, parameters and results name: without it the JAX-WS runtime rejects the wrapper
 * classes here ("{urn:sms}_this is not a valid property") when it builds the port.
 */
@XmlSchema(namespace = "urn:sms", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
