/*
 * Checks capability metadata and requirement profiles through the ProfileManager and
 * CapabilityMetadataManager, with the RISE, dataService and VMcrypt names passed to start. Before
 * any test, start adds a replicas capability for the array2 namespace to the SMS data file. It
 * then waits until the program reports that capability, so later rules on replicas are accepted.
 * Small builders compose the XML: rule makes one capability, rules puts capabilities into one
 * sub-profile, createSpec wraps that with a name fragment, and create returns the new profile id.
 * The profile test creates, lists, reads per hub, updates and deletes profiles, then restarts the
 * program to see the changes kept.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A2 capability metadata, A3 profiles, over HTTP from the start (KV stores, data service
 * policies, the VM encryption sample policy). The VVol array's capability schema in the sample
 * SMS data (namespace com.example.array2, the namespace of its storage container) gets a
 * capability replicas.
 */
public class ProfilesTest {

   /**
    * Argument that limits queries to the STORAGE resource type.
    */
   private static final String STORAGE = "<resourceType><ResourceType xsi:type=\"ResourceType\">"
         + "<resourceType>STORAGE</resourceType></ResourceType></resourceType>";
   /**
    * A tag rule that requires the Gold storage tier. It lies outside the array2 namespace, so
    * per-hub reads for datastore-21 drop it.
    */
   private static final String TAG_GOLD = "<capability><constraint><propertyInstance>"
         + "<id>com.vmware.storage.tag.StorageTier.property</id><value xsi:type=\"DiscreteSet\">"
         + "<values xsi:type=\"string\">Gold</values></value></propertyInstance></constraint><id>"
         + "<id>StorageTier</id><namespace>http://www.vmware.com/storage/tag</namespace></id>"
         + "</capability>";

   @BeforeAll
   public static void start() throws Exception {
      Containers.start("RISE", "dataService", "VMcrypt");
      Path sms = Containers.dir.resolve("sms-vasa-data.xml");
      // Inserts the replicas capability metadata, typed XSD_INT under the protection subcategory,
      // right before the array2 namespaceInfo, so it sits with that namespace's schema.
      Files.writeString(sms, Files.readString(sms).replace(
            "<namespaceInfo><namespace>com.example.array2</namespace>",
            "<capabilityMetadataPerCategory><capabilityMetadata>"
            + "<id><id>replicas</id><namespace>com.example.array2</namespace></id>"
            + "<propertyMetadata><id>replicas</id><mandatory>false</mandatory>"
            + "<type><typeName>XSD_INT</typeName></type></propertyMetadata>"
            + "</capabilityMetadata><subCategory>protection</subCategory>"
            + "</capabilityMetadataPerCategory>"
            + "<namespaceInfo><namespace>com.example.array2</namespace>"));
      // Polls every half second for up to 60 s. The rules on replicas in the tests depend on the
      // program having synced this schema first.
      long end = System.currentTimeMillis() + 60_000;
      while (!pm("fetchCapabilityMetadata", STORAGE + "<vendorUuid><string xsi:type=\"string\">"
            + "com.example.array2</string></vendorUuid>").contains("<id>replicas</id>")) {
         assertTrue(System.currentTimeMillis() < end, "the VVol array's schema was not synced");
         Thread.sleep(500);
      }
   }

   private static String pm(String method, String args) throws Exception {
      return Containers.call(method, "ProfileManager", "ProfileManager", args);
   }

   /**
    * The property id reuses the capability id. For example, rule(ns, "replicas", "int", "2")
    * yields capability replicas whose replicas property is the int 2.
    */
   private static String rule(String namespace, String id, String type, String value) {
      return "<capability><constraint><propertyInstance><id>" + id + "</id><value xsi:type=\""
            + type + "\">" + value + "</value></propertyInstance></constraint><id><id>" + id
            + "</id><namespace>" + namespace + "</namespace></id></capability>";
   }

   private static String rules(String capabilities) {
      // All given capabilities go into a single sub-profile named rules-1.
      return "<constraints xsi:type=\"SubProfileCapabilityConstraints\"><subProfiles>"
            + capabilities + "<name>rules-1</name></subProfiles></constraints>";
   }

   private static String createSpec(String name, String capabilities) {
      // name is a raw XML fragment, so passing "" leaves the name element out entirely, which the
      // empty-name check relies on.
      return "<createSpec><CapabilityBasedProfileCreateSpec xsi:type=\""
            + "CapabilityBasedProfileCreateSpec\">" + name + "<category>REQUIREMENT</category>"
            + "<resourceType><resourceType>STORAGE</resourceType></resourceType>"
            + rules(capabilities) + "</CapabilityBasedProfileCreateSpec></createSpec>";
   }

   private static String create(String name, String capabilities) throws Exception {
      String answer = pm("create", createSpec("<name>" + name + "</name>", capabilities));
      // Takes the first uniqueId in the answer and fails the test when there is none, as when
      // create answers with a fault.
      Matcher id = Pattern.compile("<uniqueId>([^<]+)</uniqueId>").matcher(answer);
      assertTrue(id.find(), answer);
      return id.group(1);
   }

