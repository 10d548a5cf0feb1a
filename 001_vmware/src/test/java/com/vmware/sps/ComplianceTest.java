package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A6 compliance, and compliance alarms with B2 recomputation, over HTTP from the start on the
 * sample data: datastore-11 (VMFS) has the tag Gold, datastore-12 (NFS) Silver; the VVol
 * container vvol:sc-0001 offers its array's profiles and the vSAN container the vSAN default
 * profile (neither the VVol one).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ComplianceTest {

   private static final String VSAN_DEFAULT = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";
   private static final String VVOL_DEFAULT = "f4e5bade-15a2-4805-bf8e-52318c4ce443";

   /**
    * Id of the gold-tier profile made in start(); null if the create answer had no uniqueId.
    */
   private static String _gold;

   @BeforeAll
   public static void start() throws Exception {
      Containers.start();
      // A profile asking for the tag Gold, so per the sample data only datastore-11 meets it.
      String created = Containers.call("create", "ProfileManager", "ProfileManager",
            "<createSpec><CapabilityBasedProfileCreateSpec"
            + " xsi:type=\"CapabilityBasedProfileCreateSpec\"><name>gold-tier</name>"
            + "<category>REQUIREMENT</category><resourceType><resourceType>STORAGE</resourceType>"
            + "</resourceType><constraints xsi:type=\"SubProfileCapabilityConstraints\">"
            + "<subProfiles><name>tags</name>"
            + "<capability><id><namespace>http://www.vmware.com/storage/tag</namespace>"
            + "<id>StorageTier</id></id><constraint><propertyInstance>"
            + "<id>com.vmware.storage.tag.StorageTier.property</id>"
            + "<value xsi:type=\"DiscreteSet\"><values xsi:type=\"string\">Gold</values></value>"
            + "</propertyInstance></constraint></capability></subProfiles></constraints>"
            + "</CapabilityBasedProfileCreateSpec></createSpec>");
      _gold = value(created, "uniqueId");
   }

   /**
    * Runs first: test 2 makes vvol:sc-0001 offer VVOL_DEFAULT, which would turn vm-1002:2001
    * compliant here.
    */
   @Test
   @Order(1)
   public void a6ComplianceOfVmsAndDisksOnEachKindOfDatastore() throws Exception {
      associate("vm-1002", _gold);        // home on VMFS, tagged Gold
      associate("vm-1002:2000", _gold);   // VMFS
      associate("vm-1003", _gold);        // home on NFS, tagged Silver
      associate("vm-1001", VSAN_DEFAULT); // home on vSAN
      associate("vm-1002:2001", VVOL_DEFAULT); // VVol: vvol:sc-0001 does not offer it
      associate("vm-1001:2000", VVOL_DEFAULT); // vSAN: a VVol profile does not apply

      String checked = compliance("checkCompliance", "vm-1002", "vm-1002:2000", "vm-1003",
            "vm-1001", "vm-1002:2001");
      assertEquals("compliant", status(checked, "vm-1002"), checked);
      assertEquals("compliant", status(checked, "vm-1002:2000"), checked);
      assertEquals("nonCompliant", status(checked, "vm-1003"), checked);
      assertEquals("compliant", status(checked, "vm-1001"), checked);
      assertEquals("nonCompliant", status(checked, "vm-1002:2001"), checked);
      String fetched = compliance("fetchComplianceResult", "vm-1003", "vm-1001");
      assertEquals("nonCompliant", status(fetched, "vm-1003"), fetched);
      assertEquals("compliant", status(fetched, "vm-1001"), fetched);

      // RuleSet.xml "and": compliant with nonCompliant, and compliant with notApplicable
      String rollups = compliance("checkRollupCompliance", "vm-1002", "vm-1001");
      assertEquals("nonCompliant", overall(rollups, "vm-1002"), rollups);
      assertEquals("notApplicable", overall(rollups, "vm-1001"), rollups);
      String stored = compliance("fetchRollupComplianceResult", "vm-1002");
      assertEquals("nonCompliant", overall(stored, "vm-1002"), stored);

      String nonCompliant = Containers.call("queryByRollupComplianceStatus", "ComplianceManager",
            "complianceManager", "<status><string xsi:type=\"string\">nonCompliant</string>"
            + "</status>");
      assertTrue(nonCompliant.contains("<key>vm-1003</key>"), nonCompliant);
      assertFalse(nonCompliant.contains("<key>vm-1001</key>"), nonCompliant);
      String goldCompliant = Containers.call("queryByComplianceStatus", "ComplianceManager",
            "complianceManager", "<complianceStatus><string xsi:type=\"string\">compliant"
            + "</string></complianceStatus><profileId><ProfileId xsi:type=\"ProfileId\"><uniqueId>"
            + _gold + "</uniqueId></ProfileId></profileId>");
      assertTrue(goldCompliant.contains("<key>vm-1002:2000</key>"), goldCompliant);
      assertFalse(goldCompliant.contains("<key>vm-1001</key>"), goldCompliant);
      // Passes only on an answer with no <key> element at all, after every entity above was
      // checked.
      String outOfDate = Containers.call("queryOutOfDateEntities", "ComplianceManager",
            "complianceManager", "");
      assertTrue(outOfDate.contains("queryOutOfDateEntitiesResponse")
            && !outOfDate.contains("<key>"), outOfDate);
   }

   @Test
   @Order(2)
   public void alarmsAndRecomputation() throws Exception {
      // a new VM on the VVol datastore, which has no tags: nothing but the jobs below recompute it
      Path vc = Containers.dir.resolve("vc-inventory.xml");
      // Appended just before the root's end tag, so the run's copy must still end with </vcenter>.
      Files.writeString(vc, Files.readString(vc).replace("</vcenter>", "<vm id=\"vm-1006\""
            + " name=\"vvol-app-02\" homeDatastore=\"datastore-21\" homeUuid=\"vvol-1006\"/>"
            + "</vcenter>"));
      // B2: its result (unknown at first) is computed into its rollup after the association
      associate("vm-1006", VVOL_DEFAULT);
      // Up to 30 s: the first fetches may give no result or unknown.
      awaitStatus("fetchRollupComplianceResult", "vm-1006", "vm-1006", "nonCompliant");

      // the array now offers the VVol default profile on vvol:sc-0001, and raises an alarm there
      Path sms = Containers.dir.resolve("sms-vasa-data.xml");
      String container = "storageId=\"vvol:sc-0001\"";
      // Inserted ahead of the container element, which must appear exactly as written; the data
      // file is polled every second.
      Files.writeString(sms, Files.readString(sms).replace("<storageContainer id=\"vvol:sc-0001\"",
            "<capabilityProfileAssociation " + container + " profileId=\"" + VVOL_DEFAULT
            + "\"/><complianceAlarm " + container + "/><storageContainer id=\"vvol:sc-0001\""));
      // The same VM turns compliant once the new offering is read, with no new association.
      awaitStatus("fetchComplianceResult", "vm-1006", "vm-1006", "compliant");
   }

   private static void associate(String key, String profile) throws Exception {
      // ref() writes a bare ServerObjectRef; the xsi:type is added here for the associate call.
      String answer = Containers.call("associate", "ProfileManager", "ProfileManager",
            "<entity>" + ref(key).replace("<ServerObjectRef>",
                  "<ServerObjectRef xsi:type=\"ServerObjectRef\">")
            + "</entity><profileId><ProfileId xsi:type=\"ProfileId\"><uniqueId>" + profile
            + "</uniqueId></ProfileId></profileId>");
      assertTrue(answer.contains("associateResponse"), answer);
   }

   private static String compliance(String method, String... keys) throws Exception {
      StringBuilder refs = new StringBuilder();
      for (String key : keys) {
         // All entities go into one array, so one call answers for each.
         refs.append(ref(key));
      }
      return Containers.call(method, "ComplianceManager", "complianceManager", "<entities>"
            + "<ArrayOfServerObjectRef xsi:type=\"ArrayOfServerObjectRef\">" + refs
            + "</ArrayOfServerObjectRef></entities>");
   }

   /** Waits until the answer of the fetch for the entity gives the status of key. */
   private static void awaitStatus(String method, String entity, String key, String expected)
         throws Exception {
      String answer = null;
      // A null answer gives a null status, so at least one fetch always happens; at most 60 × 500
      // ms = 30 s.
      for (int i = 0; i < 60 && !expected.equals(status(answer, key)); i++) {
         Thread.sleep(500);
         answer = compliance(method, entity);
      }
      // Fails with the last answer as the message.
      assertEquals(expected, status(answer, key), answer);
   }

   private static String ref(String key) {
      // A colon marks a disk id, VM key then disk key, e.g. vm-1002:2000.
      return "<ServerObjectRef><key>" + key + "</key><objectType>"
            + (key.contains(":") ? "virtualDiskId" : "virtualMachine") + "</objectType>"
            + "<serverUuid>23da6cfe-0f5e-453e-baf3-fb1f9d9c9272</serverUuid></ServerObjectRef>";
   }

   /** The compliance status of the entity's result (alone or in a rollup) in the answer */
   private static String status(String answer, String key) {
      // Tempered pattern: it cannot cross a result's start or end tag, so the status and key found
      // belong to one result. Without (?s) the dot also stops at line breaks.
      String within = "(?:(?!</?result>|</?ComplianceResult>).)*?";
      // The </key> in the pattern keeps vm-1002 from matching vm-1002:2000.
      return answer == null ? null : find(answer, "<(?:ComplianceResult|result)>" + within
            + "<complianceStatus>(\\w+)</complianceStatus>" + within + "<key>" + key + "</key>");
   }

   /** The overall status of the entity's rollup in the answer */
   private static String overall(String answer, String key) {
      // The key must come first in the rollup's entity; the status is taken before that rollup
      // ends.
      return find(answer, "<RollupComplianceResult><entity><key>" + key
            + "</key>(?:(?!</RollupComplianceResult>).)*?<overallComplianceStatus>(\\w+)<");
   }

   private static String value(String answer, String element) {
      return find(answer, "<" + element + ">([^<]*)</" + element + ">");
   }

   private static String find(String text, String regex) {
      Matcher m = Pattern.compile(regex).matcher(text);
      // Group 1 of the first match, or null when nothing matches.
      return m.find() ? m.group(1) : null;
   }
}
