/*
 * Drives the started services over HTTP through the Containers helper. Each test builds XML
 * argument strings, sends them as a named method on a named managed object, and checks the XML
 * answer by substring or regex. The start hook brings up the containers with three named options
 * and creates one replicated profile. The replication, IO filter, PMem and pre-provision tests
 * reuse that profile's id. Profile creation retries, because it gives no id until the provider
 * schemas are known. Some tests edit sms-vasa-data.xml or add and remove tags, so state is shared
 * within a run, and tests that need further profiles create them under distinct names.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A6 compliance with IO filter (VASA 3.0) data service rules, A7 placement on VASA 3.0
 * containers, A8 replication groups, A9 IO filters / space statistics / PMem policy info, A10
 * pre-provision validation, A11 debug manager, over HTTP from the start on the sample inventory
 * and SMS data.
 */
public class ReplicationAndValidationTest {

   /**
    * Server UUID element appended to every object reference that ref builds; the asserted
    * responses echo it right after key and objectType, so expected strings must use the same
    * constant.
    */
   private static final String VC = "<serverUuid>23da6cfe-0f5e-453e-baf3-fb1f9d9c9272</serverUuid>";

   /** A VVol profile with a rule of the array's replication line of service */
   private static String replicated;

   @BeforeAll
   public static void start() throws Exception {
      // Brings the services up with the three named options before anything else runs; create
      // below depends on them answering.
      Containers.start("RISE", "dataService", "PMem");
      // One sub-profile holding two rules: a string tier of gold in the array namespace and a
      // boolean replicated of true in the replication namespace.
      replicated = create("vvol-replicated", capability("com.example.array2", "tier",
            "tier", "<value xsi:type=\"string\">gold</value>") + capability(
            "com.example.array2.replication", "replicated", "replicated",
            "<value xsi:type=\"boolean\">true</value>"));
   }

   /**
    * Builds one capability element: the property id and its typed value go inside the constraint,
    * and the capability id and namespace follow it. Callers concatenate several of these to put
    * many rules into one sub-profile.
    */
   private static String capability(String namespace, String id, String property, String value) {
      return "<capability><constraint><propertyInstance><id>" + property + "</id>" + value
            + "</propertyInstance></constraint><id><id>" + id + "</id><namespace>" + namespace
            + "</namespace></id></capability>";
   }

   /** Creates the profile (once the VASA providers' schemas are registered); its id. */
   private static String create(String name, String capabilities) throws Exception {
      // Wraps the capabilities in a REQUIREMENT profile for STORAGE with a single sub-profile
      // named sp-1.
      String spec = "<createSpec><CapabilityBasedProfileCreateSpec xsi:type="
            + "\"CapabilityBasedProfileCreateSpec\"><name>" + name + "</name><category>REQUIREMENT"
            + "</category><resourceType><resourceType>STORAGE</resourceType></resourceType>"
            + "<constraints xsi:type=\"SubProfileCapabilityConstraints\"><subProfiles>"
            + capabilities + "<name>sp-1</name></subProfiles></constraints>"
            + "</CapabilityBasedProfileCreateSpec></createSpec>";
      // Up to 31 tries 500 ms apart, about 15 seconds, because the create call answers without a
      // uniqueId while the provider schemas are still being registered.
      for (int i = 0; ; i++) {
         Matcher id = Pattern.compile("<uniqueId>([^<]+)</uniqueId>").matcher(
               Containers.call("create", "ProfileManager", "ProfileManager", spec));
         // On the last try (i == 30) group is read even when find failed; Matcher.group then
         // throws IllegalStateException, so the caller fails instead of getting an id.
         if (id.find() || i == 30) {
            return id.group(1);
         }
         Thread.sleep(500);
      }
   }

   /**
    * Inner content of a ServerObjectRef (key, type, server UUID); callers wrap it in whatever
    * element the call needs.
    */
   private static String ref(String key, String type) {
      return "<key>" + key + "</key><objectType>" + type + "</objectType>" + VC;
   }

   /**
    * One ProfileId per argument, in argument order; with no ids the array element is empty.
    */
   private static String profileIds(String... ids) {
      StringBuilder xml = new StringBuilder("<ArrayOfProfileId xsi:type=\"ArrayOfProfileId\">");
      for (String id : ids) {
         xml.append("<ProfileId><uniqueId>").append(id).append("</uniqueId></ProfileId>");
      }
      return xml.append("</ArrayOfProfileId>").toString();
   }

