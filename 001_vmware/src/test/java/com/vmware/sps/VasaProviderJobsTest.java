/*
 * Drives SPS and PBM through the shared SMS data file. Each test splices a provider element in
 * front of the closing </sms> tag of sms-vasa-data.xml and polls until the provider shows up. It
 * then cuts the element out by pattern and polls until it is gone. metadata() and labels() return
 * raw SOAP response text, so every check is a substring or pattern match on it, and
 * VasaProviderJobsRiseTest reuses metadata() and the provider constants. changesReachTheVc instead
 * follows one IO filter provider through a profile's life and counts the lines it leaves in
 * vc-record.xml.
 */
package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * B4 with RISE off: VASA providers added to and removed from the SMS data reach SPS (its VASA
 * listener: capability metadata and the datastores' system labels); B5: what PBM tells VC (IO
 * filter rules of policies, events) reaches the VC record.
 */
public class VasaProviderJobsTest {

   /** A VASA 1.0 provider whose system label Platinum lies on datastore-12 */
   static final String LEGACY = "<provider id=\"legacy-array-3\" url=\"https://array3.example.test"
         + "/vasa\" namespace=\"com.example.array3\" vasaVersion=\"1.0\"><storageCapability "
         + "id=\"cap-platinum\" name=\"Platinum\" detail=\"NVMe\"/><storageCapabilityAssociation "
         + "storageId=\"ds-uuid-0002\" capabilityId=\"cap-platinum\"/></provider>";

   /** An IO filter provider (VASA 3.0, no array) with one cache filter rule */
   static final String IOFILTER = "<provider id=\"iofilter-vp-1\" url=\"https://esx-101.example.test"
         + "/version.xml\" namespace=\"IOFilter.example\" vasaVersion=\"3.0\" arrayIndependent=\"true\">"
         + "<capabilitySchema><CapabilityObjectSchema xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-"
         + "instance\" xsi:type=\"CapabilityObjectSchema\"><capabilityMetadataPerCategory>"
         + "<capabilityMetadata><id><id>cache@CACHE@vib-cache-1</id><namespace>IOFilter.example"
         + "</namespace></id><mandatory>false</mandatory><propertyMetadata><id>cacheSize</id>"
         + "<mandatory>false</mandatory><type><typeName>XSD_INT</typeName></type></propertyMetadata>"
         + "</capabilityMetadata><subCategory>CACHING</subCategory></capabilityMetadataPerCategory>"
         + "<lineOfService xsi:type=\"VaioDataServiceInfo\"><lineOfService>CACHING</lineOfService>"
         + "<filterName>cache</filterName><vibIds>vib-cache-1</vibIds></lineOfService><namespaceInfo>"
         + "<namespace>IOFilter.example</namespace><version>1</version></namespaceInfo><vendorInfo>"
         + "<info><label>Example</label><summary>Example</summary></info><vendorUuid>com.example"
         + "</vendorUuid></vendorInfo></CapabilityObjectSchema></capabilitySchema></provider>";

   /** A VASA 2.0 provider with a capability schema of its own and a system label */
   static final String ARRAY = "<provider id=\"array-4\" url=\"https://array4.example.test/vasa2\""
         + " namespace=\"com.example.array4\" vasaVersion=\"2.0\"><storageCapability id=\"cap-nvme\""
         + " name=\"NVMe\" detail=\"NVMe\"/><storageCapabilityAssociation storageId=\"ds-uuid-0002\""
         + " capabilityId=\"cap-nvme\"/><capabilitySchema><CapabilityObjectSchema xmlns:xsi=\"http://"
         + "www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CapabilityObjectSchema\">"
         + "<capabilityMetadataPerCategory><capabilityMetadata><id><id>speed</id><namespace>"
         + "com.example.array4</namespace></id><mandatory>false</mandatory><propertyMetadata><id>"
         + "speed</id><mandatory>false</mandatory><type><typeName>XSD_INT</typeName></type>"
         + "</propertyMetadata></capabilityMetadata><subCategory>tier</subCategory>"
         + "</capabilityMetadataPerCategory><namespaceInfo><namespace>com.example.array4</namespace>"
         + "<version>1</version></namespaceInfo><vendorInfo><info><label>Example</label><summary>"
         + "Example</summary></info><vendorUuid>com.example</vendorUuid></vendorInfo>"
         + "</CapabilityObjectSchema></capabilitySchema></provider>";

   /**
    * Starts the containers without the RISE argument that VasaProviderJobsRiseTest passes.
    */
   @BeforeAll
   public static void start() throws Exception {
      Containers.start();
   }

   /**
    * Asks ProfileManager for the STORAGE capability metadata. A legacy provider's namespace is
    * expected here with a .VASA10 suffix, so com.example.array3 is looked for as
    * com.example.array3.VASA10.
    */
   static String metadata() throws Exception {
      return Containers.call("fetchCapabilityMetadata", "ProfileManager", "ProfileManager",
            "<resourceType><ResourceType xsi:type=\"ResourceType\"><resourceType>STORAGE"
            + "</resourceType></ResourceType></resourceType>");
   }

