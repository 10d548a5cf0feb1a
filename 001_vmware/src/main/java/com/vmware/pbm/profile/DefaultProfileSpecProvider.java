/*
 * Supplies everything needed to build one default profile: its create and update specs, its id,
 * name, namespace and description, and its configuration and schema files. The two spec factories
 * can throw FileNotFoundException or PBMFault.
 */
package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provider interface that creates an implementation of PBM ProfileCreateSpec
 * based on a default configuration file.
 */
public interface DefaultProfileSpecProvider {
   
   
   CapabilityBasedProfileCreateSpec newCapabilityBasedProfileCreateSpec()
         throws FileNotFoundException, PBMFault;

   CapabilityBasedProfileUpdateSpec newCapabilityBasedProfileUpdateSpec()
         throws FileNotFoundException, PBMFault;

   ProfileId profileId();

   String profileName();

   String profileNameSpace();

   String profileDescription();
   
   File defaultConfigurationFile();

   String systemCreatedProfileTypeName();
   
   File defaultSchemaFile();   
}
