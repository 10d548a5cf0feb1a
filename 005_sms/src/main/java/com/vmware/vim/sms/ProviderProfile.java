/*
 * Each provider profile constant is paired with the exact string it has in XML. fromValue turns
 * that string back into a constant by checking every constant in declaration order.
 */
package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * SMS Provider Profiles
 * 
 */
@XmlType(name = "ProviderProfile")
@XmlEnum
public enum ProviderProfile {

	/**
	 * Profile Based Management Provider Profile.
	 * 
	 */
	@XmlEnumValue("ProfileBasedManagement")
	PROFILE_BASED_MANAGEMENT("ProfileBasedManagement"),

	/**
	 * Replication Provider Profile.
	 * 
	 */
	@XmlEnumValue("Replication")
	REPLICATION("Replication");
	private final String value;

	ProviderProfile(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Matching is exact and case-sensitive: "Replication" gives REPLICATION, but "replication" or
	 * null matches nothing and reaches the IllegalArgumentException.
	 */
	public static ProviderProfile fromValue(String v) {
		for (ProviderProfile c : ProviderProfile.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
