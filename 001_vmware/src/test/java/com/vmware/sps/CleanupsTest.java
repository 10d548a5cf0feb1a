/*
 * Runs the stale-data cleanup jobs and the KV data upgrade against the program that Containers
 * starts with the FCD feature on. Each cleanup test first creates associations through
 * ProfileManager calls. It then rewrites the inventory file without some elements and runs the
 * cleaner bean itself on the test thread. It queries what is left, then writes the full sample
 * back so the next test sees the whole inventory again. The KV test copies the KV folder, deletes
 * two profile files from the copy and restarts the program on it.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.fcd.FcdHelper;
import com.vmware.pbm.util.InventoryServiceImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * B3 stale-data cleanups and B6 KV data upgrade, in the started containers (FCD on). The
 * cleanups' periods are fixed or at least an hour, so each is run here as its scheduler runs it;
 * the deletions are changes of the inventory file.
 */
public class CleanupsTest {

   /**
    * Profile ids: VSAN_DEFAULT is the profile every association here uses, and VVOL_DEFAULT is the
    * default expected on datastore-21 once it is back in the inventory.
    */
   private static final String VSAN_DEFAULT = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";
   private static final String VVOL_DEFAULT = "f4e5bade-15a2-4805-bf8e-52318c4ce443";
   /**
    * Parsed with UUID.fromString to look up the FcdHelper map, so it must stay a well-formed UUID.
    */
   private static final String FCD = "890cd515-b8d1-450d-b2df-ac6ead48be8b";

   /**
    * Read once; every inventoryWithout call starts from this text, so removals never add up across
    * calls, and a call with no arguments restores the full sample.
    */
   private static String sample;