   @Test
   public void a6ComplianceWithIoFilterRules() throws Exception {
      // Appends the IO filter provider data just before the closing sms tag, so that provider
      // becomes part of the SMS data for this run.
      Containers.edit("sms-vasa-data.xml", "</sms>", VasaProviderJobsTest.IOFILTER + "</sms>");
      // Two profiles on the same cache rule that differ only in size, 100 and 200.
      String offered = create("io-cache", capability("cache", "cache@CACHE", "cacheSize",
            "<value xsi:type=\"int\">100</value>"));
      String other = create("io-cache-2", capability("cache", "cache@CACHE", "cacheSize",
            "<value xsi:type=\"int\">200</value>"));
      // Inserts, right after the opening tag of provider iofilter-vp-1, an association saying that
      // provider offers the size-100 profile; $1 puts the matched tag back first.
      Containers.edit("sms-vasa-data.xml", "(<provider id=\"iofilter-vp-1\"[^>]*>)", "$1"
            + "<capabilityProfileAssociation storageId=\"iofilter-vp-1\" profileId=\"" + offered
            + "\"/>");
      // vm-1002 gets the offered profile and vm-1003 the other one, so the check should find the
      // first compliant and the second nonCompliant.
      Containers.associate("vm-1002", offered);
      Containers.associate("vm-1003", other);

      String entities = "<entities><ArrayOfServerObjectRef xsi:type=\"ArrayOfServerObjectRef\">"
            + "<ServerObjectRef>" + ref("vm-1002", "virtualMachine") + "</ServerObjectRef>"
            + "<ServerObjectRef>" + ref("vm-1003", "virtualMachine") + "</ServerObjectRef>"
            + "</ArrayOfServerObjectRef></entities>";
      String compliant = "<complianceStatus>compliant</complianceStatus><complianceTaskStatus>"
            + "success</complianceTaskStatus><entity><key>vm-1002</key>";
      // Derived from compliant by changing the status and the key, so each expected string ties
      // one status to one VM.
      String nonCompliant = compliant.replace(">compliant<", ">nonCompliant<")
            .replace("vm-1002", "vm-1003");
      // Repeats the check within await's limit of 20 until both results appear, since the edited
      // SMS data is only picked up later.
      assertTrue(Containers.await(20, () -> {
         String checked = Containers.call("checkCompliance", "ComplianceManager",
               "complianceManager", entities);
         return checked.contains(compliant) && checked.contains(nonCompliant);
      }));
      // The fetched results must hold the same two entries that the check gave.
      String fetched = Containers.call("fetchComplianceResult", "ComplianceManager",
            "complianceManager", entities);
      assertTrue(fetched.contains(compliant) && fetched.contains(nonCompliant), fetched);
   }

   @Test
   public void a8ReplicationGroupsOfVmsAndDisksOnVvol() throws Exception {
      // The VM and its disk 2000 each get the replicated profile, one associate call per entity.
      for (String entity : new String[] { ref("vm-1005", "virtualMachine"),
            ref("vm-1005:2000", "virtualDiskId") }) {
         Containers.call("associate", "ProfileManager", "ProfileManager", "<entity>"
               + "<ServerObjectRef xsi:type=\"ServerObjectRef\">" + entity + "</ServerObjectRef>"
               + "</entity><profileId><ProfileId xsi:type=\"ProfileId\"><uniqueId>" + replicated
               + "</uniqueId></ProfileId></profileId>");
      }
      String groups = Containers.call("queryReplicationGroups", "ReplicationManager",
            "ReplicationManager", "<entities><ArrayOfServerObjectRef xsi:type="
            + "\"ArrayOfServerObjectRef\"><ServerObjectRef>" + ref("vm-1005", "virtualMachine")
            + "</ServerObjectRef><ServerObjectRef>" + ref("vm-1005:2000", "virtualDiskId")
            + "</ServerObjectRef></ArrayOfServerObjectRef></entities>");

      // Expected group, device group rg-1 in fault domain fd-a, which must follow both the VM's
      // and the disk's reference.
      String group = "<replicationGroupId><deviceGroupId><id>rg-1</id></deviceGroupId>"
            + "<faultDomainId><id>fd-a</id></faultDomainId></replicationGroupId>";
      // The group has to come directly after the closing object tag of that entity's reference, so
      // it is tied to that entity.
      assertTrue(groups.contains("<key>vm-1005</key><objectType>virtualMachine</objectType>" + VC
            + "</object>" + group), groups);
      assertTrue(groups.contains("<key>vm-1005:2000</key><objectType>virtualDiskId</objectType>"
            + VC + "</object>" + group), groups);
   }

