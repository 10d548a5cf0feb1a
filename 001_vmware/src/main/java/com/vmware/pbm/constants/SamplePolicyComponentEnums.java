/*
 * Defines sample storage policy components for low, normal and high IO shares and for encryption,
 * each loaded from its own classpath XML resource and exposed through DefaultProfileSpecProvider.
 * Every constant has no schema file and no system-created type name. Unlike DefaultProfileEnums,
 * there is no lookup by id. Create and update specs both read the component's capability
 * constraints through defaultCapabilityConstraints.
 */
package com.vmware.pbm.constants;

import com.vmware.pbm.profile.DefaultProfileSpecProvider;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.fault.PBMFault;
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SamplePolicyComponentEnums
implements DefaultProfileSpecProvider {
   /**
    * The three SIOC components share the spm namespace and differ only in id, name, description
    * and resource file.
    */
   SIOCLPC(
      "af341128-c89c-11e5-9956-625662870761",
      "Low IO shares allocation",
      "spm",
      "Storage policy component for Low SIOC controls",
      new File("siocLowPolicyComponent.xml"),
      null, null),
   SIOCMPC(
      "e4077d94-c627-11e5-9912-ba0be0483c18",
      "Normal IO shares allocation",
      "spm",
      "Storage policy component for Medium SIOC controls",
      new File("siocMediumPolicyComponent.xml"),
      null, null),
   SIOCHPC(
      "cb2bfe0e-c89c-11e5-9956-625662870761",
      "High IO shares allocation",
      "spm",
      "Storage policy component for High SIOC controls",
      new File("siocHighPolicyComponent.xml"),
      null, null),
   VMCRYPTPC(
      "ad5a249d-cbc2-43af-9366-694d7664fa52",
      "Default encryption properties",
      "vmwarevmcrypt",
      "Storage policy component for VM and virtual disk encryption",
      new File("vmcryptPolicyComponent.xml"),
      null, null);

   protected final static Logger log =
         LoggerFactory.getLogger(SamplePolicyComponentEnums.class);
   private final ProfileId profileId;
   private final String nameOfProfile;
   private final String nameSpace;
   private final String description;
   private final File defaultConfigurationFile;
   private final File defaultSchemaFile;
   private final String systemCreatedProfileTypeName;

   /**
    * Matches the constant name, such as sioclpc for SIOCLPC, ignoring case.
    */
   public boolean equalsIgnoreCase(String otherName) {
      return name().equalsIgnoreCase(otherName);
   }

   SamplePolicyComponentEnums(
         String uuid,
         String nameOfProfile,
         String nameSpace,
         String description,
         File configFile,
         File defaultSchemaFile, String systemCreatedProfileTypeName) {
      // Parsing and re-printing the id stores it in lower-case canonical form, and a malformed id
      // fails when the enum loads.
      this.profileId = new ProfileId(UUID.fromString(uuid).toString());
      this.nameOfProfile = nameOfProfile;
      this.nameSpace = nameSpace;
      this.description = description;
      this.defaultConfigurationFile = configFile;
      this.defaultSchemaFile = defaultSchemaFile;
      this.systemCreatedProfileTypeName = systemCreatedProfileTypeName;
   }

   /**
    * Every constant has a configuration file, so this always looks up the resource on the
    * classpath by the file's last name only.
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
                  "{} is absent!, so no storage policy component set!!",
                  defaultConfigurationFile, e);
            // Being an IOException, this is caught just below and reaches the caller wrapped in a
            // PBMFault.
            throw e;
         }
         return (CapabilityConstraints) QsUtils.getVmodlObjectFromStream(
               inputStream,
               QsUtils.getVmodlField(new SubProfileCapabilityConstraints()));
      } catch (IllegalStateException | IOException e) {
         // Any read or parse failure becomes a PBMFault naming the component, with the original
         // exception as its cause.
         PBMFault fault = new PBMFault();
         fault.setMessage(String.format("%s not found", nameOfProfile));
         fault.setFaultCause(e);
         log.error("Exception reading sample policy component config", e);
         throw fault;
      }
   }

   @Override
   public CapabilityBasedProfileCreateSpec newCapabilityBasedProfileCreateSpec()
         throws FileNotFoundException, PBMFault {
      // Constraints are loaded afresh on each call, and the spec is for storage resources with no
      // constraint type.
      return new CapabilityBasedProfileCreateSpec(
            nameOfProfile, description,
            null, /* constraintType */
            new ResourceType(ResourceTypeEnum.STORAGE.toString()),
            defaultCapabilityConstraints());
   }

   @Override
   public CapabilityBasedProfileUpdateSpec newCapabilityBasedProfileUpdateSpec()
         throws FileNotFoundException, PBMFault {
      // Update specs carry the name, description and constraints, re-reading the resource each
      // time.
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
