/*
 * Defines the built-in default storage profiles as enum constants. Each carries a normalized
 * profile id, name, namespace, description, optional configuration and schema resources and a
 * system-created type name, and NONE is returned for any id that is not one of the defaults. A
 * static map from each constant's UUID to the constant backs getEnum and isDefaultProfile. The
 * spec builders get capability constraints from defaultCapabilityConstraints, which VSAN and PMEM
 * load from a classpath XML resource, VVOL replaces with empty constraints and NONE refuses.
 */
package com.vmware.pbm.constants;

import com.google.common.collect.ImmutableMap;
import com.vmware.pbm.profile.DefaultProfileSpecProvider;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds the pre defined constants for the default system generated
 * VSAN, VVOL and PMEM profiles.
 */
public enum DefaultProfileEnums
implements DefaultProfileSpecProvider {
   // Empty profile enum, used for non-default profile enums
   NONE(
      "00000000-0000-0000-0000-000000000000",
      "", "",
      "Dummy Profile",
      null, null, "") {
      // unused methods
      @Override
      protected CapabilityConstraints defaultCapabilityConstraints() {
         // NONE has no configuration file, so building a create or update spec from it always
         // fails here.
         throw new UnsupportedOperationException();
      }
   },
   VSAN(
      "aa6d5a82-1c88-45da-85d3-3d74b91a5bad",
      "Virtual SAN Default Storage Policy",
      "VSAN",
      "Storage policy used as default for Virtual SAN datastores",
      new File("vSanDefaultProfile.xml"),
      null, CapabilityBasedProfile.SystemCreatedProfileType.VsanDefaultProfile.toString()),
   VVOL(
      "f4e5bade-15a2-4805-bf8e-52318c4ce443",
      "VVol No Requirements Policy",
      new String(), // Plain namespace
      "Allow the datastore to determine the best placement strategy for " +
      "storage objects",
      null,
      null, CapabilityBasedProfile.SystemCreatedProfileType.VVolDefaultProfile.toString()) {
      // VVOL has no configuration file, so it skips resource loading and returns empty
      // constraints.
      @Override
      protected CapabilityConstraints defaultCapabilityConstraints()
            throws FileNotFoundException, PBMFault {
         return new CapabilityConstraints(); // default to empty constraints
      }
   },
   PMEM(
      "c268da1b-b343-49f7-a468-b1deeb7078e0",
      "Host-local PMEM Default Storage Policy",
      "PMem",
      "Storage policy used as default for Host-local PMEM datastores",
      new File("pMemDefaultProfile.xml"),
      new File("PMemCapabilitySchema.xml"), CapabilityBasedProfile.SystemCreatedProfileType.PmemDefaultProfile.toString());

   protected final static Logger log = LoggerFactory.getLogger(DefaultProfileEnums.class);
   /**
    * Declared after the constants and before the map, so NONE already exists when its id is
    * parsed. uuidFromString falls back to this value, which makes bad input resolve to NONE.
    */
   private static final UUID noneUuid = UUID.fromString(NONE.profileId().uniqueId);
   private static final Map<UUID, DefaultProfileEnums> defaultProfileIdToEnumMap;
   static {
      // Every constant, NONE included, is keyed by its parsed UUID. ImmutableMap.Builder.build
      // throws on a repeated key, so two constants sharing an id would fail class initialization.
      ImmutableMap.Builder<UUID, DefaultProfileEnums> builder = ImmutableMap.builder();
      for (DefaultProfileEnums defaultProfileEnum : values()) {
         builder.put(UUID.fromString(defaultProfileEnum.profileId().uniqueId),
                     defaultProfileEnum);
      }
      defaultProfileIdToEnumMap = builder.build();
   }

   /**
    * Matching is on parsed UUIDs, so upper- and lower-case forms of the VSAN id both return VSAN,
    * while null or text such as not-a-uuid returns NONE.
    */
   public static DefaultProfileEnums getEnum(String profileId) {
      UUID profileUUID = uuidFromString(profileId);
      return defaultProfileIdToEnumMap.containsKey(profileUUID)
            ? defaultProfileIdToEnumMap.get(profileUUID)
            : NONE;
   }

   public static boolean isDefaultProfile(String profileId) {
      return getEnum(profileId) != NONE;
   }

   /**
    * Catches NullPointerException as well, so a null id maps to NONE instead of failing.
    */
   private static UUID uuidFromString(String uuidString) {
      try {
         return UUID.fromString(uuidString);
      } catch (IllegalArgumentException | NullPointerException e) {
         return noneUuid;
      }
   }

   private final ProfileId profileId;
   private final String nameOfProfile;
   private final String nameSpace;
   private final String description;
   private final File defaultConfigurationFile;
   private final File defaultSchemaFile;
   private final String systemCreatedProfileTypeName;

   /**
    * Compares against the constant name, such as VSAN or PMEM, not the profile's display name.
    */
   public boolean equalsIgnoreCase(String otherName) {
      return name().equalsIgnoreCase(otherName);
   }

   DefaultProfileEnums(
         String uuid,
         String nameOfProfile,
         String nameSpace,
         String description,
         File configFile,
         File defaultSchemaFile, String systemCreatedProfileTypeName) {
      // Round-tripping through UUID stores the id in lower-case canonical form and makes a
      // malformed id fail when the enum loads.
      this.profileId = new ProfileId(UUID.fromString(uuid).toString());
      this.nameOfProfile = nameOfProfile;
      this.nameSpace = nameSpace;
      this.description = description;
      this.defaultConfigurationFile = configFile;
      this.defaultSchemaFile = defaultSchemaFile;
      this.systemCreatedProfileTypeName = systemCreatedProfileTypeName;
   }

   /**
    * Only VSAN and PMEM reach this default body. The resource is looked up on the classpath by the
    * file's last name only, so any directory in the File is ignored.
    */
   protected CapabilityConstraints defaultCapabilityConstraints() throws FileNotFoundException, PBMFault {
      log.debug("Default configuration file name {}",
                defaultConfigurationFile);
      try (InputStream inputStream = getClass().getClassLoader()
            .getResourceAsStream(defaultConfigurationFile.getName());) {

         if (inputStream == null) {
            FileNotFoundException e =
                  new FileNotFoundException(
                        String.format(
                              "%s is not found!",
                              defaultConfigurationFile.getName()));
            log.error(
                  "{} is absent!, so no default profile set!!",
                  defaultConfigurationFile, e);
            // FileNotFoundException is an IOException, so the catch below also takes this one. The
            // caller receives a PBMFault whose cause is this exception, and the error is logged
            // twice.
            throw e;
         }
         return (CapabilityConstraints) QsUtils.getVmodlObjectFromStream(
               inputStream,
               QsUtils.getVmodlField(new SubProfileCapabilityConstraints()));
      } catch (IllegalStateException | IOException e) {
         // Read and parse failures are all wrapped into one PBMFault naming the profile, with the
         // original exception as its cause.
         PBMFault fault = new PBMFault();
         fault.setMessage(String.format("%s not found", nameOfProfile));
         fault.setFaultCause(e);
         log.error("Exception reading default profile configuration", e);
         throw fault;
      }
   }

   @Override
   public CapabilityBasedProfileCreateSpec newCapabilityBasedProfileCreateSpec()
         throws FileNotFoundException, PBMFault {
      // Constraints are read again on every call. The resource type is always storage, and no
      // constraint type is set.
      return new CapabilityBasedProfileCreateSpec(
            nameOfProfile, description,
            null, /* constraintType */
            new ResourceType(ResourceTypeEnum.STORAGE.toString()),
            defaultCapabilityConstraints());
   }

   @Override
   public CapabilityBasedProfileUpdateSpec newCapabilityBasedProfileUpdateSpec()
         throws FileNotFoundException, PBMFault {
      return new CapabilityBasedProfileUpdateSpec(
            nameOfProfile, description, defaultCapabilityConstraints());
   }

   @Override
   public ProfileId profileId() {
      return profileId;
   }

   @Override
   public String profileName() {
      return nameOfProfile;
   }

   @Override
   public String profileNameSpace() {
      return nameSpace;
   }

   @Override
   public String profileDescription() {
      return description;
   }

   @Override
   public File defaultConfigurationFile() {
      return defaultConfigurationFile;
   }

   @Override
   public File defaultSchemaFile() {
      return defaultSchemaFile;
   }

   @Override
   public String systemCreatedProfileTypeName() {
      return systemCreatedProfileTypeName;
   }

}
