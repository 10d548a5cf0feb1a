/*
 * Checks which default storage profile each sample datastore gets, and that the start created the
 * expected system and component profiles. Small helpers build the XML argument fragments: hubs
 * makes an array of placement hubs, defaultOf asks for one datastore's default, and profileId
 * wraps a profile id. pm sends each fragment to the ProfileManager, so every check is a substring
 * test on the raw answer. The one test runs its steps in order against shared program state.
 * Assigning bronze to datastore-21 changes later defaults, and the vSAN generation is read both
 * before and after its reset, so moving steps changes what they see.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A5 default profiles of the sample datastores (VMFS, NFS, VVol, vSAN, PMem) and the system
 * profiles and sample policy components that the start creates, over HTTP from the start.
 */
public class DefaultProfilesTest {

   /**
    * Unique ids of the default profiles expected for the vSAN, VVol and PMem sample datastores;
    * the checks look for them as substrings of answers.
    */
   private static final String VSAN_DEFAULT = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";
   private static final String VVOL_DEFAULT = "f4e5bade-15a2-4805-bf8e-52318c4ce443";
   private static final String PMEM_DEFAULT = "c268da1b-b343-49f7-a468-b1deeb7078e0";

   @BeforeAll
   public static void start() throws Exception {
      // The names passed to start are the features the checks below rely on, such as the PMem
      // default and the IO-share and encryption profiles.
      Containers.start("PMem", "SIOCv2", "VMcrypt");
   }

   /**
    * Every call here goes to the ProfileManager object, and its answer comes back as text.
    */
   private static String pm(String method, String args) throws Exception {
      return Containers.call(method, "ProfileManager", "ProfileManager", args);
   }

   /**
    * Wraps datastore ids as Datastore placement hubs in an array inside the given element. For
    * example, hubs("hubs", "datastore-21") gives <hubs><ArrayOfPlacementHub
    * ...><PlacementHub>...<hubId>datastore-21</hubId></PlacementHub></ArrayOfPlacementHub></hubs>;
    * with no ids the array is empty.
    */
   private static String hubs(String element, String... datastores) {
      StringBuilder xml = new StringBuilder("<" + element + "><ArrayOfPlacementHub xsi:type=\""
            + "ArrayOfPlacementHub\">");
      for (String datastore : datastores) {
         xml.append("<PlacementHub><hubType>Datastore</hubType><hubId>").append(datastore)
               .append("</hubId></PlacementHub>");
      }
      return xml.append("</ArrayOfPlacementHub></").append(element).append(">").toString();
   }

   /**
    * Asks for one datastore's default profile; the profile id appears in the answer only when a
    * default exists.
    */
   private static String defaultOf(String datastore) throws Exception {
      return pm("queryDefaultRequirementProfile", "<hub><PlacementHub xsi:type=\"PlacementHub\">"
            + "<hubType>Datastore</hubType><hubId>" + datastore + "</hubId></PlacementHub></hub>");
   }

   private static String profileId(String id) {
      return "<profileId><ProfileId xsi:type=\"ProfileId\"><uniqueId>" + id + "</uniqueId>"
            + "</ProfileId></profileId>";
   }

