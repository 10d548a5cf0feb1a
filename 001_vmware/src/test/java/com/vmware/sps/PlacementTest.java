/*
 * Checks placement: which sample datastores the PlacementSolver finds compatible with a stored
 * profile or with an unsaved one-rule spec. The rules covered are tag, legacy label, PMem, VVol
 * vendor, vSAN default and IO filter rules. It also checks the vAPI facades, read straight from
 * the running program's Spring context. spec builds a create spec with one rule, tier and profile
 * wrap it as a tag rule or a stored profile id, and compatible turns the solver's answer into the
 * set of hubs that carry no error. Every search covers the same five hubs in HUBS. The placement
 * test runs in order: midway it rewrites the SMS data file and waits for the new IO filter
 * profiles before checking them.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.api.pbm.placement.ProfileCapacityInfoForCluster;
import com.vmware.api.pbm.profile.StorageProfile;
import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.vapi.VapiPlacementSolverImpl;
import com.vmware.pbm.vapi.VapiProfileManagerImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A7 placement and A14 the vAPI profile manager and placement solver, from the start. */
public class PlacementTest {

   /**
    * The five sample datastores every search covers; the counts of 5 in the checks below come from
    * this list.
    */
   private static final String HUBS = "<ArrayOfPlacementHub xsi:type=\"ArrayOfPlacementHub\">"
         + hub("datastore-11") + hub("datastore-12") + hub("datastore-21") + hub("datastore-31")
         + hub("datastore-41") + "</ArrayOfPlacementHub>";

   @BeforeAll
   public static void start() throws Exception {
      Containers.start("PMem");
   }

   private static String hub(String id) {
      return "<PlacementHub><hubType>Datastore</hubType><hubId>" + id + "</hubId></PlacementHub>";
   }

   /** A profile spec of one rule: namespace, capability, property and the typed value. */
   private static String spec(String namespace, String id, String property, String value) {
      // The name joins the capability id with the value's text, tags stripped, so tier("Gold") is
      // named "StorageTier Gold".
      return "<createSpec><CapabilityBasedProfileCreateSpec"
            + " xsi:type=\"CapabilityBasedProfileCreateSpec\">"
            + "<name>" + id + " " + value.replaceAll("<[^>]*>", "") + "</name>"
            + "<resourceType><resourceType>STORAGE</resourceType></resourceType>"
            + "<category>REQUIREMENT</category>"
            + "<constraints xsi:type=\"SubProfileCapabilityConstraints\">"
            + "<subProfiles><name>sp-1</name><capability><id><namespace>" + namespace
            + "</namespace><id>" + id + "</id></id><constraint><propertyInstance><id>" + property
            + "</id>" + value + "</propertyInstance></constraint></capability></subProfiles>"
            + "</constraints></CapabilityBasedProfileCreateSpec></createSpec>";
   }

   private static String tier(String tag) {
      // A tag rule: a discrete set holding one tag name, under the storage tag namespace.
      return spec("http://www.vmware.com/storage/tag", "StorageTier",
            "com.vmware.storage.tag.StorageTier.property",
            "<value xsi:type=\"DiscreteSet\"><values xsi:type=\"string\">" + tag
            + "</values></value>");
   }

   private static String profile(String uniqueId) {
      return "<profile><ProfileId xsi:type=\"ProfileId\"><uniqueId>" + uniqueId
            + "</uniqueId></ProfileId></profile>";
   }

   /** The hubs of the compatibility results that carry no error. */
   private static Set<String> compatible(String answer) {
      // A TreeSet keeps the hubs sorted and free of duplicates, so the result equals a Set.of
      // whatever order the answer lists them in.
      Set<String> hubs = new TreeSet<>();
      // DOTALL lets one result span lines, and the lazy group stops at the first closing tag, so
      // each result is read on its own.
      Matcher result = Pattern.compile("<CompatibilityResult>(.*?)</CompatibilityResult>",
            Pattern.DOTALL).matcher(answer);
      while (result.find()) {
         // Any result whose text contains an error element is skipped; every hubId of the other
         // results is kept.
         if (!result.group(1).contains("<error")) {
            Matcher hub = Pattern.compile("<hubId>([^<]*)</hubId>").matcher(result.group(1));
            while (hub.find()) {
               hubs.add(hub.group(1));
            }
         }
      }
      return hubs;
   }