   @BeforeAll
   public static void start() throws Exception {
      Containers.start("FCD");
      try (InputStream in = CleanupsTest.class.getResourceAsStream("/vc-inventory.xml")) {
         sample = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /**
    * Writes the sample inventory less the elements that start so (an element with children ends
    * at its end tag); the VC stand-in reads it again.
    */
   private static void inventoryWithout(String... starts) throws Exception {
      String inventory = sample;
      for (String start : starts) {
         // The element name is the text before the first space, e.g. "disk" for the disk start
         // below; a start with no space makes substring throw.
         String name = start.substring(0, start.indexOf(' '));
         // Pattern.quote keeps the quotes in the start literal. The first alternative removes a
         // self-closing element, and the second removes lazily up to the first end tag of that
         // name, with (?s) letting it cross lines.
         inventory = inventory.replaceAll("(?s)<" + Pattern.quote(start) + "([^>]*/>|.*?</"
               + name + ">)", "");
      }
      Files.writeString(Containers.dir.resolve("vc-inventory.xml"), inventory);
      // The pause gives the rewritten file time to be read before the job runs; without it the job
      // could still see the old inventory.
      Thread.sleep(1500);
   }

   /**
    * Runs the job bean synchronously from the Spring context, so its effects are visible to the
    * assertions that follow.
    */
   private static void runJob(String bean) {
      ((Runnable) PbmLocalService.getInstance().getSpringService().getBean(bean)).run();
   }

   /**
    * The serverUuid is the sample VC's, the same one Containers.vm uses.
    */
   private static String ref(String key, String type) {
      return "<key>" + key + "</key><objectType>" + type + "</objectType>"
            + "<serverUuid>23da6cfe-0f5e-453e-baf3-fb1f9d9c9272</serverUuid>";
   }

   private static String pm(String method, String args) throws Exception {
      return Containers.call(method, "ProfileManager", "ProfileManager", args);
   }

   private static String associate(String key, String type) throws Exception {
      return pm("associate", "<entity><ServerObjectRef xsi:type=\"ServerObjectRef\">"
            + ref(key, type) + "</ServerObjectRef></entity><profileId><ProfileId xsi:type="
            + "\"ProfileId\"><uniqueId>" + VSAN_DEFAULT + "</uniqueId></ProfileId></profileId>");
   }

   private static String profileOf(String key, String type) throws Exception {
      return pm("queryAssociatedProfile", "<entity><ServerObjectRef xsi:type=\"ServerObjectRef\">"
            + ref(key, type) + "</ServerObjectRef></entity>");
   }

   private static String defaultProfileOf(String datastore) throws Exception {
      return pm("queryDefaultRequirementProfile", "<hub><PlacementHub xsi:type=\"PlacementHub\">"
            + "<hubId>" + datastore + "</hubId><hubType>Datastore</hubType></PlacementHub></hub>");
   }

   @Test
   public void staleAssociationsOfDeletedVmsAndDisksAreRemoved() throws Exception {
      associate("vm-1002", "virtualMachine");
      associate("vm-1002:2000", "virtualDiskId");
      associate("vm-1003", "virtualMachine");
      // Removes disk 2000 of vm-1002 and all of vm-1003, while vm-1002 itself stays.
      inventoryWithout("disk key=\"2000\" datastore=\"datastore-11\"", "vm id=\"vm-1003\"");

      runJob("staleAssociationCleaner");

      assertFalse(profileOf("vm-1002:2000", "virtualDiskId").contains(VSAN_DEFAULT));
      assertFalse(profileOf("vm-1003", "virtualMachine").contains(VSAN_DEFAULT));
      // vm-1002 is still in the inventory, so its association must survive; the cleaner removes
      // only missing entities.
      assertTrue(profileOf("vm-1002", "virtualMachine").contains(VSAN_DEFAULT));
      // Restores the full inventory for later tests.
      inventoryWithout();
   }

   @Test
   public void defaultProfileOfRemovedDatastoreIsRemoved() throws Exception {
      String bronze = Containers.createProfile("bronze", "<capability><id><id>tier</id>"
            + "<namespace>com.example.array2</namespace></id><constraint><propertyInstance><id>"
            + "tier</id><value xsi:type=\"string\">Bronze</value></propertyInstance></constraint>"
            + "</capability>");
      // Makes the new profile the default of datastore-21, and the next line checks that it took
      // effect before the datastore is removed.
      assertTrue(pm("assignDefaultRequirementProfile", "<profileId><ProfileId xsi:type="
            + "\"ProfileId\"><uniqueId>" + bronze + "</uniqueId></ProfileId></profileId>"
            + "<hubs><ArrayOfPlacementHub xsi:type=\"ArrayOfPlacementHub\"><PlacementHub>"
            + "<hubId>datastore-21</hubId><hubType>Datastore</hubType></PlacementHub>"
            + "</ArrayOfPlacementHub></hubs>").contains("assignDefaultRequirementProfileResponse"));
      assertTrue(defaultProfileOf("datastore-21").contains(bronze));
      // Removes the datastore together with the disk and VM that reference it.
      inventoryWithout("datastore id=\"datastore-21\"",
            "disk key=\"2001\" datastore=\"datastore-21\"", "vm id=\"vm-1005\"");

      runJob("staleDefaultProfileForHubCleaner");

      // the datastore comes back: it has the VVol datastores' default again
      inventoryWithout();
      String profile = defaultProfileOf("datastore-21");
      // The answer is passed as the failure message.
      assertTrue(profile.contains(VVOL_DEFAULT), profile);
   }

   @Test
   public void associationOfRemovedFirstClassDiskIsRemoved() throws Exception {
      // attached to vm-1004 without a policy of its own, the first-class disk gets a record
      pm("reconfigVmAssociations", "<ops><ArrayOfChangeAssociationOp xsi:type="
            + "\"ArrayOfChangeAssociationOp\"><ChangeAssociationOp xsi:type=\"AssociateOp\">"
            + "<entity>" + ref(FCD, "virtualDiskUUID") + "</entity><profile><uniqueId>"
            + "52b8eedc-fb2a-4cb0-bba0-390dc90f43d9</uniqueId></profile><diskEntity>"
            + ref("vm-1004:2001", "virtualDiskId") + "</diskEntity></ChangeAssociationOp>"
            + "</ArrayOfChangeAssociationOp></ops>");
      FcdHelper fcds = PbmLocalService.getInstance().getFcdHelper();
      // The reconfiguration above must have stored a record keyed by the disk's UUID; otherwise
      // the check after the cleaner would prove nothing.
      assertTrue(fcds.getAllProfileAssociations().containsKey(UUID.fromString(FCD)));
      inventoryWithout("fcd id=\"" + FCD + "\"");

      runJob("staleFcdAssocCleaner");

      assertFalse(fcds.getAllProfileAssociations().containsKey(UUID.fromString(FCD)));
      inventoryWithout();
   }

   /**
    * Two profiles, published to the query service, are found in the KV store of a later start on
    * this run's KV folder, marked for the upgrade, less the two profiles.
    */
   @Test
   public void kvDataUpgradeMovesPublishedProfiles() throws Exception {
      String gold = Containers.createProfile("upgraded-gold", QsJobsTest.GOLD);
      String silver = Containers.createProfile("upgraded-silver",
            QsJobsTest.GOLD.replace("Gold", "Silver"));
      // Waits up to 20 seconds until both profiles are listed by the query service.
      assertTrue(Containers.await(20, () -> new InventoryServiceImpl().getAllProfiles().stream()
            .map(p -> p.getProfileId().getUniqueId()).collect(Collectors.toList())
            .containsAll(List.of(gold, silver))));
      // Marks the store for the upgrade before the copy, so the copied folder carries the mark.
      PbmLocalService.getInstance().enableKvStoreUpgrade();
      Path kv = Containers.copyFolder(Containers.dir.resolve("kvstore"), "kvstore-marked");
      // Deletes the two profiles' KV files from the copy, so the restarted program can list them
      // only from somewhere other than these files.
      for (String id : new String[] { gold, silver }) {
         Files.delete(kv.resolve("pbmProfiles/" + id + ".kv"));
      }

      // Closing stops the restarted process and sends calls back to the first program's port.
      try (AutoCloseable restarted = Containers.restart(kv)) {
         // served before the upgrade runs
         assertTrue(Containers.await(30, () -> {
            // Goes to the restarted program, because restart switched the port that calls use.
            String listed = pm("queryProfile", "<resourceType><ResourceType xsi:type="
                  + "\"ResourceType\"><resourceType>STORAGE</resourceType></ResourceType>"
                  + "</resourceType>");
            return listed.contains(gold) && listed.contains(silver);
         }));
      }
   }
}