   @Test
   public void a9IoFiltersSpaceStatisticsAndPmemPolicyInfo() throws Exception {
      // the filters' capabilities come with the providers' first sync after the start
      assertTrue(Containers.await(20, () -> Containers.call("queryIOFilterInfo", "ProfileManager",
            "ProfileManager", "<vibIds><ArrayOfString xsi:type=\"ArrayOfString\"><string>"
            + "vmwarevmcrypt</string><string>vmwarevmspm</string></ArrayOfString></vibIds>")
            .contains("<IofilterInfo><filterType>ENCRYPTION</filterType><vibId>vmwarevmcrypt"
            + "</vibId></IofilterInfo><IofilterInfo><filterType>DATASTOREIOCONTROL</filterType>"
            + "<vibId>vmwarevmspm</vibId></IofilterInfo>")));

      // A profile with the encryption filter's rule, so the filter query should map it to the
      // ENCRYPTION filter.
      String encrypted = create("encrypted", capability("vmwarevmcrypt",
            "vmwarevmcrypt@ENCRYPTION", "encryption", "<value xsi:type=\"boolean\">true</value>"));
      String ofProfiles = Containers.call("queryIOFiltersFromProfileId", "ProfileManager",
            "ProfileManager", "<profileIds>" + profileIds(encrypted, replicated)
            + "</profileIds>");
      assertTrue(ofProfiles.contains("<iofilters><filterType>ENCRYPTION</filterType><vibId>"
            + "vmwarevmcrypt</vibId></iofilters><profileId><uniqueId>" + encrypted), ofProfiles);
      // The replicated profile has no filter rule; the check only asks that a map entry for its id
      // exists.
      assertTrue(ofProfiles.contains("<ProfileToIofilterMap><profileId><uniqueId>" + replicated),
            ofProfiles);

      String space = Containers.call("querySpaceStatsForStorageContainer", "ProfileManager",
            "ProfileManager", "<datastore><ServerObjectRef xsi:type=\"ServerObjectRef\">"
            + ref("datastore-21", "datastore") + "</ServerObjectRef></datastore>");
      // Space figures for datastore-21 per profile; they agree with each other: 2097152 total
      // minus 524288 used is 1572864 free MB.
      assertTrue(space.contains("<freeInMB>1572864</freeInMB><profileId>"
            + "f4e5bade-15a2-4805-bf8e-52318c4ce443</profileId><totalInMB>2097152</totalInMB>"
            + "<usedInMB>524288</usedInMB>"), space);

      // the PMem default profile, and one without PMem
      String pmem = Containers.call("queryPmemPolicyInfo", "ProfileManager", "ProfileManager",
            "<profileIds>" + profileIds("c268da1b-b343-49f7-a468-b1deeb7078e0", replicated)
            + "</profileIds>");
      // The PMem default profile answers true and the replicated profile false, each tied to its
      // own id.
      assertTrue(pmem.contains("<pmemPolicy>true</pmemPolicy><profileId><uniqueId>"
            + "c268da1b-b343-49f7-a468-b1deeb7078e0"), pmem);
      assertTrue(pmem.contains("<pmemPolicy>false</pmemPolicy><profileId><uniqueId>"
            + replicated), pmem);
   }