   private static Set<String> compatibleWithSpec(String spec) throws Exception {
      // Searches HUBS against an unsaved spec, so no profile is stored.
      return compatible(Containers.call("checkCompatibilityWithSpec", "PlacementSolver",
            "placementSolver", "<hubsToSearch>" + HUBS + "</hubsToSearch>" + spec));
   }

   @Test
   public void placementListsTheDatastoresThatMeetTheRules() throws Exception {
      // tag rule (TagProcessor), as a stored profile
      String created = Containers.call("create", "ProfileManager", "ProfileManager", tier("Gold"));
      // (?s) lets the pattern cross lines, and because the leading .* is greedy, the last uniqueId
      // in the answer is the one kept.
      String gold = created.replaceAll("(?s).*<uniqueId>([^<]*)</uniqueId>.*", "$1");
      String matching = Containers.call("queryMatchingHub", "PlacementSolver", "placementSolver",
            "<hubsToSearch>" + HUBS + "</hubsToSearch>" + profile(gold));
      assertTrue(matching.contains("<hubId>datastore-11</hubId>"), matching);
      // Splitting on <hubId> yields one more piece than there are occurrences, so this checks that
      // datastore-11 is the only match. For example, "a<hubId>x</hubId>" splits into two pieces,
      // which counts as one hub.
      assertEquals(1, matching.split("<hubId>").length - 1, matching);
      assertEquals(Set.of("datastore-11"), compatible(Containers.call("checkCompatibility",
            "PlacementSolver", "placementSolver", "<hubsToSearch>" + HUBS + "</hubsToSearch>"
            + profile(gold))));
      // no hubs given: every datastore and pod; the pod holds datastore-12 too
      String requirements = Containers.call("checkRequirements", "PlacementSolver",
            "placementSolver", "<reqs><ArrayOfRequirement xsi:type=\"ArrayOfRequirement\">"
            + "<Requirement xsi:type=\"CapabilityProfileRequirement\"><profileId><uniqueId>" + gold
            + "</uniqueId></profileId></Requirement></ArrayOfRequirement></reqs>");
      // Only datastore-11 is among the error-free results; the pod still appears in the answer,
      // but not among those results.
      assertEquals(Set.of("datastore-11"), compatible(requirements), requirements);
      assertTrue(requirements.contains("<hubId>group-p51</hubId>"), requirements);

      // system label of the VASA 1.0 provider (LegacyProcessor), PMem (PmemPlacementProcessor)
      assertEquals(Set.of("datastore-11"), compatibleWithSpec(spec("com.example.array1.VASA10",
            "SystemLabel", "SystemLabel", "<value xsi:type=\"string\">Gold</value>")));
      // A PMem rule with the value true is met only by datastore-41.
      assertEquals(Set.of("datastore-41"), compatibleWithSpec(spec("PMem", "PMem", "PMem",
            "<value xsi:type=\"boolean\">true</value>")));
      String pmem = Containers.call("queryMatchingHubWithSpec", "PlacementSolver",
            "placementSolver", "<hubsToSearch>" + HUBS + "</hubsToSearch>" + spec("PMem", "PMem",
            "PMem", "<value xsi:type=\"boolean\">true</value>"));
      // The query form lists datastore-41 and not datastore-11.
      assertTrue(pmem.contains("<hubId>datastore-41</hubId>") && !pmem.contains("datastore-11"),
            pmem);

      // vendor rules of the VVol array's container, which offers the sample's array2-gold
      // (VasaProcessor): a rule that it does not meet gets an answer for each hub
      assertEquals(Set.of("datastore-21"), compatibleWithSpec(spec("com.example.array2", "tier",
            "tier", "<value xsi:type=\"string\">Gold</value>")));
      String bronze = Containers.call("checkCompatibilityWithSpec", "PlacementSolver",
            "placementSolver", "<hubsToSearch>" + HUBS + "</hubsToSearch>" + spec(
            "com.example.array2", "tier", "tier", "<value xsi:type=\"string\">Bronze</value>"));
      // A rule that no hub meets still yields one CompatibilityResult for each of the five hubs in
      // HUBS.
      assertEquals(5, bronze.split("<CompatibilityResult>").length - 1, bronze);
      // the vSAN default profile: the vSAN datastore (VasaProcessor, vSAN what-if)
      assertEquals(Set.of("datastore-31"), compatible(Containers.call("checkCompatibility",
            "PlacementSolver", "placementSolver", "<hubsToSearch>" + HUBS + "</hubsToSearch>"
            + profile("aa6d5a82-1c88-45da-85d3-3d74b91a5bad"))));

      // IO filters of the hosts esx-101 (the sample's provider) and esx-102, which alone mount
      // datastore-12 (IOFilterProcessor)
      Path data = Containers.dir.resolve("sms-vasa-data.xml");
      // Rewrites the SMS data in place. The host-101 provider gets an IO filter profile inserted
      // right after its opening tag, where $0 keeps the matched tag. A second provider for
      // esx-102, with its own profile, is added before </sms>.
      Files.writeString(data, Files.readString(data)
            .replaceFirst("<provider id=\"iofilter-host-101\"[^>]*>", "$0" + ioFilters("101"))
            .replace("</sms>", "<provider id=\"iofilter-102\" url=\"https://esx-102.example.test"
                  + ":9080/version.xml\" namespace=\"IOFILTERS\" vasaVersion=\"3.0\">"
                  + ioFilters("102") + "</provider></sms>"));
      // The same rule both providers' profiles carry: the encryption filter with
      // AllowCleartextFilters set to false.
      String ioFilter = spec("IOFILTERS", "vmwarevmcrypt@ENCRYPTION", "AllowCleartextFilters",
            "<value xsi:type=\"boolean\">false</value>");
      // The rewritten data takes effect later, so this polls, with the limit 60, until the spec is
      // compatible with some hub.
      Containers.await(60, () -> !compatibleWithSpec(ioFilter).isEmpty());
      assertEquals(Set.of("datastore-12"), compatibleWithSpec(ioFilter));

      // a profile that no datastore meets: no match, and the tag processor's reason per hub
      String none = Containers.call("create", "ProfileManager", "ProfileManager",
            tier("Platinum")).replaceAll("(?s).*<uniqueId>([^<]*)</uniqueId>.*", "$1");
      String noMatch = Containers.call("queryMatchingHub", "PlacementSolver", "placementSolver",
            "<hubsToSearch>" + HUBS + "</hubsToSearch>" + profile(none));
      // When nothing matches, the answer is an empty response element.
      assertTrue(noMatch.contains("<queryMatchingHubResponse/>"), noMatch);
      String reasons = Containers.call("checkCompatibility", "PlacementSolver",
            "placementSolver", "<hubsToSearch>" + HUBS + "</hubsToSearch>" + profile(none));
      // The parentheses are escaped because split takes a regex; five pieces beyond the first mean
      // one reason for each hub.
      assertEquals(5, reasons.split("Tags with name \\(Platinum\\) not found on datastore").length
            - 1, reasons);
   }

