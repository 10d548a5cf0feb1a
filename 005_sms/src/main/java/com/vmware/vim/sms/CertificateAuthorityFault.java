package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Provider registration failed over the certificate authority.
 * 
 * <p>Java class for CertificateAuthorityFault complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CertificateAuthorityFault">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:sms}ProviderRegistrationFault">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateAuthorityFault")
public class CertificateAuthorityFault
    extends ProviderRegistrationFault
{


}
