/*
 * Stores capability metadata that providers register and answers schema queries by scanning every
 * stored record. Registration wraps a provider's metadata with its provider UUID and schema ID and
 * inserts it. Unregistration looks up records by that same pair and removes them through the
 * shared delete helper, which removeAllCapabilityMetadata also uses. Each fetch method reads the
 * full record list on every call and filters it in memory by vendor, line of service, resource
 * type or data-service membership. The only state besides the persistence handle is the set of
 * data-service line-of-service names, which the constructor fixes.
 */
package com.vmware.pbm.capability.impl;

import com.vmware.pbm.capability.SchemaService;
import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KvSchemaService implements SchemaService {

   private static final Logger log = LoggerFactory.getLogger(KvSchemaService.class);

   // Handle to persistence manager
   private PersistenceManager persistenceManager;

   
   /** List of Line of services which is applicable for Data Service */
   private Set<String> lineOfDataService = new HashSet<>();

   /**
    * Builds lineOfDataService once, so it holds every LineOfServiceEnum constant except
    * PERSISTENCE, stored as its toString() text. fetchCapabilityMetadataPerCategory compares that
    * text with each schema's line-of-service string when isDataService is true.
    */
   public KvSchemaService(PersistenceManager persistenceManager) {
      this.persistenceManager = persistenceManager;

      /**
       * All the elements from the LineOfServiceEnum
       * minus PERSISTENCE
       * belong to Data Service line of services
       */
      for (LineOfServiceInfo.LineOfServiceEnum losEnum : LineOfServiceInfo.LineOfServiceEnum.values()) {
         if (!LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.equals(losEnum)) {
            lineOfDataService.add(losEnum.toString());
         }
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.pbm.capability.SchemaService#
    * registerCapabilityMetadata
    * (com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo,
    * com.vmware.vim.binding.pbm.capability.provider. CapabilityObjectMetadataInfo)
    */
   @Override
   public void registerCapabilityMetadata(CapabilityProviderInfo providerInfo,
                                          CapabilityObjectMetadataInfo capabilityMetadata) {
      log.info("Registering capability metadata for providerInfo {}", providerInfo);
      VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = new VpCapabilityObjectMetadataInfo();
      // unregisterCapabilityMetadata later finds these records by this provider UUID and the
      // schema ID set just below, so both must be set before the insert for the record to be found
      // again.
      vpCapObjMetadataInfo.setVpId(providerInfo.getProviderUuid());
      // Add schema ID
      vpCapObjMetadataInfo.setSchemaId(providerInfo.getSchemaId());
      vpCapObjMetadataInfo.setCapabilityObjectMetadataInfo(capabilityMetadata);
      // Each call inserts a new record; nothing here looks for an existing record with the same
      // provider UUID and schema ID first.
      persistenceManager.insert(vpCapObjMetadataInfo);
      log.info("Successfully registered capability metadata for providerInfo {}", providerInfo);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.pbm.capability.
    * SchemaService#unregisterCapabilityMetadata(com.vmware.vim.binding.pbm.capability.provider.
    * CapabilityProviderInfo)
    */
   @Override
   public void unregisterCapabilityMetadata(CapabilityProviderInfo providerInfo) {
      log.info("Unregistering capability metadata for providerInfo {}", providerInfo);
      // Looks up records by the same provider UUID and schema ID pair that registration stored. A
      // null or empty result makes delete do nothing, so unregistering an unknown provider only
      // writes the two log lines.
      List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVos = persistenceManager
                  .getVpCapabilityObjectMetadataInfo(providerInfo.getProviderUuid(), providerInfo.getSchemaId());
      delete(vpCapObjMetadataInfoVos);
      log.info("Successfully unregistered capability metadata for providerInfo {}", providerInfo);
   }

   /**
    * Removes the given capability object meta data info from persistence
    * 
    * @param vpCapObjMetadataInfoVos
    */
   private void delete(List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVos) {
      // The guard means a null or empty list never reaches persistenceManager.delete.
      if (vpCapObjMetadataInfoVos != null && vpCapObjMetadataInfoVos.size() > 0) {
         // Java generics are invariant, so a List of
         // VersionedObject<VpCapabilityObjectMetadataInfo> is not a List of VersionedObject<?
         // extends Serializable>. The elements are therefore copied one by one into a list of the
         // wildcard type used for the delete call.
         List<VersionedObject<? extends Serializable>> voList = new ArrayList<VersionedObject<? extends Serializable>>();
         for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetaInfoVo : vpCapObjMetadataInfoVos) {
            voList.add(vpCapObjMetaInfoVo);
         }
         persistenceManager.delete(voList);
      }
   }

   @Override
   public boolean removeAllCapabilityMetadata() {
      log.info("Removing all capability metadata");
      List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList = persistenceManager
                  .getAllVpCapabilityObjectMetadataInfo();
      delete(vpCapObjMetadataInfoVoList);
      log.info("Successfully removed all capability metadata");
      // There is no path that returns false; the method returns true whenever it runs to the end.
      return true;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.pbm.capability.SchemaService#fetchCapabilitySchema
    * (java.lang.String, java.lang.String[])
    */
   @Override
   public Map<String, ArrayList<CapabilityObjectSchema>> fetchCapabilitySchema(String vendorUuid,
                                                                                  String[] lineOfService) {
      Map<String, ArrayList<CapabilityObjectSchema>> nsToSchemaMap = new HashMap<>();
      List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList = persistenceManager
                  .getAllVpCapabilityObjectMetadataInfo();
      // losSet stays null when lineOfService is null. That is harmless because the filter below
      // only reads losSet after checking that lineOfService is non-null and non-empty, and the &&
      // short-circuit guarantees that order.
      Set<String> losSet = (lineOfService == null) ? null : new HashSet<>(Arrays.asList(lineOfService));

      // Unlike delete, this loop and the schema loop below have no null check, so they need a
      // non-null record list and a non-null schema array on every record.
      for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetadataInfoVo : vpCapObjMetadataInfoVoList) {
         VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = vpCapObjMetadataInfoVo.getValue();
         CapabilityObjectSchema[] schemas = vpCapObjMetadataInfo.getCapabilityObjectMetadataInfo()
                     .getCapabilitySchema();
         for (CapabilityObjectSchema schema : schemas) {
            String namespace = schema.getNamespaceInfo().getNamespace();
            LineOfServiceInfo losInfo = schema.getLineOfService();
            // If VEN is specified and not matching then don't include it
            // If lineofService is null add schema
            // If lineOfService array is empty add schema
            // If lineOfService is specified and not matching then don't include it
            if (vendorUuid != null && !vendorUuid.equals(schema.getVendorInfo().getVendorUuid())) {
               // VEN is specified but not matching, so skip schema
               continue;
            }
            // Example: with lineOfService {"X"}, a schema whose line of service is "X" is kept, a
            // schema with any other value is skipped, and a schema with no LineOfServiceInfo is
            // also skipped. With a null or empty array, this check passes every schema.
            if (lineOfService != null && lineOfService.length > 0 && !(losInfo != null
                        && losSet.contains(losInfo.getLineOfService()))) {
               // line of service is not null and length array is non zero
               // but there's a mismatch
               continue;
            }
            // All condition matched. so, add schema to namespace
            ArrayList<CapabilityObjectSchema> schemaList = nsToSchemaMap.get(namespace);
            // Get-or-create for the namespace's list. Example: two matching schemas in namespace
            // "ns1" end up in one list, in scan order. Calling put on every pass just rewrites the
            // same list reference.
            if (schemaList == null) {
               schemaList = new ArrayList<>();
            }
            schemaList.add(schema);
            nsToSchemaMap.put(namespace, schemaList);
         }
      }

      return nsToSchemaMap;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.pbm.capability.SchemaService#fetchCapabilityMetadataPerCategory
    * (com.vmware.vim.binding.pbm.profile.ResourceType, java.lang.String, boolean)
    */
   @Override
   public Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> fetchCapabilityMetadataPerCategory(ResourceType resourceType,
                                                                                                          String vendorUuid,
                                                                                                          boolean isDataService) {
      // A null resourceType leaves resourceTypeStr null, which disables the record-level
      // resource-type filter below.
      String resourceTypeStr = null;
      if (resourceType != null) {
         resourceTypeStr = resourceType.getResourceType();
      }

      Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> nsCapObjMetadataPerCatMap = new HashMap<>();
      List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList = persistenceManager
                  .getAllVpCapabilityObjectMetadataInfo();
      for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetadataInfoVo : vpCapObjMetadataInfoVoList) {
         VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = vpCapObjMetadataInfoVo.getValue();

         // If resourceType is passed, filter based on resource type
         if (resourceTypeStr != null && !resourceTypeStr.equals(vpCapObjMetadataInfo
                     .getCapabilityObjectMetadataInfo().getResourceType())) {
            continue;
         }

         CapabilityObjectSchema[] schemas = vpCapObjMetadataInfo.getCapabilityObjectMetadataInfo()
                     .getCapabilitySchema();
         for (CapabilityObjectSchema schema : schemas) {
            // When isDataService is true, a schema is kept only if its line of service is in
            // lineOfDataService. That drops PERSISTENCE and any schema with no line of service.
            // When isDataService is false, there is no line-of-service filter at all.
            if (isDataService
                        && !(schema.getLineOfService() != null && lineOfDataService.contains(schema
                                    .getLineOfService().getLineOfService()))) {
               continue;
            }
            // Vendor filtering works as in fetchCapabilitySchema: a null vendorUuid matches every
            // vendor.
            if (vendorUuid != null && !vendorUuid.equals(schema.getVendorInfo()
                        .getVendorUuid())) {
               continue;
            }
            for (CapabilityObjectMetadataPerCategory capObjMetaPerCat : schema
                        .getCapabilityMetadataPerCategory()) {
               // populate map
               String namespace = schema.getNamespaceInfo().getNamespace();
               ArrayList<CapabilityObjectMetadataPerCategory> capObjMetaPerCatList =
                           nsCapObjMetadataPerCatMap.get(namespace);
               if (capObjMetaPerCatList == null) {
                  capObjMetaPerCatList = new ArrayList<>();
               }

               capObjMetaPerCatList.add(capObjMetaPerCat);
               nsCapObjMetadataPerCatMap.put(namespace, capObjMetaPerCatList);
            }
         }
      }

      return nsCapObjMetadataPerCatMap;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.pbm.capability.SchemaService# fetchResourceTypes()
    */
   @Override
   public List<ResourceType> fetchResourceTypes() {
      // The HashSet removes duplicates, so two records with the same resource type produce one
      // ResourceType. The order of the returned list is not defined.
      Set<String> resourceTypes = new HashSet<String>();
      List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList = persistenceManager
                  .getAllVpCapabilityObjectMetadataInfo();
      for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetadataInfoVo : vpCapObjMetadataInfoVoList) {
         VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = vpCapObjMetadataInfoVo.getValue();
         resourceTypes.add(vpCapObjMetadataInfo
                     .getCapabilityObjectMetadataInfo().getResourceType());
      }

      // Returns null rather than an empty list when there are no records, so callers must check
      // for null. fetchCapabilityMetadata returns an empty list in the same case.
      if (resourceTypes.size() == 0) {
         return null;
      }

      List<ResourceType> resTypes = new ArrayList<ResourceType>();
      for (String resourceType : resourceTypes) {
         resTypes.add(new ResourceType(resourceType));
      }
      return resTypes;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.pbm.capability.SchemaService#fetchCapabilityMetadata(com.vmware.vim.binding.pbm.profile.ResourceType)
    */
   @Override
   public List<CapabilityObjectMetadataInfo> fetchCapabilityMetadata(ResourceType resType) {
      // Always returns a non-null list, which is empty when there are no records or none match.
      List<CapabilityObjectMetadataInfo> capObjMetadataInfoList = new ArrayList<CapabilityObjectMetadataInfo>();
      List<VersionedObject<VpCapabilityObjectMetadataInfo>> vpCapObjMetadataInfoVoList = persistenceManager
                  .getAllVpCapabilityObjectMetadataInfo();
      for (VersionedObject<VpCapabilityObjectMetadataInfo> vpCapObjMetadataInfoVo : vpCapObjMetadataInfoVoList) {
         VpCapabilityObjectMetadataInfo vpCapObjMetadataInfo = vpCapObjMetadataInfoVo.getValue();
         CapabilityObjectMetadataInfo capObjMetadataInfo = vpCapObjMetadataInfo
                     .getCapabilityObjectMetadataInfo();
         
         // Ignore metadata which is not resourceType asked for.
         if (resType != null && !resType.getResourceType().equals(
               capObjMetadataInfo.getResourceType())) {
            continue;
         }
         capObjMetadataInfoList.add(capObjMetadataInfo);
      }

      return capObjMetadataInfoList;
   }

   /**
    * This method and queryAtomFeedQsProviderIds throw NotImplementedException every time they are
    * called, so callers of this implementation cannot use either of them.
    */
   @Override
   public String[] queryProviderIds() {
      throw new NotImplementedException("Not implemented in KvSchemaService");
   }

   @Override
   public String[] queryAtomFeedQsProviderIds() {
      throw new NotImplementedException("Not implemented in KvSchemaService");
   }
}