   /**
    * Both hosts get the same one-rule profile, differing only in its id, iof-101 or iof-102.
    */
   private static String ioFilters(String host) {
      return resourceProfile("iof-" + host, "IOFILTERS", "vmwarevmcrypt@ENCRYPTION",
            "AllowCleartextFilters", "boolean", "false");
   }

   /** A VASA provider's capability profile of one rule, in the SMS data's form. */
   private static String resourceProfile(String id, String namespace, String capability,
         String property, String type, String value) {
      // Unlike spec, this declares its own xsi namespace and uses the RESOURCE category, the form
      // of a provider's profile inside the data file; type names the value's xsi type.
      return "<capabilityProfile><CapabilityBasedProfile xmlns:xsi=\"http://www.w3.org/2001/"
            + "XMLSchema-instance\" xsi:type=\"CapabilityBasedProfile\"><profileId><uniqueId>" + id
            + "</uniqueId></profileId><name>" + id + "</name><resourceType><resourceType>STORAGE"
            + "</resourceType></resourceType><profileCategory>RESOURCE</profileCategory>"
            + "<constraints xsi:type=\"SubProfileCapabilityConstraints\"><subProfiles><name>sp"
            + "</name><capability><id><id>" + capability + "</id><namespace>" + namespace
            + "</namespace></id><constraint><propertyInstance><id>" + property + "</id><value"
            + " xsi:type=\"" + type + "\">" + value + "</value></propertyInstance></constraint>"
            + "</capability></subProfiles></constraints></CapabilityBasedProfile>"
            + "</capabilityProfile>";
   }

