/*
 * Supplies the upgrade's source data by handing each read to an IsQueryResultParser whose paths
 * come from the import directory. The parser is injected by setter and pointed at the directory by
 * initialize, and then it serves each getter. Any exception the parser raises is logged and
 * rethrown wrapped in SourceDataException, so callers handle one checked type.
 */
package com.vmware.sps.upgrade.source;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.UpgradeParameters;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.sps.upgrade.parse.IsQueryResultParser;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpsSourceIsDataReader implements SpsSourceDataReader {

   private static final Logger log = LoggerFactory.getLogger(SpsSourceIsDataReader.class);

   /**
    * Injected through the setter and must be set before initialize or any getter runs, since every
    * method dereferences it.
    */
   private IsQueryResultParser isQueryResultParser;

   public void setIsQueryResultParser(IsQueryResultParser isQueryResultParser) {
      this.isQueryResultParser = isQueryResultParser;
   }

   @Override
   public void initialize(UpgradeParameters params) {
      // Only the import directory from params is used, and the parser resolves its file paths from
      // it.
      isQueryResultParser.initializePaths(params.getImportDir());
   }
   
   @Override
   public Map<String, VasaProviderInfo> getAllVasaProviders() throws SourceDataException {
      try {
         return isQueryResultParser.getAllVasaProviders();
      } catch (Exception e) {
         log.error("Failed to retrieve VASA provider data!", e);
         throw new SourceDataException(e);
      }
   }

   @Override
   public List<CapabilityBasedProfile> getAllProfiles() throws SourceDataException {
      try {
         return isQueryResultParser.getAllProfiles();
      } catch (Exception e) {
         log.error("Failed to retrieve storage profile data!", e);
         throw new SourceDataException(e);
      }
   }

   @Override
   public List<EntityAssociationData> getAssociations(ProfileId profileId)
      throws SourceDataException {
      try {
         return isQueryResultParser.getAssociations(profileId);
      } catch (Exception e) {
         // The profile id fills the placeholder and the exception comes last, so SLF4J also logs
         // the stack trace.
         log.error("Failed to retrieve profile association data for {}!", profileId, e);
         throw new SourceDataException(e);
      }
   }

   @Override
   public List<RollupComplianceResult> getAllRollupComplianceResults() throws SourceDataException {
      try {
         return isQueryResultParser.getAllRollupComplianceResults();
      } catch (Exception e) {
         log.error("Failed to retrieve rollup compliance data!", e);
         throw new SourceDataException(e);
      }
   }

   @Override
   public List<String> getAllDatastoreIdsForComputeCompliance() throws SourceDataException {
      try {
         // The parser method name differs from the interface method, and its list is returned as
         // is.
         return isQueryResultParser.getAllDatastoreQsIdsForComputeCompliance();
      } catch (Exception e) {
         log.error("Failed to retrieve datastore compute compliance data!", e);
         throw new SourceDataException(e);
      }
   }

}
