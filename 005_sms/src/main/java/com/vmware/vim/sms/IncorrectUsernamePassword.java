package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Provider registration failed: incorrect user name or password.
 * 
 * <p>Java class for IncorrectUsernamePassword complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IncorrectUsernamePassword">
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
@XmlType(name = "IncorrectUsernamePassword")
public class IncorrectUsernamePassword
    extends ProviderRegistrationFault
{


}
