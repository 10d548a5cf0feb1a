package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.pbm.util.InventoryServiceImpl;
import com.vmware.sps.datastore.StorageCapabilityInfo;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * B1 with RISE off: PBM's and SPS's documents in the query service, and the pollers of VM deletes
 * and datastore tags (first poll 30 s after the start, then every second).
 */
public class QsJobsTest {

   /** A rule that the datastores tagged Gold meet */
   static final String GOLD = "<capability><id><namespace>http://www.vmware.com/storage/tag"
         + "</namespace><id>StorageTier</id></id><constraint><propertyInstance>"
         + "<id>com.vmware.storage.tag.StorageTier.property</id><value xsi:type=\"DiscreteSet\">"
         + "<values xsi:type=\"string\">Gold</values></value></propertyInstance></constraint>"
         + "</capability>";

   @BeforeAll
   public static void start() throws Exception {
      // The period goes into pbm.properties before the start, which reads it. Set afterwards, it
      // would not apply to this run.
      Containers.pbmProperty("pbm.defaultPollingPeriod", "1");
      Containers.start();
   }

   @AfterAll
   public static void restore() throws Exception {
      // null drops the key, so later starts poll at the default period again.
      Containers.pbmProperty("pbm.defaultPollingPeriod", null);
   }

   /** Associates vm-1002 with a profile, deletes it from the inventory: it loses the profile. */
   static void deletedVmLosesItsProfile(long seconds) throws Exception {
      String id = Containers.createProfile("vm-deleted", GOLD);
      Containers.associate("vm-1002", id);
      String query = "<entity>" + Containers.vm("vm-1002") + "</entity>";
      assertTrue(Containers.call("queryAssociatedProfile", "ProfileManager", "ProfileManager",
            query).contains(id));

      // (?s) lets the lazy .*? run across lines, so only vm-1002's element is cut out, up to its
      // own </vm>.
      Containers.edit("vc-inventory.xml", "(?s)<vm id=\"vm-1002\".*?</vm>", "");
      // The wait must outlast the first poll, which comes 30 s after the start.
      assertTrue(Containers.await(seconds, () -> !Containers.call("queryAssociatedProfile",
            "ProfileManager", "ProfileManager", query).contains(id)));
   }

   /**
    * Associates vm-1003 (on datastore-12, tagged Silver) with a Gold profile, tags datastore-12
    * Gold instead: its compliance is checked again.
    */
   static void taggedDatastoreGetsItsComplianceChecked(long seconds) throws Exception {
      Containers.associate("vm-1003", Containers.createProfile("tag-changed", GOLD));
      String entities = "<entities><ArrayOfServerObjectRef xsi:type=\"ArrayOfServerObjectRef\">"
            + Containers.vm("vm-1003") + "</ArrayOfServerObjectRef></entities>";
      // checked once by the association
      assertTrue(Containers.await(20, () -> Containers.call("fetchComplianceResult",
            "ComplianceManager", "complianceManager", entities).contains("nonCompliant")));

      // Swapping tag-2 for tag-1 on datastore-12's attach line retags it from Silver to Gold, as
      // the method doc has it.
      String silver = "<attach tag=\"tag-2\" type=\"Datastore\" id=\"datastore-12\"/>";
      Containers.edit("vc-inventory.xml", silver, silver.replace("tag-2", "tag-1"));
      // The trailing < takes the whole status value. The nonCompliant result seen first keeps an
      // earlier result from passing this check.
      assertTrue(Containers.await(seconds, () -> Containers.call("fetchComplianceResult",
            "ComplianceManager", "complianceManager", entities)
            .contains("<complianceStatus>compliant<")));
   }

   @Test
   public void documentsReachTheQueryService() throws Exception {
      String id = Containers.createProfile("qs-published", GOLD);

      // The profile reaches the query service asynchronously, so it is polled for up to 20 s. The
      // id is the failure message.
      assertTrue(Containers.await(20, () -> new InventoryServiceImpl().getAllProfiles().stream()
            .anyMatch(p -> p.getProfileId().getUniqueId().equals(id))), id);
      // Fully qualified because the imported simple name is PBM's class. This one is SPS's, which
      // answers with the datastore labels.
      StorageCapabilityInfo[] labels = new com.vmware.sps.qs.InventoryServiceImpl()
            .querySystemCapability();
      assertTrue(Arrays.stream(labels).anyMatch(l -> l.getLabel().equals("Gold")),
            Arrays.toString(labels));
   }

   @Test
   public void deletedVmLosesItsProfile() throws Exception {
      deletedVmLosesItsProfile(60);
   }

   @Test
   public void taggedDatastoreGetsItsComplianceChecked() throws Exception {
      taggedDatastoreGetsItsComplianceChecked(60);
   }
}