   /**
    * Sends one CREATE request for vm-1005 that places the VM and its disk 2000 on datastore-21
    * with the replicated profile. The replication spec names the given device group in fault
    * domain fd-a, and the raw response is returned.
    */
   private static String preProvision(String group) throws Exception {
      StringBuilder associations = new StringBuilder();
      for (String entity : new String[] { ref("vm-1005", "virtualMachine"),
            ref("vm-1005:2000", "virtualDiskId") }) {
         associations.append("<policyAssociations><entity>").append(entity).append("</entity>"
               + "<policySpec xsi:type=\"DefinedProfileSpec\"><profileId>").append(replicated)
               .append("</profileId><replicationSpec><replicationGroupId><faultDomainId><id>fd-a"
               + "</id></faultDomainId><deviceGroupId><id>").append(group).append("</id>"
               + "</deviceGroupId></replicationGroupId></replicationSpec></policySpec><hub>"
               + "<hubType>Datastore</hubType><hubId>datastore-21</hubId></hub>"
               + "</policyAssociations>");
      }
      return Containers.call("preProvisionProcess", "ProfileManager", "ProfileManager",
            "<vmAssociations><VmAssociations xsi:type=\"VmAssociations\"><operation>CREATE"
            + "</operation><vm>" + ref("vm-1005", "virtualMachine") + "</vm>" + associations
            + "</VmAssociations></vmAssociations>");
   }

   @Test
   public void a10PreProvisionValidation() throws Exception {
      // rg-1 is the group the replication data knows, so the request passes with no fault and
      // returns the profile data XML-escaped.
      String accepted = preProvision("rg-1");
      assertFalse(accepted.contains("<fault xsi"), accepted);
      assertTrue(accepted.contains("<profileData><objectData>&lt;CapabilityBasedProfile"),
            accepted);

      // a group that SMS does not know: no target fault domain to compare
      String refused = preProvision("rg-9");
      // The refusal is the whole fault message, and no profile data comes with it.
      assertTrue(refused.contains("<fault xsi:type=\"PBMFault\"><message>Error fetching target"
            + " replication group info</message></fault>"), refused);
      assertFalse(refused.contains("<profileData>"), refused);
   }

   /**
    * Reads args as name/value pairs, each pair becoming an element with one string inside. For
    * example, ("addTag", "tag", "Site-B", "tagCategory", "Site") sends tag=Site-B, then
    * tagCategory=Site. An odd count makes args[i + 1] throw ArrayIndexOutOfBoundsException.
    */
   private static String debug(String method, String... args) throws Exception {
      StringBuilder xml = new StringBuilder();
      for (int i = 0; i < args.length; i += 2) {
         xml.append('<').append(args[i]).append("><string xsi:type=\"string\">")
               .append(args[i + 1]).append("</string></").append(args[i]).append('>');
      }
      return Containers.call(method, "PbmDebugManager", "PbmDebugManager", xml.toString());
   }

   /**
    * Asks the placement solver which of datastore-11 and datastore-21 meet the profile; the tests
    * only check which hub ids appear.
    */
   private static String matchingHubs(String profile) throws Exception {
      return Containers.call("queryMatchingHub", "PlacementSolver", "placementSolver",
            "<hubsToSearch><ArrayOfPlacementHub xsi:type=\"ArrayOfPlacementHub\"><PlacementHub>"
            + "<hubType>Datastore</hubType><hubId>datastore-11</hubId></PlacementHub>"
            + "<PlacementHub><hubType>Datastore</hubType><hubId>datastore-21</hubId>"
            + "</PlacementHub></ArrayOfPlacementHub></hubsToSearch><profile><ProfileId"
            + " xsi:type=\"ProfileId\"><uniqueId>" + profile + "</uniqueId></ProfileId></profile>");
   }

   @Test
   public void a7ContainersMatchWhenAnOfferedProfileMeetsTheRules() throws Exception {
      // A tier of Gold: datastore-21 must match it and datastore-11 must not.
      String gold = create("array2-tier-gold", capability("com.example.array2", "tier", "tier",
            "<value xsi:type=\"string\">Gold</value>"));
      String hubs = matchingHubs(gold);
      assertTrue(hubs.contains("<hubId>datastore-21</hubId>"), hubs);
      assertFalse(hubs.contains("<hubId>datastore-11</hubId>"), hubs);

      String bronze = create("array2-tier-bronze", capability("com.example.array2", "tier",
            "tier", "<value xsi:type=\"string\">Bronze</value>"));
      hubs = matchingHubs(bronze);
      // No hub meets Bronze, so the response element is empty.
      assertTrue(hubs.contains("<queryMatchingHubResponse/>"), hubs);
   }

