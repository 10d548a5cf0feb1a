/*
 * Stand-in for the vmomi core runtime: TLS helpers. The thumbprint of a certificate is the
 * SHA-1 digest of its encoded form, written as upper-case hex byte pairs joined by ':'.
 */
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public final class SslUtil {

   public static String computeCertificateThumbprint(X509Certificate certificate)
         throws CertificateEncodingException {
      byte[] digest;
      try {
         digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02X", b));
      }
      return sb.toString();
   }
}