   private static String ids(String... ids) {
      StringBuilder xml = new StringBuilder("<ArrayOfProfileId xsi:type=\"ArrayOfProfileId\">");
      for (String id : ids) {
         // Each id becomes one ProfileId; with no ids the array is empty.
         xml.append("<ProfileId><uniqueId>").append(id).append("</uniqueId></ProfileId>");
      }
      return xml.append("</ArrayOfProfileId>").toString();
   }

   private static String forHub(String id, String datastore) {
      // A profile id followed by a hub, the argument pair that the per-hub content calls take.
      return "<profileId><ProfileId xsi:type=\"ProfileId\"><uniqueId>" + id + "</uniqueId>"
            + "</ProfileId></profileId>" + hub(datastore);
   }

   private static String hub(String datastore) {
      return "<hub><PlacementHub xsi:type=\"PlacementHub\"><hubType>Datastore</hubType><hubId>"
            + datastore + "</hubId></PlacementHub></hub>";
   }

   @Test
   public void capabilityMetadataOfTheCommonSchemaAndTheVasaProviders() throws Exception {
      assertTrue(pm("fetchResourceType", "").contains("<resourceType>STORAGE</resourceType>"));
      String vendors = pm("fetchVendorInfo", STORAGE);
      // The vendors listed include the common schema namespace, the VASA 1.0 provider's namespace
      // and vendor, and the tag vendor.
      assertTrue(vendors.contains("<namespace>com.vmware.storageprofile.std</namespace>"), vendors);
      assertTrue(vendors.contains("<namespace>com.example.array1.VASA10</namespace>"), vendors);
      assertTrue(vendors.contains("<vendorUuid>com.example.array1</vendorUuid>"), vendors);
      assertTrue(vendors.contains("<vendorUuid>com.vmware.storage.tag</vendorUuid>"), vendors);

      String legacy = pm("fetchCapabilityMetadata", STORAGE + "<vendorUuid><string xsi:type="
            + "\"string\">com.example.array1</string></vendorUuid>");
      // The array1 vendor's metadata carries the SystemLabel capability with its Gold value, and
      // no tag capability.
      assertTrue(legacy.contains("<id>SystemLabel</id><namespace>com.example.array1.VASA10"
            + "</namespace>"), legacy);
      assertTrue(legacy.contains("<values xsi:type=\"string\">Gold</values>"), legacy);
      assertFalse(legacy.contains("StorageTier"), legacy);
      String schemas = pm("fetchCapabilitySchema", "<vendorUuid><string xsi:type=\"string\">"
            + "com.example.array2</string></vendorUuid>");
      // The replicas capability added in start appears in the array2 schema next to a persistence
      // line of service.
      assertTrue(schemas.contains("<id>replicas</id><namespace>com.example.array2</namespace>"),
            schemas);
      assertTrue(schemas.contains("<lineOfService>PERSISTENCE</lineOfService>"), schemas);

      // with RISE on, the providers' profiles (the array's default one too) are not loaded:
      // an empty answer
      assertTrue(pm("queryDefaultCapabilityValues", "<entity><ServerObjectRef xsi:type=\""
            + "ServerObjectRef\"><key>datastore-21</key><objectType>datastore</objectType>"
            + "</ServerObjectRef></entity>").contains("<returnval><ArrayOfProfileId"));

      String provider = "<providerInfo><CapabilityProviderInfo xsi:type=\"CapabilityProviderInfo\">"
            + "<providerUuid>acme-vp</providerUuid><schemaId>com.acme.1</schemaId>"
            + "</CapabilityProviderInfo></providerInfo>";
      // Registers a schema for provider acme-vp: one Tier capability of XSD_INT type in namespace
      // com.acme, from vendor com.acme.
      String registered = Containers.call("registerCapabilityMetadata",
            "CapabilityMetadataManager", "CapabilityMetadataManager", provider
            + "<capabilityMetadata><CapabilityObjectMetadataInfo xsi:type=\""
            + "CapabilityObjectMetadataInfo\"><resourceType>STORAGE</resourceType>"
            + "<capabilitySchema><capabilityMetadataPerCategory><capabilityMetadata><id><id>Tier"
            + "</id><namespace>com.acme</namespace></id><propertyMetadata><id>Tier</id>"
            + "<mandatory>false</mandatory><type><typeName>XSD_INT</typeName></type>"
            + "</propertyMetadata></capabilityMetadata><subCategory>perf</subCategory>"
            + "</capabilityMetadataPerCategory><namespaceInfo><namespace>com.acme</namespace>"
            + "<version>1</version></namespaceInfo><vendorInfo><info><label>Acme</label>"
            + "<summary>Acme</summary></info><vendorUuid>com.acme</vendorUuid></vendorInfo>"
            + "</capabilitySchema></CapabilityObjectMetadataInfo></capabilityMetadata>");
      assertTrue(registered.contains("registerCapabilityMetadataResponse"), registered);
      String acme = STORAGE + "<vendorUuid><string xsi:type=\"string\">com.acme</string>"
            + "</vendorUuid>";
      // The registration is visible right away, and unregistering with the same provider info
      // removes it again.
      assertTrue(pm("fetchCapabilityMetadata", acme).contains("<id>Tier</id>"));
      Containers.call("unregisterCapabilityMetadata", "CapabilityMetadataManager",
            "CapabilityMetadataManager", provider);
      assertFalse(pm("fetchCapabilityMetadata", acme).contains("<id>Tier</id>"));
   }

