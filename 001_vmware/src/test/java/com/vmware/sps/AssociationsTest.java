/*
 * Runs end-to-end checks by sending hand-built XML argument fragments through Containers.call and
 * matching the response text with contains or regular expressions. Small helpers nest strings into
 * one another: ref gives the content of a reference, entity and profile wrap it in named elements,
 * and ops wraps change operations. Both tests run against the services that are started once for
 * the class.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A4 associations and A13 first-class-disk policies, over HTTP from the start (RISE, FCD). */
public class AssociationsTest {

   /**
    * Profile and disk IDs used as test data; queries are expected to echo a profile ID inside a
    * uniqueId element.
    */
   private static final String VSAN_DEFAULT = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";
   private static final String FCD = "bed9dd0b-7e40-433d-9561-5833493f81f8";
   private static final String FCD_USE_CURRENT_PROFILE = "52b8eedc-fb2a-4cb0-bba0-390dc90f43d9";

   /**
    * Runs once before any test, so the two tests share the same started services.
    */
   @BeforeAll
   public static void start() throws Exception {
      Containers.start("RISE", "FCD");
   }

   /**
    * Returns element content with no enclosing element, so it must be nested. Every reference
    * carries the same server UUID.
    */
   private static String ref(String key, String type) {
      return "<key>" + key + "</key><objectType>" + type + "</objectType>"
            + "<serverUuid>23da6cfe-0f5e-453e-baf3-fb1f9d9c9272</serverUuid>";
   }

   /**
    * Wraps the reference in a ServerObjectRef element inside an element called name, the parameter
    * name that the called method expects, such as entity.
    */
   private static String entity(String name, String key, String type) {
      return "<" + name + "><ServerObjectRef xsi:type=\"ServerObjectRef\">" + ref(key, type)
            + "</ServerObjectRef></" + name + ">";
   }

   /**
    * Callers pass profileId or profile as name, depending on which argument name the called method
    * uses.
    */
   private static String profile(String name, String id) {
      return "<" + name + "><ProfileId xsi:type=\"ProfileId\"><uniqueId>" + id
            + "</uniqueId></ProfileId></" + name + ">";
   }

   private static String pm(String method, String args) throws Exception {
      return Containers.call(method, "ProfileManager", "ProfileManager", args);
   }

   private static String ops(String ops) {
      return "<ops><ArrayOfChangeAssociationOp xsi:type=\"ArrayOfChangeAssociationOp\">" + ops
            + "</ArrayOfChangeAssociationOp></ops>";
   }

