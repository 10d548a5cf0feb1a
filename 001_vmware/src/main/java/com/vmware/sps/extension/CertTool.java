package com.vmware.sps.extension;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Imports a trusted X.509 certificate into a JKS trust store, creating the
 * store when the file is empty.
 */
public class CertTool {
	private static Log log = LogFactory.getLog(CertTool.class);
	private static String DEFAULT_KEYSTORE_PASSWD = "KEYSTORE_PASSWORD";

	/**
	 * The store file is read and then written back with the fixed password. An entry already under
	 * the same alias is replaced.
	 */
	public static void addTrustedCertificateToStore(String alias,
			String certFile, String certStore) throws Exception {

		// Assuming that we will always use JKS

		KeyStore store = KeyStore.getInstance("JKS");
		try {
			store.load(new FileInputStream(certStore),
					DEFAULT_KEYSTORE_PASSWD.toCharArray());
		} catch (EOFException e) {
			//Empty ks file - create a new one
			store.load(null, null);
		}

		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		Certificate cert = cf.generateCertificate(new FileInputStream(certFile));

		store.setCertificateEntry(alias, cert);

		store.store(new FileOutputStream(certStore),
				DEFAULT_KEYSTORE_PASSWD.toCharArray());

	}
}
