package com.vmware.pbm.persist.provider.impl;

import com.vmware.pbm.persist.provider.RollupComplianceResultProvider;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.kv.BasicKvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.qs.QsDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Key-value provider for RollupComplianceResult records, one per entity, as the document id is
 * keyed on the entity key.
 */
public class RollupComplianceResultProviderImpl extends BasicKvProvider
      implements RollupComplianceResultProvider {

   /**
    * Root label and document id prefix for rollup compliance documents.
    */
   private static final String ROLLUP_COMPLIANCE_RESULT_ROOT_NODE_NAME =
         "PBMRollupComplianceResult";
   /**
    * Gets the name prefixed to the kv table
    *
    * @param name
    */
   public RollupComplianceResultProviderImpl(String name) {
      super(name);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<ComplianceResult> getComplianceResultsByProfileId(String profileId) {
      // Every rollup is loaded on each call, so cost grows with the number of entities that have
      // compliance results.
      List<VersionedObject<RollupComplianceResult>> rollupComplianceResultObjects
         = getAll();

      List<ComplianceResult> resultList = new ArrayList<ComplianceResult>();

      for (VersionedObject<RollupComplianceResult> rollupComplianceResultObject
         : rollupComplianceResultObjects ) {
         RollupComplianceResult rollup = rollupComplianceResultObject.getValue();
         ComplianceResult[] complianceResults = rollup.getResult();

         // A rollup with a null result array adds nothing. Results with a null profile are skipped
         // as well.
         if (complianceResults != null) {
            for (ComplianceResult complianceResult : complianceResults) {

               ProfileId profile = complianceResult.getProfile();
               if (profile != null) {
                  // Exact match on the profile's unique id string. Results from different rollups
                  // that share a profile are all collected, in scan order.
                  if (profile.getUniqueId().equals(profileId)) {
                     // Found the Compliance results for the profile
                     resultList.add(complianceResult);
                  }
               }
            }
         }
      }
      return resultList;
   }

   /**
    * Get the QsDocument using the RollupCompliance object. The QsDocument will be created
    * using the RollupCompliance.
    */
   protected QsDocument getQsDocument(VersionedObject<? extends Serializable> object) {

      // The whole rollup is serialized. Its entity key forms the document id, so the entity must
      // be non-null.
      QsDocument qsDocument = new QsDocument();
      // Note: We know that the serializable object will always be passed from the
      // BasicKvProviderImpl. And we also know that it always will be a RollupCompliance.
      // Still we check for type to be sure of no mistake happens later.
      Serializable value = object.getValue();
      // Values that are not a RollupComplianceResult are rejected with IllegalArgumentException.
      if (value instanceof RollupComplianceResult) {
         RollupComplianceResult rollup = (RollupComplianceResult) value;
         qsDocument.setDocumentRootLabel(ROLLUP_COMPLIANCE_RESULT_ROOT_NODE_NAME);
         String serializedContentXml = QsUtils.serializeObject(rollup);
         qsDocument.setSerializedContentXml(serializedContentXml);

         String documentUniqueId = QsUtils.buildQueryServiceId(
               ROLLUP_COMPLIANCE_RESULT_ROOT_NODE_NAME, rollup.getEntity().getKey());
         qsDocument.setDocumentUniqueId(documentUniqueId);
      } else {
         throw new IllegalArgumentException("VersionedObject should have value of type "
               + "RollupComplianceResult");
      }
      return qsDocument;
   }

}