   @Test
   public void a11DebugManagerTagsThroughTheVcTagManager() throws Exception {
      String datastore = "urn:vmomi:Datastore:datastore-21:23da6cfe-0f5e-453e-baf3-fb1f9d9c9272";
      assertTrue(debug("addTagCategory", "tagCategory", "Site").contains("addTagCategoryResponse"));
      assertTrue(debug("addTag", "tag", "Site-B", "tagCategory", "Site")
            .contains("addTagResponse"));
      // A second add of the same tag in the same category is refused with the already-exists
      // message.
      assertTrue(debug("addTag", "tag", "Site-B", "tagCategory", "Site")
            .contains("already exists in category Site"));
      assertTrue(debug("attachTagToDatastore", "tagName", "Site-B", "tagCategory", "Site",
            "datastoreMoId", datastore).contains("attachTagToDatastoreResponse"));
      // vc-record.xml in Containers.dir holds a record of the tag calls; the attach must appear
      // there with the datastore URN as its object.
      String record = Files.readString(Containers.dir.resolve("vc-record.xml"));
      assertTrue(record.matches("(?s).*<attachTags [^>]*object=\"" + datastore + "\".*"), record);

      // The rule asks for Site-B in the Site tag category, so placement now depends on the tag
      // just attached.
      String tagged = create("site-b", capability("http://www.vmware.com/storage/tag", "Site",
            "com.vmware.storage.tag.Site.property",
            "<value xsi:type=\"DiscreteSet\"><values xsi:type=\"string\">Site-B</values></value>"));
      String hubs = matchingHubs(tagged);
      assertTrue(hubs.contains("<hubId>datastore-21</hubId>"), hubs);
      assertFalse(hubs.contains("<hubId>datastore-11</hubId>"), hubs);

      assertTrue(debug("detachTagFromDatastore", "tagName", "Site-B", "tagCategory", "Site",
            "datastoreMoId", datastore).contains("detachTagFromDatastoreResponse"));
      // After the detach, datastore-21 no longer meets the same profile.
      hubs = matchingHubs(tagged);
      assertFalse(hubs.contains("<hubId>datastore-21</hubId>"), hubs);

      // Called directly rather than through debug, because deleteTag takes its tag names as an
      // ArrayOfString, which debug cannot build.
      Containers.call("deleteTag", "PbmDebugManager", "PbmDebugManager", "<tagName>"
            + "<ArrayOfString xsi:type=\"ArrayOfString\"><string>Site-B</string></ArrayOfString>"
            + "</tagName><tagCategory><string xsi:type=\"string\">Site</string></tagCategory>");
      debug("deleteCategory", "categoryName", "Site");
      record = Files.readString(Containers.dir.resolve("vc-record.xml"));
      // The record must show detach, tag deletion and category deletion in that order.
      assertTrue(record.matches("(?s).*<detachTags .*<deleteTag .*<deleteCategory .*"), record);
      // Once deleted, the tag is unknown, so another attach answers No Tag found.
      assertTrue(debug("attachTagToDatastore", "tagName", "Site-B", "tagCategory", "Site",
            "datastoreMoId", datastore).contains("No Tag found: Site-B"));
   }

   /** Of two tags with one name, the debug manager takes the one of the category named. */
   @Test
   public void a11DebugManagerTakesTheTagOfTheCategoryNamed() throws Exception {
      // Tag East is created in both Region and Zone, so the tag name alone does not pick one.
      for (String category : new String[] { "Region", "Zone" }) {
         debug("addTagCategory", "tagCategory", category);
         debug("addTag", "tag", "East", "tagCategory", category);
      }
      assertTrue(debug("attachTagToDatastore", "tagName", "East", "tagCategory", "Zone",
            "datastoreMoId", "urn:vmomi:Datastore:datastore-21:23da6cfe-0f5e-453e-baf3-fb1f9d9c9272")
            .contains("attachTagToDatastoreResponse"));
      String zone = create("zone-east", capability("http://www.vmware.com/storage/tag", "Zone",
            "com.vmware.storage.tag.Zone.property",
            "<value xsi:type=\"DiscreteSet\"><values xsi:type=\"string\">East</values></value>"));
      // The profile asks for East in the Zone category; datastore-21 matches only if the attach
      // took the Zone tag.
      String hubs = matchingHubs(zone);
      assertTrue(hubs.contains("<hubId>datastore-21</hubId>"), hubs);
   }
}
