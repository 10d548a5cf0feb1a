/*
 * Contract for reading storage profile data from the destination; each profile comes wrapped in a
 * VersionedObject, and read failures surface as DestinationDataException.
 */
package com.vmware.sps.upgrade.destination.read;

import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;

public interface SpsDestinationDataReader {

   /**
    * Retrieves capability based profiles and their metadata
    */
   public List<VersionedObject<CapabilityBasedProfile>> getAllCapabilityBasedProfiles() throws DestinationDataException;
}