   /** The vAPI host's part: PBM's configuration creates both facades; their answers. */
   @Test
   public void vapiFacadesAnswerFromTheRunningProgram() throws Exception {
      // Both facades are fetched as beans from the Spring context of the running PBM service, so
      // the test talks to the program's own objects.
      VapiProfileManagerImpl profiles = PbmLocalService.getInstance().getSpringService()
            .getBean(VapiProfileManagerImpl.class);
      VapiPlacementSolverImpl solver = PbmLocalService.getInstance().getSpringService()
            .getBean(VapiPlacementSolverImpl.class);

      List<String> ids = profiles.queryRequirementProfiles();
      System.out.println("requirement profiles: " + ids);
      // The VVol No Requirements Policy id must be among the requirement profiles.
      assertTrue(ids.contains("f4e5bade-15a2-4805-bf8e-52318c4ce443"), ids.toString());
      StringBuilder contents = new StringBuilder();
      for (StorageProfile profile : profiles.queryContentForAllRequirementProfiles()) {
         contents.append(profile.getName()).append(" (")
               .append(profile.getSystemCreatedProfileType()).append(", ")
               .append(profile.getSubProfiles() == null ? 0 : profile.getSubProfiles().size())
               .append(" sub-profiles); ");
      }
      System.out.println("contents: " + contents);
      // The vSAN default is expected as a system profile of type VsanDefaultProfile with one
      // sub-profile.
      assertTrue(contents.toString().contains("vSAN Default Storage Policy (VsanDefaultProfile, 1"
            + " sub-profiles)"), contents.toString());

      String capacity = "";
      for (ProfileCapacityInfoForCluster info
            : solver.retrieveProfileCapacityInfoForAllClusters()) {
         // Only the first datastore of each cluster entry is read, so each entry needs at least
         // one datastore.
         capacity += info.getClusterIdToProfileId() + " " + info.getProfileName() + " "
               + info.getTotalCapacity() + "/" + info.getTotalFreeCapacity() + " "
               + info.getDatastores().get(0).getDatastore() + "; ";
      }
      System.out.println("capacity: " + capacity);
      // The expected entry joins the cluster id with the VVol default profile id, followed by the
      // profile name, total/free capacity and the first datastore, datastore-21.
      assertTrue(capacity.contains("urn:vmomi:ClusterComputeResource:domain-c7:23da6cfe-0f5e-453e"
            + "-baf3-fb1f9d9c9272:f4e5bade-15a2-4805-bf8e-52318c4ce443 VVol No Requirements Policy"
            + " 2199023255552/1649267441664 urn:vmomi:Datastore:datastore-21:"), capacity);
   }
}
