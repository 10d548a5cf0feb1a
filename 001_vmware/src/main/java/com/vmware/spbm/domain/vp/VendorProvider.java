package com.vmware.spbm.domain.vp;

import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.profile.impl.EntityAssociationOperation;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.InventoryService;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.vp.SchemaNamespaceInfo.NamespaceTypeEnum;
import com.vmware.sps.vp.StorageIdInfo;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class manages the vendor VASA provider and defines the APIs for Vendor Provider.
 * It also provides static method to get appropriate Vendor Provider
 *
 */
public abstract class VendorProvider {
   /**
    * Shared by all provider subclasses; keyed to VendorProvider, so their log lines carry this
    * class name.
    */
   protected static final Logger _logger = LoggerFactory.getLogger(VendorProvider.class);

   /**
    * Gets the vendor provider matching the namespace type of the given policy's owner
    * @param policyBlob
    * @return VendorProvider If profile is not of Vendor type return null,
    *         else get the appropriate vendor provider
    */

   public static VendorProvider getVendorProvider(PolicyBlob policyBlob) {
      // A policy whose owner is null throws NullPointerException here rather than returning null.
      NamespaceTypeEnum spsNamespaceType = policyBlob.getOwner().getNamespaceType();
      // Each branch returns a shared singleton, so callers get the same provider object for every
      // policy of that namespace type.
      if (NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE.equals(spsNamespaceType)) {
         return VAIO30Provider.instance;
      } else if (NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE.equals(spsNamespaceType)) {
         return VAIO15Provider.instance;
      } else if (NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE.equals(spsNamespaceType) ||
         NamespaceTypeEnum.PERSISTENCE.equals(spsNamespaceType)) {
         // PERSISTENCE_DATA_SERVICE and PERSISTENCE both map to the VASA 3.0 provider; this
         // overload never returns a VASA 2.0 provider, as it has no datastore version to check.
         return VASA30Provider.instance;
      }
      // Any other namespace type, including null, yields null, so callers must null-check.
      return null;
   }

   /**
    * Get the appropriate Vendor Provider for given capability Based Profile
    * @param policyBlob
    * @param datastoreInfo
    * @return VendorProvider
    */

   public static VendorProvider getVendorProvider(PolicyBlob policyBlob,
         StorageIdInfo datastoreInfo) {
      NamespaceTypeEnum spsNamespaceType = policyBlob.getOwner().getNamespaceType();

      // External VAIO data services are resolved before the datastore is examined, so they get a
      // provider even when datastoreInfo is null.
      if (NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE.equals(spsNamespaceType)) {
         return VAIO30Provider.instance;
      } else if (datastoreInfo == null) {
         // Without datastore details, nothing but an external VAIO owner can be resolved.
         return null;
      }
      String datastoreNamespace = datastoreInfo.getPersistenceNamespace();
      String datastoreVasaVersion = datastoreInfo.getVasaVersion();
      // This implies, policy has single owner which can resolve all the capabilities associated
      // with it
      if (policyBlob.getOwner().getOwnerIds().contains(datastoreNamespace)) {
         // VASA 1.5 and 2.0 datastores share the VASA 2.0 provider.
         if (InventoryService.VASA_VERSION_2_0.equals(datastoreVasaVersion) ||
               InventoryService.VASA_VERSION_1_5.equals(datastoreVasaVersion)) {
            return VASA20Provider.instance;
         } else if (InventoryService.VASA_VERSION_3_0.equals(datastoreVasaVersion)) {
            // Only the exact strings "1.5", "2.0" and "3.0" are recognised; "1.0", any other
            // version or a null version falls through to null.
            return VASA30Provider.instance;
         }
      }
      // Also reached when the datastore's persistence namespace is not among the policy owner's
      // ids, even if the version is known.
      return null;
   }

   /**
    * Send a getCompliance request for specific Service Instance
    * @param profileProcessor
    * @param policyBlob
    * @param entitySubjects
    * @return Set of ComplianceResults
    * @throws Exception
    */

   public abstract Set<ComplianceResult> getCompliance(ProfileProcessor profileProcessor,
         PolicyBlob policyBlob, Set<EntitySubject> entitySubjects) throws Exception;

   /**
    * Send a queryReplicationGroups request for specific Service Instance
    * @param profileProcessor
    * @param policyBlob
    * @param entitySubjects
    * @return Set of QueryReplicationGroupResults
    * @throws Exception
    */
   public abstract Set<QueryReplicationGroupResult>
         queryReplicationGroups(ProfileProcessor profileProcessor, PolicyBlob policyBlob,
               Set<EntitySubject> entitySubjects) throws Exception;

   /**
    * Send a Placement Compatibility request for specific Service Instance
    * @param profileProcessor
    * @param policyBlob
    * @param placementSubjects
    * @return List of CompatibilityResults
    * @throws Exception
    */
   public abstract List<CompatibilityResult>
         getCompatibilityResults(ProfileProcessor profileProcessor, PolicyBlob policyBlob,
               List<PlacementHubSubject> placementSubjects) throws Exception;

   /**
    * Send post Reconfigure notification for specific Service Instance
    * @param profileProcessor
    * @param replicationManagerMo
    * @param operations
    * @param userAuth
    * @throws Exception
    */
   public abstract void postPolicyReconfigureNotify(ProfileProcessor profileProcessor,
         ReplicationManager replicationManagerMo, Set<EntityAssociationOperation> operations,
         UserAuth userAuth) throws Exception;
}