   /**
    * Queries StorageCapabilityService with an empty body; a system label is expected as a label
    * element, such as <label>Platinum</label>.
    */
   static String labels() throws Exception {
      return Containers.call("queryLabelCapabilityInfo", "StorageCapabilityService",
            "StorageCapabilityService", "");
   }

   @Test
   public void providerAddedAndRemoved() throws Exception {
      // Inserting before </sms> keeps the provider inside the root element of the file.
      Containers.edit("sms-vasa-data.xml", "</sms>", LEGACY + "</sms>");
      // Both checks sit in one condition, so the wait ends only once the metadata and the
      // datastore labels agree.
      assertTrue(Containers.await(20, () -> metadata().contains("com.example.array3.VASA10")
            && labels().contains("<label>Platinum</label>")));

      // The lazy .*? stops at the first </provider>, so only this provider's element is removed
      // and any provider after it stays.
      Containers.edit("sms-vasa-data.xml", "<provider id=\"legacy-array-3\".*?</provider>", "");
      assertTrue(Containers.await(20, () -> !metadata().contains("com.example.array3.VASA10")
            && !labels().contains("<label>Platinum</label>")));
   }

   @Test
   public void removedProviderTakesItsOwnSchemaAlongWithItsLabels() throws Exception {
      Containers.edit("sms-vasa-data.xml", "</sms>", ARRAY + "</sms>");
      // An array provider with both a system label and its own schema is expected twice: under the
      // .VASA10 namespace of its label and under its schema's own namespace element.
      assertTrue(Containers.await(20, () -> metadata().contains("com.example.array4.VASA10")
            && metadata().contains("<namespace>com.example.array4</namespace>")));

      Containers.edit("sms-vasa-data.xml", "<provider id=\"array-4\".*?</provider>", "");
      // One substring check covers both forms, since com.example.array4.VASA10 begins with
      // com.example.array4.
      assertTrue(Containers.await(20, () -> !metadata().contains("com.example.array4")));
   }

   @Test
   public void changesReachTheVc() throws Exception {
      Containers.edit("sms-vasa-data.xml", "</sms>", IOFILTER + "</sms>");
      // The profile below refers to the filter's capability id, so the provider's metadata must be
      // in place first.
      assertTrue(Containers.await(20, () -> metadata().contains("cache@CACHE@vib-cache-1")));
      String id = Containers.createProfile("io-cache", "<capability><id><namespace>"
            + "IOFilter.example</namespace><id>cache@CACHE@vib-cache-1</id></id><constraint>"
            + "<propertyInstance><id>cacheSize</id><value xsi:type=\"int\">100</value>"
            + "</propertyInstance></constraint></capability>");
      // Typed reference used by update and dissociate; delete takes it inside ArrayOfProfileId
      // with the xsi:type attribute stripped.
      String profile = "<ProfileId xsi:type=\"ProfileId\"><uniqueId>" + id + "</uniqueId>"
            + "</ProfileId>";
      // Associate, rename, dissociate and delete run in this order, giving the four event types
      // the wait below looks for: associate, updateName, dissociate and delete.
      Containers.associate("vm-1003", id);
      Containers.call("update", "ProfileManager", "ProfileManager", "<profileId>" + profile
            + "</profileId><updateSpec><CapabilityBasedProfileUpdateSpec xsi:type=\""
            + "CapabilityBasedProfileUpdateSpec\"><name>io-renamed</name>"
            + "</CapabilityBasedProfileUpdateSpec></updateSpec>");
      Containers.call("dissociate", "ProfileManager", "ProfileManager", "<entity>"
            + Containers.vm("vm-1003") + "</entity><profile>" + profile + "</profile>");
      Containers.call("delete", "ProfileManager", "ProfileManager", "<profileIds>"
            + "<ArrayOfProfileId xsi:type=\"ArrayOfProfileId\">" + profile.replace(
            " xsi:type=\"ProfileId\"", "") + "</ArrayOfProfileId></profileIds>");

      // the IO filter rule (the kill switch lets it through), then the events
      assertTrue(Containers.await(20, () -> {
         // Read anew on each poll, so lines written after an earlier try are seen.
         String record = Files.readString(Containers.dir.resolve("vc-record.xml"));
         // A line counts only if it carries the new profile id and matches the pattern. One
         // updateIoFilterPolicy line naming vib-cache-1 plus the four event lines makes exactly 5,
         // so a missing or repeated line fails the wait.
         return record.lines().filter(l -> l.contains(id) && l.matches(".*(<updateIoFilterPolicy"
               + " .*vib-cache-1|<eventTypeId>com\\.vmware\\.pbm\\.profile\\."
               + "(associate|updateName|dissociate|delete)<).*")).count() == 5;
      }));
   }
}
