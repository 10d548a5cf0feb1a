/*
 * Checks sign-in, provider registries and error mode on the started services. Most checks go over
 * HTTP through Containers, and one runs in-process through the local service's Spring beans.
 * Sessions come from loginByToken: the test reads the cookie that Containers keeps after a login
 * and passes it to later posts. Basic sign-in is checked against a system property set only for
 * that test. The error mode is written into pbm.properties, so the after-all hook clears its three
 * keys before later starts read them.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.profile.AssociationProviderRegistryService;
import com.vmware.sps.pbm.impl.AssociationProviderImpl;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A1 sessions, A12 provider registries, A15 error mode, over HTTP from the start. */
public class ServiceInstanceTest {

   /**
    * A STORAGE profile query, reused as the probe of whether a request is signed in.
    */
   private static final String PROFILE_QUERY = Containers.envelope("queryProfile",
         "ProfileManager", "ProfileManager", "<resourceType><ResourceType xsi:type=\"ResourceType\">"
         + "<resourceType>STORAGE</resourceType></ResourceType></resourceType>");

   @BeforeAll
   public static void start() throws Exception {
      // Starts with no options.
      Containers.start();
   }

   /** The error mode stays in pbm.properties, which the next starts read: it is dropped. */
   @AfterAll
   public static void restore() throws Exception {
      for (String key : new String[] { "pbm.test.errorTestEnabled", "pbm.test.methodToFail",
            "pbm.test.fault" }) {
         // A null value drops the key from pbm.properties.
         Containers.pbmProperty(key, null);
      }
   }

   private static String login(String user) throws Exception {
      // A minimal assertion naming only the user, XML-escaped so it travels as the string
      // argument; it is posted with no session.
      String token = "&lt;saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"&gt;"
            + "&lt;saml2:Subject&gt;&lt;saml2:NameID&gt;" + user
            + "&lt;/saml2:NameID&gt;&lt;/saml2:Subject&gt;&lt;/saml2:Assertion&gt;";
      return Containers.post(Containers.envelope("loginByToken", "SessionManager", "SessionManager",
            "<delegatedTokenXml><string xsi:type=\"string\">" + token
            + "</string></delegatedTokenXml>"));
   }

   @Test
   public void sessionSignedInByTokenUntilLogout() throws Exception {
      // An unsigned request is refused, and a login as mallory is refused while alice is accepted.
      assertTrue(Containers.post(PROFILE_QUERY).contains("SecurityError"));
      assertTrue(login("mallory").contains("InvalidLogin"));

      assertTrue(login("alice").contains("loginByTokenResponse"));
      // Read right after the accepted login, so it holds alice's session.
      String session = Containers.cookie;
      assertTrue(Containers.post(PROFILE_QUERY, session).contains("queryProfileResponse"));
      assertTrue(Containers.post(Containers.envelope("logout", "SessionManager", "SessionManager",
            ""), session).contains("logoutResponse"));
      // After logout, the same cookie gets SecurityError again.
      assertTrue(Containers.post(PROFILE_QUERY, session).contains("SecurityError"));
   }

   /** HTTP Basic sign-in takes the password of the setting pbm.http.password. */
   @Test
   public void basicSignInTakesThePasswordOfTheSetting() throws Exception {
      // Set before the posts and cleared in finally, so the setting does not reach later tests.
      System.setProperty("pbm.http.password", "rotated");
      try {
         assertTrue(Containers.post(PROFILE_QUERY, basic("foo:bar")).contains("SecurityError"));
         assertTrue(Containers.post(PROFILE_QUERY, basic("foo:rotated"))
               .contains("queryProfileResponse"));
      } finally {
         System.clearProperty("pbm.http.password");
      }
   }

   private static String basic(String pair) {
      // Authorization header line with user:password as Base64 of its UTF-8 bytes.
      return "Authorization: Basic "
            + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
   }

   @Test
   public void spsProvidersAreRegistered() throws Exception {
      String ids = Containers.call("queryProviderIds", "ProfileProviderRegistry",
            "ProfileProviderRegistryImpl", "");
      assertTrue(ids.contains("<string>com.vmware.sps.pbm.impl.ProfileProviderImpl</string>"), ids);

      // An unknown provider uid answers a NotFound fault.
      String unknown = Containers.call("unregisterProfileProvider", "ProfileProviderRegistry",
            "ProfileProviderRegistryImpl", "<providerUid><string xsi:type=\"string\">none</string>"
            + "</providerUid>");
      assertTrue(unknown.contains("xsi:type=\"NotFound\""), unknown);
   }

