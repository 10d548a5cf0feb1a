/*
 * Stand-in for the storage common library's ServiceSolutionUser: the single sign-on identity the
 * service uses towards other services (the query service): a user, its key pair and the SAML
 * token the security token service (STS) issues to it.
 *
 * The STS part decides by a rule that a run sets: a user signs in with a password only when the
 * properties file named by the system property spbm.sso.users has the line "<user>=<password>";
 * without that property nobody signs in with a password. Until a user has signed in, the
 * service's own solution user is used: the one the system property spbm.sso.solutionUser names
 * (default "spbm-solution-user"), which signs in with its key pair.
 *
 * A token is a SAML 2.0 assertion (XML text) naming the user as its subject, issued by the STS
 * address (or "local-sts"), valid from its issue for one hour; a new one is issued on each
 * getLoggedInToken call. The key pair is a 2048-bit RSA pair made for the user.
 */
package com.vmware.vim.storage.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceSolutionUser {

   /** System property that names the users file of the STS. */
   public static final String USERS_FILE_PROPERTY = "spbm.sso.users";
   /** System property that names the service's own solution user. */
   private static final String SOLUTION_USER_PROPERTY = "spbm.sso.solutionUser";

   private static final Logger _log = LoggerFactory.getLogger(ServiceSolutionUser.class);

   private static ServiceSolutionUser _instance;

   private final String _user;
   private final String _issuer;
   private final PrivateKey _privateKey;

   private ServiceSolutionUser(String user, String issuer) {
      _user = user;
      _issuer = issuer;
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048);
         _privateKey = generator.generateKeyPair().getPrivate();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Signs the user in at the STS with its password (see the class comment for the rule).
    *
    * @param adminUrl address of the SSO administration service
    * @param stsUrl address of the STS, the issuer of the tokens
    * @throws SecurityException when the STS refuses the user
    */
   public static synchronized void initServiceSolutionUserByBearerToken(URI adminUrl, URI stsUrl,
                                                                        String username, String password) {
      String path = System.getProperty(USERS_FILE_PROPERTY);
      if (path == null || path.trim().isEmpty()) {
         throw new SecurityException("The STS at " + stsUrl + " knows no users (system property "
               + USERS_FILE_PROPERTY + " is not set)");
      }
      Properties users = new Properties();
      try (InputStream in = Files.newInputStream(Paths.get(path.trim()))) {
         users.load(in);
      } catch (IOException e) {
         throw new SecurityException("The STS cannot read its users file " + path, e);
      }
      String expected = username == null ? null : users.getProperty(username);
      if (expected == null || !expected.equals(password)) {
         throw new SecurityException("The STS at " + stsUrl + " refuses user " + username);
      }
      _instance = new ServiceSolutionUser(username, String.valueOf(stsUrl));
      _log.info("User {} signed in at the STS {} (administration at {})", username, stsUrl, adminUrl);
   }

   /** @return the signed-in user, or the service's own solution user when none signed in */
   public static synchronized ServiceSolutionUser getInstance() {
      if (_instance == null) {
         String user = System.getProperty(SOLUTION_USER_PROPERTY, "spbm-solution-user");
         _instance = new ServiceSolutionUser(user, "local-sts");
         _log.info("Using solution user {}", user);
      }
      return _instance;
   }

   /** @return a new SAML token of the user (see the class comment) */
   public String getLoggedInToken() {
      Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
      return "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\""
            + " ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\"" + now + "\" Version=\"2.0\">"
            + "<saml2:Issuer>" + xml(_issuer) + "</saml2:Issuer>"
            + "<saml2:Subject><saml2:NameID>" + xml(_user) + "</saml2:NameID></saml2:Subject>"
            + "<saml2:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\""
            + now.plus(1, ChronoUnit.HOURS) + "\"/>"
            + "</saml2:Assertion>";
   }

   /** @return the private key of the user's key pair */
   public PrivateKey getPrivateKey() {
      return _privateKey;
   }

   private static String xml(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
   }
}
