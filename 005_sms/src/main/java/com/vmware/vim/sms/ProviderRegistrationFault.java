package com.vmware.vim.sms;

import com.vmware.vim25.MethodFault;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Provider registration failed
 * 
 * 
 * <p>
 * Java class for ProviderRegistrationFault complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProviderRegistrationFault">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}MethodFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProviderRegistrationFault")
@XmlSeeAlso({ CertificateAuthorityFault.class, CertificateNotImported.class, CertificateNotTrusted.class,
		IncorrectUsernamePassword.class, InvalidCertificate.class, InvalidUrl.class })
public class ProviderRegistrationFault extends MethodFault {

}