   /** The SPS association provider is unregistered as registerLocalProvider took it. */
   @Test
   @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
   public void associationProviderIsUnregisteredLocally() throws Exception {
      // Reaches the association registry in-process through the local service's Spring context
      // rather than over HTTP.
      AssociationProviderRegistryService registry = PbmLocalService.getInstance()
            .getSpringService().getBean(AssociationProviderRegistryService.class);
      String id = AssociationProviderImpl.class.getName();
      // get() fails the test if the provider is not registered at the start.
      AssociationProviderInfo info = registry.fetchProviderInfo().stream()
            .filter(i -> i.getUniqueId().equals(id)).findFirst().get();
      PbmLocalService.getInstance().unregisterLocalProvider(AssociationProvider.class, id);
      assertFalse(registry.fetchProviderInfo().contains(info));
      // Registers the same info again so later tests still find the provider; the future is not
      // awaited.
      registry.registerAssociationProvider(info, new ClientFutureImpl<>());
   }

   /** The requirements call answers and does not wait forever. */
   @Test
   @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
   public void requirementsProfileIdsAreTheCreatorsAndCapabilityProfileIdsTheOthers()
         throws Exception {
      String creator = "urn:com.vmware.pbm:PBMCapabilityBasedProfileCreator:";
      String requirements = atomFeedIds("REQUIREMENTS_PROFILE");
      assertTrue(requirements.contains("<string>" + creator), requirements);
      String capability = atomFeedIds("CAPABILITY_PROFILE");
      // Capability profile ids must answer and contain no creator id.
      assertTrue(capability.contains("queryAtomFeedQsProviderIdsResponse")
            && !capability.contains(creator), capability);
   }

   private static String atomFeedIds(String providerType) throws Exception {
      return Containers.call("queryAtomFeedQsProviderIds", "ServiceInstance", "ServiceInstance",
            "<providerType><string xsi:type=\"string\">" + providerType
            + "</string></providerType>");
   }

   @Test
   public void errorModeFailsASupportedMethodUntilTurnedOff() throws Exception {
      // Shared prefix: enable true, the PBMFault class, then an open methodToFail, which each call
      // closes with a method name.
      String args = "<enable><boolean xsi:type=\"boolean\">true</boolean></enable>"
            + "<fault><string xsi:type=\"string\">com.vmware.vim.binding.pbm.fault.PBMFault"
            + "</string></fault><methodToFail><string xsi:type=\"string\">";
      String supported = Containers.call("configureErrorMode", "ProfileManager", "ProfileManager",
            args + "queryAssociatedProfiles</string></methodToFail>");
      assertTrue(supported.contains("configureErrorModeResponse"), supported);
      String query = "<entities><ArrayOfServerObjectRef xsi:type=\"ArrayOfServerObjectRef\">"
            + "<ServerObjectRef><key>vm-1001</key><objectType>virtualMachine</objectType>"
            + "<serverUuid>23da6cfe-0f5e-453e-baf3-fb1f9d9c9272</serverUuid></ServerObjectRef>"
            + "</ArrayOfServerObjectRef></entities>";
      String failed = Containers.call("queryAssociatedProfiles", "ProfileManager",
            "ProfileManager", query);
      assertTrue(failed.contains("xsi:type=\"PBMFault\""), failed);

      // queryProfile cannot be put in error mode, so the call answers NotSupported.
      String unsupported = Containers.call("configureErrorMode", "ProfileManager",
            "ProfileManager", args + "queryProfile</string></methodToFail>");
      assertTrue(unsupported.contains("xsi:type=\"NotSupported\""), unsupported);

      // off again: the setting stays in pbm.properties, which later runs read
      String off = Containers.call("configureErrorMode", "ProfileManager", "ProfileManager",
            "<enable><boolean xsi:type=\"boolean\">false</boolean></enable>");
      assertTrue(off.contains("configureErrorModeResponse"), off);
      // With the mode off, the same query answers normally again.
      String answered = Containers.call("queryAssociatedProfiles", "ProfileManager",
            "ProfileManager", query);
      assertTrue(answered.contains("queryAssociatedProfilesResponse"), answered);
   }
}