   @Test
   public void associationsOfVmHomesAndDisks() throws Exception {
      String vsan = "<uniqueId>" + VSAN_DEFAULT + "</uniqueId>";
      // The key vm-1002:2000 names disk 2000 of vm-1002, so the VM home and one of its disks get
      // the same profile.
      assertTrue(pm("associate", entity("entity", "vm-1002", "virtualMachine")
            + profile("profileId", VSAN_DEFAULT)).contains("associateResponse"));
      assertTrue(pm("associate", entity("entity", "vm-1002:2000", "virtualDiskId")
            + profile("profileId", VSAN_DEFAULT)).contains("associateResponse"));
      assertTrue(pm("queryAssociatedProfile", entity("entity", "vm-1002", "virtualMachine"))
            .contains(vsan));

      // One call both associates vm-1003 and dissociates the disk, and the queries below check
      // both effects.
      String reconfig = pm("reconfigVmAssociations", ops(
            "<ChangeAssociationOp xsi:type=\"AssociateOp\"><entity>"
            + ref("vm-1003", "virtualMachine") + "</entity><profile>" + vsan
            + "</profile></ChangeAssociationOp><ChangeAssociationOp xsi:type=\"DissociateOp\">"
            + "<entity>" + ref("vm-1002:2000", "virtualDiskId") + "</entity>"
            + "</ChangeAssociationOp>"));
      assertTrue(reconfig.contains("reconfigVmAssociationsResponse"), reconfig);
      String profiles = pm("queryAssociatedProfiles", "<entities><ArrayOfServerObjectRef"
            + " xsi:type=\"ArrayOfServerObjectRef\"><ServerObjectRef>" + ref("vm-1003",
            "virtualMachine") + "</ServerObjectRef><ServerObjectRef>" + ref("vm-1002:2000",
            "virtualDiskId") + "</ServerObjectRef></ArrayOfServerObjectRef></entities>");
      // matches must cover the whole response, hence the leading and trailing .* parts. The
      // reluctant .*? stops at the first object end after vm-1003, so the profile must follow that
      // object. Since . does not match line breaks here, the response must be on one line.
      assertTrue(profiles.matches(".*<key>vm-1003</key>.*?</object><profileId>" + vsan + ".*"),
            profiles);
      // A result that closes right after its object has no profileId, which shows that the disk
      // was dissociated.
      assertTrue(profiles.contains("<key>vm-1002:2000</key><objectType>virtualDiskId</objectType>"
            + "<serverUuid>23da6cfe-0f5e-453e-baf3-fb1f9d9c9272</serverUuid></object>"
            + "</QueryProfileResult>"), profiles);

      String vms = pm("queryAssociatedEntity", profile("profile", VSAN_DEFAULT)
            + "<entityType><string xsi:type=\"string\">virtualMachine</string></entityType>");
      assertTrue(vms.contains("<key>vm-1002</key>") && vms.contains("<key>vm-1003</key>"), vms);
      String entities = pm("queryAssociatedEntities", "<profileIds><ArrayOfProfileId"
            + " xsi:type=\"ArrayOfProfileId\"><ProfileId>" + vsan + "</ProfileId>"
            + "</ArrayOfProfileId></profileIds>");
      assertTrue(entities.contains("<key>vm-1003</key>"), entities);
      // The dissociated disk must no longer appear among the entities of the profile.
      assertFalse(entities.contains("<key>vm-1002:2000</key>"), entities);

      String applied = pm("applyProfile", "<profiles><ArrayOfProfileId xsi:type="
            + "\"ArrayOfProfileId\"><ProfileId>" + vsan + "</ProfileId></ArrayOfProfileId>"
            + "</profiles>");
      // The task number may be any run of digits.
      assertTrue(applied.matches(".*<reconfigOutcome><entity><key>vm-1003</key>.*?"
            + "<taskMoid>task-\\d+</taskMoid>.*"), applied);
      String reapplied = pm("applyAssociated", "<entities><ArrayOfServerObjectRef xsi:type="
            + "\"ArrayOfServerObjectRef\"><ServerObjectRef>" + ref("vm-1002", "virtualMachine")
            + "</ServerObjectRef></ArrayOfServerObjectRef></entities>");
      assertTrue(reapplied.matches(".*<key>vm-1002</key>.*<taskMoid>task-\\d+</taskMoid>.*"),
            reapplied);

      assertTrue(pm("dissociate", entity("entity", "vm-1002", "virtualMachine")
            + profile("profile", VSAN_DEFAULT)).contains("dissociateResponse"));
      assertFalse(pm("queryAssociatedProfile", entity("entity", "vm-1002", "virtualMachine"))
            .contains(vsan));

      // Faults come back inside the returned response rather than as an exception from pm: an
      // unknown profile ID gives InvalidArgument, and an unknown datastore gives NotFound.
      String unknownProfile = pm("associate", entity("entity", "vm-1004", "virtualMachine")
            + profile("profileId", "no-such-profile"));
      assertTrue(unknownProfile.contains("xsi:type=\"InvalidArgument\""), unknownProfile);
      String unknownDatastore = pm("queryAssociatedProfile",
            entity("entity", "datastore-99", "datastore"));
      assertTrue(unknownDatastore.contains("NotFound"), unknownDatastore);
   }

   @Test
   public void firstClassDiskKeepsItsPolicyThroughFcdHelper() throws Exception {
      // disk 2001 of vm-1001 is backed by the first-class disk FCD
      pm("associate", entity("entity", "vm-1001:2001", "virtualDiskId")
            + profile("profileId", VSAN_DEFAULT));
      // Only checks that a compliance response comes back, not what it says.
      String compliance = Containers.call("checkCompliance", "ComplianceManager",
            "complianceManager", "<entities><ArrayOfServerObjectRef xsi:type="
            + "\"ArrayOfServerObjectRef\"><ServerObjectRef>" + ref("vm-1001:2001",
            "virtualDiskId") + "</ServerObjectRef></ArrayOfServerObjectRef></entities>");
      assertTrue(compliance.contains("checkComplianceResponse"), compliance);

      // attached to vm-1004 as its disk 2001, the disk takes the first-class disk's policy
      String attach = pm("reconfigVmAssociations", ops(
            "<ChangeAssociationOp xsi:type=\"AssociateOp\"><entity>" + ref(FCD, "virtualDiskUUID")
            + "</entity><profile><uniqueId>" + FCD_USE_CURRENT_PROFILE + "</uniqueId></profile>"
            + "<diskEntity>" + ref("vm-1004:2001", "virtualDiskId") + "</diskEntity>"
            + "</ChangeAssociationOp>"));
      assertTrue(attach.contains("reconfigVmAssociationsResponse"), attach);
      // The op sent FCD_USE_CURRENT_PROFILE, yet VSAN_DEFAULT is expected, the profile set on
      // vm-1001:2001 in the first step.
      String attached = pm("queryAssociatedProfile",
            entity("entity", "vm-1004:2001", "virtualDiskId"));
      assertTrue(attached.contains("<uniqueId>" + VSAN_DEFAULT + "</uniqueId>"), attached);
   }
}