   @Test
   public void profilesAreCreatedChangedDeletedAndKeptAcrossARestart() throws Exception {
      // Both profiles mix a provider rule with the tag rule, so the per-hub reads below can show
      // which rules are filtered out.
      String gold = create("gold", rule("com.example.array1.VASA10", "SystemLabel", "string",
            "Gold") + TAG_GOLD);
      String replicated = create("replicated",
            rule("com.example.array2", "replicas", "int", "2") + TAG_GOLD);
      // A second profile with an existing name is refused with a DuplicateName fault.
      assertTrue(pm("create", createSpec("<name>gold</name>", TAG_GOLD)).contains(
            "xsi:type=\"DuplicateName\""));
      // Without a name element, create fails with name as the invalid property.
      assertTrue(pm("create", createSpec("", TAG_GOLD)).contains(
            "<invalidProperty>name</invalidProperty>"));

      String requirements = STORAGE + "<profileCategory><string xsi:type=\"string\">REQUIREMENT"
            + "</string></profileCategory>";
      String listed = pm("queryProfile", requirements);
      assertTrue(listed.contains(gold) && listed.contains(replicated), listed);
      String content = pm("retrieveContent", "<profileIds>" + ids(gold, replicated)
            + "</profileIds>");
      assertTrue(content.contains("<name>gold</name>") && content.contains("<name>replicated"
            + "</name>") && content.contains("<value xsi:type=\"string\">Gold</value>"), content);

      // for the VVol datastore: only the rules of its array's namespace
      String forVvol = pm("retrieveContentForHub", forHub(replicated, "datastore-21"));
      // For datastore-21 only the replicas rule of the array2 namespace is kept; the tag rule is
      // dropped.
      assertTrue(forVvol.contains("<id>replicas</id>") && !forVvol.contains("StorageTier"),
            forVvol);
      String asString = pm("retrieveContentAsString", forHub(replicated, "datastore-21"));
      // The string form escapes < as &lt; but leaves > unchanged, hence the mixed patterns matched
      // here.
      assertTrue(asString.contains("&lt;id>replicas&lt;/id>") && !asString.contains("StorageTier"),
            asString);
      // The same filtering applies to an unsaved spec sent with its hub: replicas 4 comes back and
      // the tag rule does not.
      String bySpec = pm("retrieveContentAsStringBySpec", createSpec("<name>x</name>",
            rule("com.example.array2", "replicas", "int", "4") + TAG_GOLD) + hub("datastore-21"));
      assertTrue(bySpec.contains("&lt;value xsi:type=\"int\">4&lt;") && !bySpec.contains(
            "StorageTier"), bySpec);
      // the VM encryption sample policy uses the encryption component
      String parents = pm("queryParentStoragePolicies", "<profileIds>"
            + ids("ad5a249d-cbc2-43af-9366-694d7664fa52") + "</profileIds>");
      // The component's id goes in, and the sample policy's id must come back as its parent.
      assertTrue(parents.contains("<parentStoragePolicies><uniqueId>"
            + "4d5f673c-536f-11e6-beb8-9e71128cae77</uniqueId>"), parents);

      // The update sets a description and replaces the rule set with replicas 3 alone.
      assertTrue(pm("update", "<profileId><ProfileId xsi:type=\"ProfileId\"><uniqueId>" + replicated
            + "</uniqueId></ProfileId></profileId><updateSpec><CapabilityBasedProfileUpdateSpec"
            + " xsi:type=\"CapabilityBasedProfileUpdateSpec\"><description>three copies"
            + "</description>" + rules(rule("com.example.array2", "replicas", "int", "3"))
            + "</CapabilityBasedProfileUpdateSpec></updateSpec>").contains("updateResponse"));
      assertTrue(pm("delete", "<profileIds>" + ids(gold) + "</profileIds>").contains(
            "deleteResponse"));
      // Once deleted, gold no longer appears in the query result.
      assertFalse(pm("queryProfile", requirements).contains(gold));

      // The checks inside run after Containers.restart; the returned handle is closed when the
      // block ends, even if an assertion fails.
      try (AutoCloseable restarted = Containers.restart()) {
         listed = pm("queryProfile", requirements);
         assertTrue(listed.contains(replicated) && !listed.contains(gold), listed);
         // The description and the replicas value 3 from the update must survive the restart, and
         // gold must stay deleted.
         content = pm("retrieveContent", "<profileIds>" + ids(replicated) + "</profileIds>");
         assertTrue(content.contains("<description>three copies</description>")
               && content.contains("<value xsi:type=\"int\">3</value>"), content);
      }
   }
}