   @Test
   public void defaultProfilesOfTheDatastoresAndTheProfilesTheStartCreated() throws Exception {
      String profiles = pm("queryProfile", "<resourceType><ResourceType xsi:type=\"ResourceType\">"
            + "<resourceType>STORAGE</resourceType></ResourceType></resourceType>");
      // Keeps only the text between <returnval> and </returnval> of the query answer and re-wraps
      // it as <profileIds>, so the listed ids go straight into retrieveContent.
      String content = pm("retrieveContent", profiles.replaceAll(".*<returnval>(.*)</returnval>.*",
            "<profileIds>$1</profileIds>"));
      for (String name : new String[] { "vSAN Default Storage Policy",
            "VVol No Requirements Policy", "Host-local PMEM Default Storage Policy",
            "Low IO shares allocation", "Normal IO shares allocation",
            "High IO shares allocation", "Default encryption properties",
            "VM Encryption Policy" }) {
         // The message carries the whole answer, so a failure shows what came back.
         assertTrue(content.contains("<name>" + name + "</name>"), name + ": " + content);
      }
      assertTrue(content.contains("<lineOfService>ENCRYPTION</lineOfService>"), content);

      assertTrue(defaultOf("datastore-31").contains(VSAN_DEFAULT));
      assertTrue(defaultOf("datastore-21").contains(VVOL_DEFAULT));
      assertTrue(defaultOf("datastore-41").contains(PMEM_DEFAULT));
      // datastore-11 has no default, so the answer has no returnval element at all.
      assertFalse(defaultOf("datastore-11").contains("<returnval>"));
      String all = pm("queryDefaultRequirementProfiles", hubs("datastores", "datastore-11",
            "datastore-12", "datastore-21", "datastore-31", "datastore-41"));
      // datastore-11 and datastore-12 come back together in one DefaultProfileInfo that holds no
      // profile, grouped as datastores without a default.
      assertTrue(all.contains("<DefaultProfileInfo><datastores><hubId>datastore-11</hubId>"
            + "<hubType>Datastore</hubType></datastores><datastores><hubId>datastore-12</hubId>"
            + "<hubType>Datastore</hubType></datastores></DefaultProfileInfo>"), all);
      assertTrue(all.contains("<name>Host-local PMEM Default Storage Policy</name>"), all);

      // Each datastore gets its own applicable default and not the other datastore's.
      String applicable = pm("findApplicableDefaultProfile", hubs("datastores", "datastore-41"));
      assertTrue(applicable.contains(PMEM_DEFAULT) && !applicable.contains(VVOL_DEFAULT),
            applicable);
      applicable = pm("findApplicableDefaultProfile", hubs("datastores", "datastore-21"));
      assertTrue(applicable.contains(VVOL_DEFAULT) && !applicable.contains(PMEM_DEFAULT),
            applicable);

      String vvolDefaults = pm("queryDefaultCapabilityValues", "<entity><ServerObjectRef xsi:type="
            + "\"ServerObjectRef\"><key>datastore-21</key><objectType>datastore</objectType>"
            + "</ServerObjectRef></entity>");
      // The VVol datastore's default capability values include its array's profile array2-default.
      assertTrue(vvolDefaults.contains("<uniqueId>array2-default</uniqueId>"), vvolDefaults);

      // the sample VVol container offers its array's profiles: a profile of the array's rules
      String bronze = Containers.createProfile("bronze", "<capability><id><id>tier</id>"
            + "<namespace>com.example.array2</namespace></id><constraint><propertyInstance><id>"
            + "tier</id><value xsi:type=\"string\">Bronze</value></propertyInstance></constraint>"
            + "</capability>");
      // Content read for datastore-21 keeps the tier rule of the array's namespace.
      assertTrue(pm("retrieveContentForHub", profileId(bronze) + "<hub><PlacementHub xsi:type="
            + "\"PlacementHub\"><hubType>Datastore</hubType><hubId>datastore-21</hubId>"
            + "</PlacementHub></hub>").contains("<id>tier</id>"));
      assertTrue(pm("assignDefaultRequirementProfile", profileId(bronze)
            + hubs("hubs", "datastore-21")).contains("assignDefaultRequirementProfileResponse"));
      // The assignment replaces the default of datastore-21, so later defaultOf calls on it return
      // bronze.
      assertTrue(defaultOf("datastore-21").contains(bronze));
      // A provider's profile id, the array1 Gold profile, is refused as a default.
      assertTrue(pm("assignDefaultRequirementProfile", profileId(
            "com.example.array1.VASA10###Gold") + hubs("hubs", "datastore-21")).contains(
            "Can't associate a 'resource' type profile."));
      // An unknown datastore id is answered with a NonExistentHubs fault.
      assertTrue(pm("assignDefaultRequirementProfile", profileId(VVOL_DEFAULT)
            + hubs("hubs", "datastore-99")).contains("xsi:type=\"NonExistentHubs\""));
      // The vSAN default cannot be reset through the general call; resetVSanDefaultProfile below
      // is used instead.
      assertTrue(pm("resetDefaultRequirementProfile", profileId(VSAN_DEFAULT)).contains(
            "xsi:type=\"NotSupported\""));

      String vsan = "<profileIds><ArrayOfProfileId xsi:type=\"ArrayOfProfileId\"><ProfileId>"
            + "<uniqueId>" + VSAN_DEFAULT + "</uniqueId></ProfileId></ArrayOfProfileId></profileIds>";
      // The generationId must be read before the reset: it starts at 0, and the reset raises it to
      // 1 and restores the VSAN rule.
      assertTrue(pm("retrieveContent", vsan).contains("<generationId>0</generationId>"));
      assertTrue(pm("resetVSanDefaultProfile", "").contains("resetVSanDefaultProfileResponse"));
      String reset = pm("retrieveContent", vsan);
      assertTrue(reset.contains("<generationId>1</generationId>") && reset.contains(
            "<id>VSAN</id><namespace>VSAN</namespace>"), reset);
   }
}
