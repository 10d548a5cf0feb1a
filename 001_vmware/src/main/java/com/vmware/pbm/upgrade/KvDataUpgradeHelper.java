/*
 * Copies legacy profile, association, rollup compliance and datastore compute compliance records
 * into the KV store through PersistenceManager. Each record is inserted only when no stored object
 * exists for its key, so a rerun with the same input skips records that are already present.
 * Before insertion, profiles get their system-label capability namespaces rewritten, and rollups
 * with a profile mismatch are marked outOfDate. Two further passes work on data already in KV: one
 * rewrites IO filter capability ids in requirement policies, and the other pages through all
 * stored rollups to mark mismatches. Both passes collect the changed objects and write them with a
 * single update call.
 */
package com.vmware.pbm.upgrade;

import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.sms.qs.QueryMapperUtil;
import com.vmware.vim.storage.common.kv.PaginatedResult;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SpbmUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KvDataUpgradeHelper {
   private static final Logger log = LoggerFactory.getLogger(KvDataUpgradeHelper.class);
   /**
    * Set through setPersistenceManager, which must be called before any upgrade method because
    * every public method dereferences it.
    */
   private PersistenceManager persistenceManager;

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      this.persistenceManager = persistenceManager;
   }

   /**
    * Upgrades capability based profiles data to KV.
    */
   public void upgradeProfiles(List<CapabilityBasedProfile> profiles) throws Exception {
      for (CapabilityBasedProfile profile : profiles) {
         // The lookup is by profile id. When an entry already exists, the incoming profile is
         // skipped and its namespace is not rewritten either.
         VersionedObject<CapabilityBasedProfile> cbp =
            persistenceManager.getCapabilityBasedProfile(profile.getProfileId());
         if(cbp == null) {
            // The namespace is rewritten in place on the caller's profile object before insertion,
            // so the stored profile and the caller's profile both carry the new namespace.
            upgradeLegacyNamespace(profile);
            persistenceManager.insert(profile);
            log.debug("profile added to KV: {}", profile);
         }
      }
   }

   /**
    * Upgrades entity association data to KV.
    */
   public void upgradeAssociations(List<EntityAssociationData> entityAssociationDataList)
         throws Exception {
      for (EntityAssociationData eaData : entityAssociationDataList) {
         // Keyed by the associated entity, so an entity that already has association data in KV
         // keeps its stored record.
         VersionedObject<EntityAssociationData> eaDataObject = persistenceManager
               .getAssociationData(eaData.getEntity());
         if (eaDataObject == null) {
            persistenceManager.insert(eaData);
         }
      }
   }

   /**
    * Upgrades compliance rollup data to KV.
    */
   public void upgradeRollupComplianceResults(List<RollupComplianceResult> rollupList)
         throws Exception {
      for (RollupComplianceResult rollup : rollupList) {
         VersionedObject<RollupComplianceResult> rollupObject =
            persistenceManager.getRollupComplianceResult(rollup.getEntity());
         if (rollupObject == null) {
            // Mismatch marking applies only to rollups about to be inserted. Its boolean result is
            // not needed here, because the rollup is inserted either way.
            upgradeOutOfDateCompliance(rollup);
            persistenceManager.insert(rollup);
         }
      }
   }

   /**
    * Upgrades DatastoreComputeComplianceData to KV.
    */
   public void upgradeDatastoreComputeComplianceData(List<String> datastoreQsIdList)
         throws Exception {
      List<String> datastoreIdList = null;
      // With the RISE feature enabled, KV keys are managed object ids, so each QS id is converted
      // first. Otherwise the QS ids themselves are used as keys.
      if (Features.isEnabled("RISE")) {
         datastoreIdList = new ArrayList<String>(datastoreQsIdList.size());
         for (String datastoreQsId : datastoreQsIdList) {
            // Convert datastore QsId format to ManagedObjectId format.
            final String datastoreId = QueryMapperUtil.getMoRefFromQsId(datastoreQsId).getValue();
            log.debug("[upgradeDatastoreComputeComplianceData] DatastoreId format converted " +
                  "from {} to {}",
                  datastoreQsId, datastoreId);
            datastoreIdList.add(datastoreId);
         }
      } else {
         datastoreIdList = datastoreQsIdList;
      }
      for (String datastoreId : datastoreIdList) {
         VersionedObject<DatastoreComputeComplianceData> dccDataObject =
               persistenceManager.getDatastoreComputeCompliance(datastoreId);
         if (dccDataObject == null) {
            // The new record is built from the datastore id alone, so no other legacy data is
            // carried over.
            persistenceManager.insert(new DatastoreComputeComplianceData(datastoreId));
         }
      }
   }

   /**
    * Rewrites, in place, the namespace of each capability whose first constraint has a first
    * property with id "SystemLabel" (matched case-insensitively), using the schema namespace
    * SpbmUtil returns for the legacy one. Only that first constraint and its first property are
    * checked. Null sub-profiles, capabilities, constraints and properties are skipped. The
    * constraints object is expected to be SubProfileCapabilityConstraints.
    */
   private void upgradeLegacyNamespace(CapabilityBasedProfile profile) {
      if( profile != null && profile.getConstraints() != null) {
         SubProfileCapabilityConstraints.SubProfile[] subProfiles =
               ((SubProfileCapabilityConstraints) profile.getConstraints()).getSubProfiles();
         for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
            if(subProfile != null) {
               CapabilityInstance[] capabilities = subProfile.getCapability();
               for (CapabilityInstance capability : capabilities) {
                  if(capability != null) {
                     ConstraintInstance[] constraints = capability.getConstraint();
                     if(constraints != null && constraints.length != 0 &&
                           constraints[0] != null) {
                        PropertyInstance[] properties = constraints[0].getPropertyInstance();
                        if(properties != null && properties.length != 0 &&
                              properties[0] != null) {
                           if("SystemLabel".equalsIgnoreCase(properties[0].getId())) {
                              String namespace = capability.getId().getNamespace();
                              String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace);
                              capability.getId().setNamespace(schemaNamespace);
                              log.debug(
                                    "Old Namespace: {} modified to: {} for sub profile with system labels.",
                                    namespace, schemaNamespace);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Chooses by the number of '@' characters. With one, the id is returned unchanged. With two,
    * the id is rebuilt as the PBMUtils filter name and filter type joined by '@'. With any other
    * count, including zero, it returns null, which the caller treats as an invalid format.
    */
   private String removeVibId(final String ioFilterCapId) {
      // Just return if there is only one '@' in capId
      // Eg PdlName@VendorName
      final int count = StringUtils.countMatches(ioFilterCapId, "@");
      if(count == 1) {
         return ioFilterCapId;
      } else if(count == 2){
         // Remove vibId from IOFilter capability Namespace
         // Eg PdlName@VibId@VendorName to PdlName@VendorName
         final String filterName = PBMUtils.getIOFilterName(ioFilterCapId);
         final String filterType = PBMUtils.getIOFilterType(ioFilterCapId);

         return filterName + "@" + filterType;
      }

      return null;
   }

   /**
    * Scans every stored profile and rewrites the IO filter capability ids in requirement-category
    * profiles. Each profile is mutated through its VersionedObject value, so the same
    * VersionedObject is collected and passed to the single bulk update.
    */
   public void upgradeIoFilterPolicies() {
      final List<VersionedObject<CapabilityBasedProfile>> cbpVoList =
            persistenceManager.getAllCapabilityBasedProfiles();

      final List<VersionedObject<? extends Serializable>> updatedProfiles = new ArrayList<>();

      for (final VersionedObject<CapabilityBasedProfile> cbpVo : cbpVoList) {
         CapabilityBasedProfile cbp = cbpVo.getValue();

         // Not an IO filtering policy
         if(!CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString().equals(cbp.getProfileCategory())) {
            continue;
         }

         // Set once any capability in this profile is rewritten. A profile whose IO filter ids are
         // all invalid is left out of the update.
         boolean updated = false;
         // Other constraint types are not examined, so such profiles are never marked updated.
         if(cbp.getConstraints() instanceof SubProfileCapabilityConstraints) {
            final SubProfileCapabilityConstraints spCapConstraints =
                  (SubProfileCapabilityConstraints) cbp.getConstraints();
            for(final SubProfileCapabilityConstraints.SubProfile sp: spCapConstraints.getSubProfiles()) {
               for(final CapabilityInstance ci: sp.getCapability()) {
                  final String namespace = ci.getId().getNamespace();
                  if (PBMUtils.isIOFilterNamespace(namespace)) {
                     final String newCapId = removeVibId(ci.getId().getId());
                     log.debug("Updating IO filter capability {} to {} in profile {}",
                           ci.getId().getId(), newCapId, cbp.getProfileId().getUniqueId());
                     // A null id means the original had neither one nor two '@'. The capability is
                     // left unchanged and only a warning is logged.
                     if(newCapId == null){
                        log.warn("Invalid format for IO filter capability found in profile: {}",
                              cbp.getProfileId().getUniqueId());
                     } else {
                        ci.getId().setId(newCapId);
                        // The namespace is replaced only when a filter name can be derived from
                        // the new id. Otherwise the old namespace stays even though the id has
                        // already changed.
                        final String filterName = PBMUtils.getIOFilterNameCapabilityWithoutVibId(newCapId);
                        if(filterName != null) {
                           ci.getId().setNamespace(filterName);
                        }
                        updated = true;
                     }
                  }
               }
            }
         }

         if(updated) {
            updatedProfiles.add(cbpVo);
         }
      }

      // Avoids a store write when no profile changed.
      if(updatedProfiles.size() > 0) {
         log.info("Upgrading policies having IO filters. Total count: {}", updatedProfiles.size());
         persistenceManager.update(updatedProfiles);
      }
   }

   /**
    * Checks if the compliance result is out of date or not
    * and updates the compliance result by setting the compliance status to outOfDate.
    * @param rollup
    * @return true if the compliance result is out of date.
    */
   private boolean upgradeOutOfDateCompliance(RollupComplianceResult rollup) {

      // Only a rollup-level profile mismatch triggers changes. It sets the overall status, and
      // then the status of each individual result flagged as mismatched, to outOfDate. Mismatched
      // results under a rollup without a profile mismatch stay as they are.
      if (rollup.isProfileMismatch()) {
         log.debug("Upgrading out of date compliance for {}", rollup.getEntity());
         rollup.setOverallComplianceStatus(
               ComplianceResult.ComplianceStatus.outOfDate.toString());

         for (ComplianceResult compRes : rollup.getResult()) {
            if (compRes.isMismatch()) {
               compRes.setComplianceStatus(ComplianceResult.ComplianceStatus.outOfDate.toString());
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Pages through all stored rollups, starting at threshold generation 0 and passing each page's
    * next threshold into the following request until a page reports the end. Changed rollups
    * accumulate across pages and are written in one update, so nothing is persisted if a later
    * page fails. The update is issued even when the list is empty.
    */
   public void upgradeOutOfDateCompliance() {
      long thIdGeneration = 0;
      boolean end = false;
      final List<VersionedObject<? extends Serializable>> rollupToBeUpdated = new ArrayList<>();
      do {
         final PaginatedResult<RollupComplianceResult> pr =
               persistenceManager.getAllRollupComplianceResult(thIdGeneration);
         final List<VersionedObject<RollupComplianceResult>> rollupVoList = pr.getResult();
         thIdGeneration = pr.getNextThresholdGeneration();
         end = pr.isEnd();
         for (VersionedObject<RollupComplianceResult> rollupVo : rollupVoList) {
            RollupComplianceResult rollup = rollupVo.getValue();
            if (upgradeOutOfDateCompliance(rollup)) {
               rollupToBeUpdated.add(rollupVo);
            }
         }
      } while (!end);
      log.info("Upgrading out of date compliance for {} entities", rollupToBeUpdated.size());
      persistenceManager.update(rollupToBeUpdated);
   }
}
