/*
 * Reads exported storage policy data back from disk for an upgrade. initializePaths builds every
 * directory path from one import root, and each getter then opens one fixed XML file under it,
 * turns the content into objects and logs them. The path fields are set only by initializePaths,
 * so it has to run first; before that the fields are null and each built path starts with the text
 * "null". Profiles, associations, rollup compliance and datastore ids are decoded through QsUtils,
 * while VASA provider data goes through the injected UpgradeDeserializer. A missing file yields
 * null rather than an empty collection, and a read or parse failure is logged and rethrown
 * unchanged.
 */
package com.vmware.sps.upgrade.parse;

import com.google.common.collect.Iterables;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsQueryResultParser {
   private static final Logger log = LoggerFactory.getLogger(IsQueryResultParser.class);
   private UpgradeDeserializer upgradeDeserializer;
   private String pbmImportDir;
   private String associationDir;
   private String profileDir;
   private String complianceDir;
   private String dccDir;
   private String vasaImportDir;
   private static final String PROFILE_PREFIX = "profileId_";
   private static final String ASSOCIATION_FILE = "all_associations.xml";
   private static final String PROFILE_FILE = "all_profiles.xml";
   private static final String ROLLUP_COMPLIANCE_FILE = "all_rollup_compliance_results.xml";
   private static final String DCC_FILE = "all_DatastoreComputeComplianceData.xml";
   private static final String VASAPROVIDERS_FILE = "all_VendorProviderInfo.xml";
   /**
    * Caps the items per log line, so 1,200 profiles are logged as three batches of 500, 500 and
    * 200.
    */
   private static final int BATCH_LOG_SIZE = 500;

   public IsQueryResultParser(UpgradeDeserializer upgradeDeserializer) {
      this.upgradeDeserializer = upgradeDeserializer;
   }

   /**
    * Iterables.partition yields consecutive sublists of BATCH_LOG_SIZE, with only the last one
    * possibly shorter, and the counter numbers them from 1; an empty collection produces no log
    * line at all.
    */
   private void logUpgradeData(Collection<?> upgradeData, String dataType) {
      int count = 0;
      for (Collection<?> batch : Iterables.partition(upgradeData, BATCH_LOG_SIZE)) {
         log.info("{} data (Batch {}) : {}", dataType, ++count, batch);
      }
   }

   /**
    * With importDir "/data", profiles are read from /data/is/SPBM/PBM/profiles/all_profiles.xml
    * and VASA providers from /data/is/SPBM/VASA/all_VendorProviderInfo.xml; every PBM subdirectory
    * hangs off pbmImportDir, while VASA sits beside PBM.
    */
   public void initializePaths(String importDir) {
      String isSpsExportDir = importDir + "/" + "is" + "/" + "SPBM";
      pbmImportDir = isSpsExportDir + "/PBM";
      associationDir = pbmImportDir + "/associations";
      profileDir = pbmImportDir + "/profiles";
      complianceDir = pbmImportDir + "/RollupComplianceResult";
      dccDir = pbmImportDir + "/DatastoreComputeComplianceData";
      vasaImportDir = isSpsExportDir + "/VASA";
   }

   /**
    * Returns the providers keyed by the moId that UpgradeDeserializer extracted for each one; the
    * result is null both when the file is absent and when the deserializer finds an empty result
    * set.
    */
   public Map<String, VasaProviderInfo> getAllVasaProviders() throws Exception {
      File file = new File(vasaImportDir + "/" + VASAPROVIDERS_FILE);
      Map<String, VasaProviderInfo> vasaProviders;
      if (!file.exists()) {
         log.info("[getVasaProviders] No VASA provider data available!");
         return null;
      } else {
         try (InputStream is = new FileInputStream(file)) {
            vasaProviders = upgradeDeserializer.deserializeVasaProviderInfo(is);
         } catch (Exception e) {
            log.error("[getAllVasaProviders] VASA provider data read operation from disk failed!", e);
            throw e;
         }
      }
      // The deserializer returns null for a result set without children, so the map is checked
      // before its values are logged.
      if (vasaProviders != null) {
         logUpgradeData(vasaProviders.values(), "VasaProviderInfo");
      } else {
         log.debug("No vasa providers found.");
      }
      return vasaProviders;
   }

   /**
    * Each profile is decoded as the VMODL type of a fresh CapabilityBasedProfile, which only tells
    * QsUtils what to build from the stream.
    */
   public List<CapabilityBasedProfile> getAllProfiles() throws Exception {
      File file = new File(profileDir + "/" + PROFILE_FILE);
      List<CapabilityBasedProfile> profiles;
      if (!file.exists()) {
         log.info("[getAllProfiles] No storage profile data available!");
         return null;
      } else {
         try (InputStream is = new FileInputStream(file)) {
            profiles = QsUtils.getPropertiesFromStream(is, QsUtils.getVmodlField(new CapabilityBasedProfile()));
         } catch (Exception e) {
            log.error("[getAllProfiles] Storage profile data read operation from disk failed!", e);
            throw e;
         }
      }
      logUpgradeData(profiles, "CapabilityBasedProfile");
      return profiles;
   }

   /**
    * Associations are stored per profile, so a profile with uniqueId "abc" is read from
    * associations/profileId_abc/all_associations.xml. Each referenced entity is wrapped in an
    * EntityAssociationData tied to this profileId, and the result is a new list, or null when that
    * profile has no file.
    */
   public List<EntityAssociationData> getAssociations(ProfileId profileId) throws Exception {
      List<EntityAssociationData> eaDataList = new ArrayList<EntityAssociationData>();
      File file = new File(
            associationDir + "/" + PROFILE_PREFIX + profileId.uniqueId + "/" + ASSOCIATION_FILE);
      List<ServerObjectRef> entities;
      if (!file.exists()) {
         log.info("[getAssociations] No profile association data available for profile {}!", profileId);
         return null;
      } else {
         try (InputStream is = new FileInputStream(file)) {
            entities = QsUtils.getPropertiesFromStream(is, QsUtils.getVmodlField(new ServerObjectRef()));
         } catch (Exception e) {
            log.error("[getAssociations] Profile association data read operation from disk failed for profile : {}!",
                  profileId, e);
            throw e;
         }
      }

      // Entities are logged one per line here rather than in batches, so that each line names its
      // profile.
      for (ServerObjectRef entity : entities) {
         log.info("[getAssociations] Profile : {}, entity : {}", profileId, entity);
         EntityAssociationData eaData = new EntityAssociationData(entity, profileId, false);
         eaDataList.add(eaData);
      }
      return eaDataList;
   }

   /**
    * Reads every rollup compliance result from one file, decoded as the VMODL type of
    * RollupComplianceResult and logged in batches.
    */
   public List<RollupComplianceResult> getAllRollupComplianceResults() throws Exception {
      File file = new File(complianceDir + "/" + ROLLUP_COMPLIANCE_FILE);
      List<RollupComplianceResult> rollupComplianceList;
      if (!file.exists()) {
         log.info("[getAllRollupComplianceResults] No rollup compliance data available!");
         return null;
      } else {
         try (InputStream is = new FileInputStream(file)) {
            rollupComplianceList = QsUtils.getPropertiesFromStream(is,
                  QsUtils.getVmodlField(new RollupComplianceResult()));
         } catch (Exception e) {
            log.error("[getAllRollupComplianceResults] Rollup compliance data read operation from disk failed!", e);
            throw e;
         }
      }
      logUpgradeData(rollupComplianceList, "RollupComplianceResult");
      return rollupComplianceList;
   }

   /**
    * The datastore compute compliance file holds plain strings, so it is read with
    * getStringFromStream instead of being decoded into VMODL objects.
    */
   public List<String> getAllDatastoreQsIdsForComputeCompliance() throws Exception {
      File file = new File(dccDir + "/" + DCC_FILE);
      List<String> datastoreIdList;
      if (!file.exists()) {
         log.info("[getAllDatastoreQsIdsForComputeCompliance] No datastore compute compliance data available!");
         return null;
      } else {
         try (InputStream is = new FileInputStream(file)) {
            datastoreIdList = QsUtils.getStringFromStream(is);
         } catch (Exception e) {
            log.error(
                  "[getAllDatastoreQsIdsForComputeCompliance] Datastore compute compliance data read operation from disk failed!",
                  e);
            throw e;
         }
      }
      logUpgradeData(datastoreIdList, "DatastoreQsIdsForComputeCompliance");
      return datastoreIdList;
   }
}
