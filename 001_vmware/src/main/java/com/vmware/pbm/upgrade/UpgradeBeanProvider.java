package com.vmware.pbm.upgrade;

import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.persist.provider.ComplianceStore;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.storage.common.kv.PaginatedIterator;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.Collection;
import java.util.List;

/**
 * Provides the services that the version upgraders work with: a reader of the data to upgrade, a
 * writer of the upgraded data, and the stores and VC queries they use on the way.
 */
public interface UpgradeBeanProvider {

   /**
    * Reads the data of the previous version.
    */
   interface SourceReader {

      /**
       * @return an iterator over the pages of all rollup compliance results
       */
      PaginatedIterator<RollupComplianceResult> getAllRollupComplianceResultIterator();

      /**
       * @return every FCD to profile association
       */
      List<VersionedObject<FcdProfileAssociation>> getAllFcdProfileAssociations();

      /**
       * @param entityKeys keys of the entities
       * @return the associations found for the given entity keys
       */
      Collection<EntityAssociationData> getEntityAssociationData(Collection<String> entityKeys);
   }

   /**
    * Writes the upgraded data and removes the data that was upgraded.
    */
   interface DestinationWriter {

      /**
       * Deletes the rollup compliance results of the given entity keys.
       */
      void deleteRollupComplianceResults(Collection<String> entityKeys);

      /**
       * Deletes the FCD to profile associations of the given FCD IDs.
       */
      void deleteFcdProfileAssociations(Collection<String> fcdIds);

      /**
       * Inserts the given entity associations.
       */
      void insertEntityAssociationData(Collection<EntityAssociationData> associations);

      /**
       * Deletes the entity associations of the given entity keys.
       */
      void deleteEntityAssociationData(Collection<String> entityKeys);
   }

   /**
    * VersionUpgrader65 fetches the reader and writer once, in its constructor, so both must be
    * ready before an upgrader is built.
    */
   SourceReader getSourceReader();

   /**
    * Writes go through this writer, while reads go through the source reader.
    */
   DestinationWriter getDestinationWriter();

   /**
    * The compliance store, the FCD manager and the VC query serve lookups an upgrader needs
    * besides the source data.
    */
   ComplianceStore getComplianceStore();

   FcdManager getFcdManager();

   VcQuery getVcQuery();
}
