/*
 * Serves storage capability metadata. Registering, removing and listing vendor metadata are passed
 * to a schema service picked in the constructor. Reads add two built-in providers to what that
 * service returns. The two schema and per-category reads take per-key lists from the schema
 * service and merge each list by subcategory, capability id and property id. They then append a
 * tag-provider entry, built live from tag categories and tags through a TagManager proxy, and a
 * data-service entry, built from stored data-service policies through the persistence manager. The
 * two built-in vendor descriptors are built once at construction and reused both to match vendor
 * UUID filters and as the built-in entries returned by fetchVendorInfo.
 */
package com.vmware.pbm.capability.impl;

import com.vmware.pbm.capability.CapabilityMetadataManagerService;
import com.vmware.pbm.capability.SchemaService;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.GenericTypeInfo;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DescriptiveValue;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.qs.QsProxyStrategy;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.ProxyStrategy;
import com.vmware.vim.storage.common.util.ServiceProxyFactory;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.util.VmomiUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for the capability metadata manager. This
 * exposes API's for accessing and modifying the CapabilityMetaData. It collects
 * the set of data from the registered vendors, the tag provider and the
 * data service policies.
 */
public final class CapabilityMetadataManagerImpl implements
      CapabilityMetadataManagerService
{
   private static final Logger _log = LoggerFactory.getLogger(CapabilityMetadataManagerImpl.class);
   /**
    * Identity of the built-in tag provider: vendor UUID, namespace of its capability ids, display
    * text, and the subcategory name given to its metadata.
    */
   private final static String TAG_PROVIDER_UUID = "com.vmware.storage.tag";
   private final static String TAG_PROVIDER_NS = "http://www.vmware.com/storage/tag";
   private final static String TAG_PROVIDER_Desc = "VMware Tag";
   private final static String TAG_PROVIDER_CATEGORY = "tag";
   /**
    * Identity of the built-in data-service provider; getDataServiceMetadata also uses the UUID
    * string as the namespace of each policy capability id.
    */
   private final static String DATA_SERVICE_PROVIDER_UUID = "com.vmware.storageprofile.dataservice";
   private final static String DATA_SERVICE_PROVIDER_NS = "com.vmware.storageprofile.dataservice";
   private final static String DATA_SERVICE_PROVIDER_DESC = "VMware Data Service";
   private final static String DATA_SERVICE_PROVIDER_CATEGORY = "VMwareDataService";

   /**
    * Fixed reference returned by _getRef; built once per instance by initMoRef.
    */
   private final ManagedObjectReference _moRef;
   /**
    * Built-in vendor descriptors, each with exactly one namespace entry; the fetch methods read
    * index 0 of that array to get the vendor UUID, and fetchVendorInfo returns these same
    * instances.
    */
   private CapabilityObjectSchema.VendorResourceTypeInfo _tagProviderInfo;
   private CapabilityObjectSchema.VendorResourceTypeInfo _dataServiceInfo;

   /**
    * Holds all vendor-registered metadata; every register, unregister, remove and fetch of
    * registered data goes through it.
    */
   private SchemaService _schemaService = null;
   private PersistenceManager _persistenceManager = null;


   /**
    * Builds the reference and both built-in descriptors first, then picks the schema service. With
    * the RISE feature enabled it is a KvSchemaService sharing the same persistence manager that
    * getDataServiceMetadata reads policies from; otherwise it is an InvSvcSchemaService.
    */
   protected CapabilityMetadataManagerImpl(PersistenceManager persistenceManager) {
      _moRef = initMoRef();
      _tagProviderInfo =  getTagProviderInfo();
      _dataServiceInfo =  getDataServiceInfo();
      _persistenceManager = persistenceManager;
      if (Features.isEnabled("RISE")) {
         _schemaService = new KvSchemaService(persistenceManager);
      } else {
         _schemaService = new InvSvcSchemaService();
      }
   }

   /**
    * The type is the WSDL name that the VMODL type map gives CapabilityMetadataManager, and the
    * value is a fixed string, so every instance produces an equal reference.
    */
   protected static ManagedObjectReference initMoRef() {
      ManagedObjectReference moRef = new ManagedObjectReference();
      moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(CapabilityMetadataManager.class).getWsdlName());
      moRef.setValue("CapabilityMetadataManager");
      return moRef;
   }

   /**
    * Wraps the tag vendor info and a namespace at version "1" into a one-element namespace array
    * under the STORAGE resource type; callers depend on that single element being at index 0.
    */
   private CapabilityObjectSchema.VendorResourceTypeInfo getTagProviderInfo(){
      final CapabilityObjectSchema.VendorInfo vendorInfo = new CapabilityObjectSchema.VendorInfo(TAG_PROVIDER_UUID,
            new ExtendedElementDescription(TAG_PROVIDER_Desc, TAG_PROVIDER_Desc, TAG_PROVIDER_Desc, "", null));

      final CapabilityObjectSchema.NamespaceInfo namespaceInfo = new CapabilityObjectSchema.NamespaceInfo();
      namespaceInfo.setNamespace(TAG_PROVIDER_NS);
      namespaceInfo.setVersion("1");

      final CapabilityObjectSchema.VendorNamespaceInfo vendorNsInfo = new CapabilityObjectSchema.VendorNamespaceInfo(vendorInfo, namespaceInfo);

      final CapabilityObjectSchema.VendorResourceTypeInfo vrinfo = new CapabilityObjectSchema.VendorResourceTypeInfo(ResourceTypeEnum.STORAGE.toString(),
            new CapabilityObjectSchema.VendorNamespaceInfo[] { vendorNsInfo });
      return vrinfo;
   }

   /**
    * Same shape as getTagProviderInfo, for the data-service provider: one namespace at version "1"
    * under STORAGE.
    */
   private CapabilityObjectSchema.VendorResourceTypeInfo getDataServiceInfo() {
      final CapabilityObjectSchema.VendorInfo vendorInfo = new CapabilityObjectSchema.VendorInfo(
            DATA_SERVICE_PROVIDER_UUID, new ExtendedElementDescription(DATA_SERVICE_PROVIDER_DESC,
                  DATA_SERVICE_PROVIDER_DESC, DATA_SERVICE_PROVIDER_DESC, "", null));
      final CapabilityObjectSchema.NamespaceInfo namespaceInfo = new CapabilityObjectSchema.NamespaceInfo();
      namespaceInfo.setNamespace(DATA_SERVICE_PROVIDER_NS);
      namespaceInfo.setVersion("1");
      final CapabilityObjectSchema.VendorNamespaceInfo vendorNsInfo = new CapabilityObjectSchema.VendorNamespaceInfo(
            vendorInfo, namespaceInfo);
      final CapabilityObjectSchema.VendorResourceTypeInfo vrinfo = new CapabilityObjectSchema.VendorResourceTypeInfo(
            ResourceTypeEnum.STORAGE.toString(), new CapabilityObjectSchema.VendorNamespaceInfo[] { vendorNsInfo });
      return vrinfo;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   /**
    * Results go through the future rather than a return value. Success sets it empty; any
    * exception is logged with the provider UUID and schema id and handed to
    * ExceptionUtil.setFutureException with RuntimeFault as the fault class.
    */
   @Override
   public void registerCapabilityMetadata(
         CapabilityProviderInfo providerInfo,
         CapabilityObjectMetadataInfo capabilityMetadata,
         Future<Void> f) {

      try {
         this._schemaService.registerCapabilityMetadata(providerInfo, capabilityMetadata);
         f.set();
      } catch (Exception e) {
         _log.error( "Exception while registering provider: " + providerInfo.getProviderUuid()
            + " with schemaID: " + providerInfo.getSchemaId()
            + ": ", e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      }
   }

   /**
    * The future carries the boolean returned by the schema service; failures are reported through
    * the future as in registerCapabilityMetadata.
    */
   @Override
   public void removeAllCapabilityMetadataDocuments(Future<Boolean> f) {
      try {
         boolean res = this._schemaService.removeAllCapabilityMetadata();
         f.set(res);
      } catch (Exception e) {
         _log.error("Exception occurred while deleting all the capability metadata", e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      }
   }

   /**
    * Removes one provider's metadata; success and failure are reported through the future, not by
    * return or throw.
    */
   @Override
   public void unregisterCapabilityMetadata(CapabilityProviderInfo providerInfo, Future<Void> f) {
      try {
         this._schemaService.unregisterCapabilityMetadata(providerInfo);
         f.set();
      } catch (Exception e) {
         _log.error("Exception occurred while deleting the capability metadata for provider: " + providerInfo.getProviderUuid(), e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      }
   }

   @Override
   public List<CapabilityObjectSchema> fetchCapabilitySchema(
         String vendorUuid, String[] lineOfService)
   {

      // Each line-of-service string must match a LineOfServiceEnum constant name exactly, case
      // included. The first mismatch throws InvalidArgument naming lineOfService before the schema
      // service is queried.
      if (lineOfService != null && lineOfService.length > 0) {
         for(String los : lineOfService) {
            try{
               LineOfServiceInfo.LineOfServiceEnum.valueOf(los);
            }
            catch(IllegalArgumentException e) {
               _log.error("[fetchCapabilitySchema], the lineOfService {} is not valid.", los);
               InvalidArgument fault = new InvalidArgument("lineOfService");
               fault.setMessage("The passing lineOfService is not valid: " + los);
               throw fault;
            }
         }
      }

      // Each map value holds several schemas for one key; empty or null values are skipped so no
      // empty schema reaches the result.
      final Map<String, ArrayList<CapabilityObjectSchema>> nsToSchemaMap =
            _schemaService.fetchCapabilitySchema(vendorUuid, lineOfService);
      List<CapabilityObjectSchema> schemaList = new ArrayList<>();
      for (ArrayList<CapabilityObjectSchema> schemaListPerNamespace : nsToSchemaMap.values()) {
         if (schemaListPerNamespace == null || schemaListPerNamespace.size() == 0) {
            continue;
         }
         // Merge all CapabilityObjectMetadataPerCategory for one namespace into one list.
         final List<CapabilityObjectMetadataPerCategory> mergedMetaListPerNamespace = new ArrayList<>();
         for (CapabilityObjectSchema schema : schemaListPerNamespace) {
            List<CapabilityObjectMetadataPerCategory> srcList = Arrays.asList(schema.getCapabilityMetadataPerCategory());
            mergeCapabilityObjectMetadataPerCategoryLists(srcList, mergedMetaListPerNamespace);
         }
         // Set the merged list into one CapabilityObjectSchema, and add to schemaList
         CapabilityObjectSchema schemaPerNamespace = schemaListPerNamespace.get(0);
         schemaPerNamespace.setCapabilityMetadataPerCategory(mergedMetaListPerNamespace.toArray(
               new CapabilityObjectMetadataPerCategory[mergedMetaListPerNamespace.size()]));
         schemaList.add(schemaPerNamespace);
      }
      // The tag entry is added only when there is no vendor filter or the filter equals the tag
      // UUID, and no line-of-service filter is given. Any non-empty valid lineOfService therefore
      // leaves out both built-in entries. Passing null categories includes every datastore-related
      // tag category.
      if ((vendorUuid == null || vendorUuid.equals(_tagProviderInfo.getVendorNamespaceInfo()[0].getVendorInfo().getVendorUuid()))
            && (lineOfService == null || lineOfService.length == 0)) {
         CapabilityObjectMetadataPerCategory tagMeta = this.fetchMetadataFromTagProvider(null);
         if (tagMeta != null) {
            CapabilityObjectSchema tagSchema = new CapabilityObjectSchema();
            tagSchema.setCapabilityMetadataPerCategory(new CapabilityObjectMetadataPerCategory[] {
                  tagMeta
            });
            tagSchema.setVendorInfo(_tagProviderInfo.vendorNamespaceInfo[0].vendorInfo);
            tagSchema.setNamespaceInfo(_tagProviderInfo.vendorNamespaceInfo[0].namespaceInfo);
            schemaList.add(tagSchema);
         }
      }
      // Same rule as the tag entry: no vendor filter or the data-service UUID, and no
      // line-of-service filter; the entry is skipped when no data-service policies exist.
      if ((vendorUuid == null
            || vendorUuid.equals(_dataServiceInfo.getVendorNamespaceInfo()[0].getVendorInfo().getVendorUuid()))
            && (lineOfService == null || lineOfService.length == 0)) {
         CapabilityObjectMetadataPerCategory dataserviceMeta = getDataServiceMetadata();
         if (dataserviceMeta != null) {
            CapabilityObjectSchema dataserviceSchema = new CapabilityObjectSchema();
            dataserviceSchema.setCapabilityMetadataPerCategory(new CapabilityObjectMetadataPerCategory[] {
                  dataserviceMeta });
            dataserviceSchema.setVendorInfo(_dataServiceInfo.vendorNamespaceInfo[0].vendorInfo);
            dataserviceSchema.setNamespaceInfo(_dataServiceInfo.vendorNamespaceInfo[0].namespaceInfo);
            schemaList.add(dataserviceSchema);
         }
      }
      // Returns null rather than an empty list when neither registered nor built-in metadata was
      // found.
      if (schemaList.size() > 0) {
         return schemaList;
      }
      return null;
   }

   @Override
   public List<CapabilityObjectMetadataPerCategory> fetchCapabilityMetadataPerCategory(
         ResourceType resourceType, String vendorUuid, boolean isDataService, CapabilityConstraints constraints)
   {

      // Each value is merged into a fresh list, so duplicates within one group combine, while
      // lists from different groups are simply concatenated in map iteration order.
      final Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> keyedMeta =
            _schemaService.fetchCapabilityMetadataPerCategory(resourceType, vendorUuid, isDataService);
      ArrayList<CapabilityObjectMetadataPerCategory> metaList = new ArrayList<>();
      for (ArrayList<CapabilityObjectMetadataPerCategory> metaListPerNamespace : keyedMeta.values()) {
         if (metaListPerNamespace == null || metaListPerNamespace.size() == 0) {
            continue;
         }
         ArrayList<CapabilityObjectMetadataPerCategory> mergedMetaListPerNamespace = new ArrayList<>();
         mergeCapabilityObjectMetadataPerCategoryLists(metaListPerNamespace, mergedMetaListPerNamespace);
         if (mergedMetaListPerNamespace.size() > 0) {
            metaList.addAll(mergedMetaListPerNamespace);
         }
      }

      // Built-in entries are skipped entirely when isDataService is true. Otherwise the tag entry
      // is limited to tag categories referenced in the constraints, or unrestricted when
      // getAllTagCategories returns null.
      if (!isDataService
            && (vendorUuid == null || vendorUuid.equals(_tagProviderInfo.getVendorNamespaceInfo()[0].getVendorInfo()
                  .getVendorUuid()))) {
         Set<String> categories = getAllTagCategories(constraints);
         CapabilityObjectMetadataPerCategory tagMeta = this.fetchMetadataFromTagProvider(categories);
         if (tagMeta != null) {
            metaList.add(tagMeta);
         }
      }
      if (!isDataService
            && (vendorUuid == null || vendorUuid.equals(_dataServiceInfo.getVendorNamespaceInfo()[0].getVendorInfo()
                  .getVendorUuid()))) {
         // Added when the vendor filter is null or the data-service UUID and isDataService is
         // false; null when no policies are stored.
         CapabilityObjectMetadataPerCategory dataServiceMeta = getDataServiceMetadata();
         if (dataServiceMeta != null) {
            metaList.add(dataServiceMeta);
         }
      }
      // Null instead of an empty list when nothing matched.
      if (metaList.size() > 0) {
         return metaList;
      }
      return null;
   }

   private Set<String> getAllTagCategories(CapabilityConstraints constraints) {
      // instanceof is false for null, so null and every constraints type other than
      // SubProfileCapabilityConstraints return null, which means no category filter.
      if (!(constraints instanceof SubProfileCapabilityConstraints)
            || constraints == null) {
         return null;
      }
      Set<String> tagCategories = new HashSet<String>();
      SubProfileCapabilityConstraints subConstraints = (SubProfileCapabilityConstraints) constraints;
      SubProfileCapabilityConstraints.SubProfile[] subprofiles = subConstraints
            .getSubProfiles();
      // Collects the ids of capabilities in the tag namespace; getCapabilityMetadata builds those
      // ids from category names. For example, capabilities {tag namespace, "Gold"} and {other
      // namespace, "x"} yield {"Gold"}. A set with no tag capabilities comes back empty, which
      // then rejects every category, so the tag entry is dropped.
      for (SubProfileCapabilityConstraints.SubProfile subprofile : subprofiles) {
         CapabilityInstance[] instances = subprofile.getCapability();
         for (CapabilityInstance instance : instances) {
            String namespace = instance.id.getNamespace();
            if (TAG_PROVIDER_NS.equals(namespace)) {
               tagCategories.add(instance.getId().getId());
            }
         }
      }
      return tagCategories;
   }


   /**
    * Merges srcList into destList in place. Categories match by subcategory, capabilities by
    * subcategory#namespace#id, and properties by that key plus #propertyId. Matching properties
    * are combined by PBMUtils.mergePropertyMetadata, and unmatched ones are added under new or
    * existing entries.
    */
   protected void mergeCapabilityObjectMetadataPerCategoryLists(List<CapabilityObjectMetadataPerCategory> srcList,
         List<CapabilityObjectMetadataPerCategory> destList) {

      // A null destination or an empty source leaves everything unchanged.
      if (destList == null) {
         return;
      }

      if (srcList == null || srcList.size() == 0) {
         return;
      }

      // This maps subcategory to CapabilityMetaPerCategory object
      Map<String, CapabilityObjectMetadataPerCategory> subCategoryToCapabilityMetaPerCategory = new HashMap<>();

      // This maps subcategory#capId to CapabilityMeta object
      Map<String, CapabilityMetadata> capabilityIdToCapabilityMeta = new HashMap<>();

      // This maps subcategory#capId#propId to PropertyMeta object
      Map<String, PropertyMetadata> propertyIdToPropertyMeta = new HashMap<>();


      // Build index for destList
      for (CapabilityObjectMetadataPerCategory c : destList) {
         // Indexes what destList already holds, so source entries merge into existing objects
         // instead of duplicating them. Each dest capability must carry a non-null property array,
         // because it is iterated without a check.
         subCategoryToCapabilityMetaPerCategory.put(c.getSubCategory(), c);
         CapabilityMetadata[] capabilityMetadataArray = c.getCapabilityMetadata();
         if (capabilityMetadataArray == null) {
            continue;
         }
         for (CapabilityMetadata capMeta : capabilityMetadataArray) {
            String capabilityUniqueId = c.getSubCategory()
                  + "#" + capMeta.getId().getNamespace()
                  + "#" + capMeta.getId().getId();
            capabilityIdToCapabilityMeta.put(capabilityUniqueId, capMeta);

            for (PropertyMetadata propMeta : capMeta.getPropertyMetadata()) {
               String propertyUniqueId = capabilityUniqueId + "#" + propMeta.getId();
               propertyIdToPropertyMeta.put(propertyUniqueId, propMeta);
            }
         }
      }

      // Merge srcList into destList
      for (CapabilityObjectMetadataPerCategory c : srcList) {
         // Source categories or capabilities with null arrays are skipped, so a capability with no
         // properties is never copied into destList.
         if (c.getCapabilityMetadata() == null) {
            continue;
         }
         for (CapabilityMetadata capMeta : c.getCapabilityMetadata()) {
            if (capMeta.getPropertyMetadata() == null) {
               continue;
            }
            for (PropertyMetadata propMeta : capMeta.getPropertyMetadata()) {
               String subCategory = c.getSubCategory();
               String capabilityUniqueId = subCategory + "#" + capMeta.getId().getNamespace()
                     + "#" + capMeta.getId().getId();
               String propertyUniqueId = capabilityUniqueId + "#" + propMeta.getId();

               // Check if we have previously added this capability metadata per category.
               // If not, add the category to subCategoryToCapabilityMetaPerCategory and destList.
               CapabilityObjectMetadataPerCategory destCapMetaPerCategory
                     = subCategoryToCapabilityMetaPerCategory.get(subCategory);
               // A new category starts with an empty capability array so the copy-and-append below
               // always has an array to extend; it is indexed at once so later properties of the
               // same subcategory reuse it.
               if (destCapMetaPerCategory == null) {
                  destCapMetaPerCategory = new CapabilityObjectMetadataPerCategory();
                  destCapMetaPerCategory.setSubCategory(subCategory);
                  destCapMetaPerCategory.setCapabilityMetadata(new CapabilityMetadata[0]);
                  destList.add(destCapMetaPerCategory);
                  subCategoryToCapabilityMetaPerCategory.put(subCategory, destCapMetaPerCategory);
               }

               // Check if we have previously added this capability to the category.
               // If not, add an empty copy of it to the category and the capabilityIdToCapabilityMeta map.
               CapabilityMetadata destCapMeta = capabilityIdToCapabilityMeta.get(capabilityUniqueId);
               // A new CapabilityMetadata copies the source fields but starts with an empty
               // property array. The source capability is not inserted itself, so its own property
               // array is never changed by the appends below.
               if (destCapMeta == null) {
                  CapabilityMetadata[] destCapMetaArray = destCapMetaPerCategory.getCapabilityMetadata();
                  ArrayList<CapabilityMetadata> destCapMetaList = new ArrayList<>(Arrays.asList(destCapMetaArray));
                  destCapMeta = new CapabilityMetadata(
                        capMeta.getId(), capMeta.getSummary(), capMeta.getMandatory(), capMeta.getHint(),
                        capMeta.getKeyId(), capMeta.getAllowMultipleConstraints(), new PropertyMetadata[0]);
                  destCapMetaList.add(destCapMeta);
                  destCapMetaPerCategory.setCapabilityMetadata(destCapMetaList.toArray(
                        new CapabilityMetadata[destCapMetaList.size()]));
                  capabilityIdToCapabilityMeta.put(capabilityUniqueId, destCapMeta);

               }
               // Null when this property key has not been seen yet; after the merge the index
               // points at the merged result. For example, if two source categories both hold
               // subcategory c, capability ns:id and property p, the second merge takes the first
               // merged result as its destination.
               PropertyMetadata destPropMeta = propertyIdToPropertyMeta.get(propertyUniqueId);
               PropertyMetadata mergedPropMeta = PBMUtils.mergePropertyMetadata(propMeta, destPropMeta);
               // Arrays are rebuilt for every property. The previous entry is removed by equals
               // and the merged one is appended, so a re-merged property moves to the end of the
               // capability's array.
               PropertyMetadata[] destPropMetaArray = destCapMeta.getPropertyMetadata();
               ArrayList<PropertyMetadata> destPropMetaList = new ArrayList<PropertyMetadata>(Arrays.asList(destPropMetaArray));
               destPropMetaList.remove(destPropMeta);
               destPropMetaList.add(mergedPropMeta);
               destCapMeta.setPropertyMetadata(destPropMetaList.toArray(new PropertyMetadata[destPropMetaList.size()]));
               propertyIdToPropertyMeta.put(propertyUniqueId, mergedPropMeta);
            }
         }
      }
   }


   @Override
   public List<ResourceType> fetchResourceTypes() {
      // Passed straight through to the schema service.
      return this._schemaService.fetchResourceTypes();
   }

   @Override
   public List<CapabilityObjectSchema.VendorResourceTypeInfo> fetchVendorInfo(ResourceType resType) {

      List<CapabilityObjectSchema.VendorResourceTypeInfo> vendorInfo =
            new ArrayList<>();
      // The tag descriptor is included for any resource type query that is null or equals STORAGE.
      // The data-service descriptor also needs the dataService feature to be enabled.
      if (resType == null
            || resType.getResourceType().equals(_tagProviderInfo.getResourceType())) {
         vendorInfo.add(_tagProviderInfo);
      }
      if (Features.isEnabled("dataService")
            && (resType == null || resType.getResourceType().equals(_dataServiceInfo.getResourceType()))) {
         vendorInfo.add(_dataServiceInfo);
      }
      List<CapabilityObjectMetadataInfo> mdInfo = this._schemaService
            .fetchCapabilityMetadata(resType);

      if (mdInfo != null && mdInfo.size() > 0) {
         Map<String, List<CapabilityObjectSchema.VendorNamespaceInfo>> vendorData = new HashMap<>();
         // Schema ids concatenate resource type, namespace and version with no separator; for
         // example STORAGE, ns and 1 give "STORAGEns1". The first schema with a given id wins, and
         // later vendors with the same id are not listed.
         List<String> processedSchemaIds = new ArrayList<>();

         for (CapabilityObjectMetadataInfo md : mdInfo) {
            List<CapabilityObjectSchema.VendorNamespaceInfo> nsinfo = null;
            if (vendorData.containsKey(md.getResourceType())) {
               nsinfo = vendorData.get(md.getResourceType());
            } else {
               nsinfo = new ArrayList<>();
               vendorData.put(md.getResourceType(), nsinfo);
            }
            CapabilityObjectSchema[] schema = md.getCapabilitySchema();
            for (CapabilityObjectSchema s : schema) {
               // Check for unique providers
               String schemaId =  md.getResourceType() + s.getNamespaceInfo().getNamespace() + s.getNamespaceInfo().getVersion();
               if (!processedSchemaIds.contains(schemaId)) {
                  processedSchemaIds.add(schemaId);
                  nsinfo.add(new CapabilityObjectSchema.VendorNamespaceInfo(s.getVendorInfo(), s.getNamespaceInfo()));
               }
            }
         }

         // Registered schemas produce one entry per resource type, after the built-in ones, in
         // HashMap order. A registered STORAGE group is a separate entry from the built-in STORAGE
         // descriptors.
         for (Map.Entry<String, List<CapabilityObjectSchema.VendorNamespaceInfo>> rt : vendorData.entrySet()) {
            final CapabilityObjectSchema.VendorResourceTypeInfo vrinfo = new CapabilityObjectSchema.VendorResourceTypeInfo(rt.getKey(),
                  rt.getValue().toArray(new CapabilityObjectSchema.VendorNamespaceInfo[rt.getValue().size()]));
            vendorInfo.add(vrinfo);
         }
      }

      // Null when nothing was collected; this happens only when no registered metadata exists and
      // the resource type matched no built-in descriptor.
      if (vendorInfo.size() > 0) {
         return vendorInfo;
      }
      return null;
   }

   /**
    * Queries provider ids from the schema service
    */
   public void queryProviderIds(Future<String[]> f){
      // Unlike the register and remove methods, exceptions from the schema service are not caught
      // here, so they reach the caller directly instead of going through the future.
      f.set(this._schemaService.queryProviderIds());
   }

   /**
    * Queries atomfeed QS provider ids from the schema service
    */
   @Override
   public void queryAtomFeedQsProviderIds(Future<String[]> future) {
      // The future receives whatever array the schema service returns.
      future.set(_schemaService.queryAtomFeedQsProviderIds());
   }

   /**
    * Builds capability metadata from the datastore related tag categories,
    * optionally restricted to the given category names.
    *
    * @return tag metadata or null
    */
   private CapabilityObjectMetadataPerCategory fetchMetadataFromTagProvider(
         Set<String> categories)
   {

      // One entry per accepted category. The same CapabilityMetadata objects are used as map keys
      // below and filled in place with their allowed tag values.
      Set<CapabilityMetadata> result = new HashSet<>();

      SimpleTimeCounter counter = new SimpleTimeCounter(
            "fetchMetadataFromTagProvider");

      // Works in three asynchronous stages over one VMOMI client: category infos, then tag lists
      // per accepted category, then tag infos. All calls in a stage are issued before any is
      // awaited, so they run concurrently.
      try {
         ProxyStrategy qsProxyStrategy = QsProxyStrategy.getInstance();
         Client vmomiClient = qsProxyStrategy.getVmomiClient();

         TagManager tagmgr = ServiceProxyFactory.getServiceObject(
               TagManager.class, "TagManager", qsProxyStrategy);
         Future<ManagedObjectReference[]> f = new ClientFutureImpl<>();
         // Blocks until the category list arrives; a null or empty list ends the method with null.
         tagmgr.enumerateCategories(null, f);
         ManagedObjectReference[] tagCategoriesMorefs = f.get();

         if (tagCategoriesMorefs == null || tagCategoriesMorefs.length == 0) {
            _log.debug("no tag categories found");
            return null;
         }

         int length = tagCategoriesMorefs.length;
         _log.debug("Found {} tag categories", length);

         // Capacity equals the category count and the load factor is 1.0, so the map never needs
         // to grow.
         Map<ManagedObjectReference, Future<CategoryInfo>> categoriesTasks = new HashMap<>(
               tagCategoriesMorefs.length, 1.0f);


         for (ManagedObjectReference categoryMoref : tagCategoriesMorefs) {
            Category cat = VmomiUtil.createStub(vmomiClient, Category.class, categoryMoref);
            Future<CategoryInfo> cf = new ClientFutureImpl<>();
            cat.getInfo(cf);
            categoriesTasks.put(categoryMoref, cf);
         }

         /*
          * Obtain CapabilityMetadata for each tag category. Queue up an async
          * call to fetch tags
          */
         Map<CapabilityMetadata, Future<ManagedObjectReference[]>> tagTasks = new HashMap<>(
               tagCategoriesMorefs.length, 1.0f);

         for (Map.Entry<ManagedObjectReference, Future<CategoryInfo>> entry : categoriesTasks
               .entrySet()) {

            ManagedObjectReference categoryMoref = entry.getKey();

            try {
               CategoryInfo info = entry.getValue().get();
               String name = info.getName();
               CapabilityMetadata metadata = getCapabilityMetadata(info);
               // A category is accepted when it is datastore-related (metadata is non-null) and,
               // when a filter is given, its name is in the filter; only accepted categories get a
               // tag query.
               if ((categories == null || categories.contains(name))
                     && metadata != null) {

                  result.add(metadata);
                  Future<ManagedObjectReference[]> tagmorefs = new ClientFutureImpl<>();
                  tagmgr.queryTagsByCategory(categoryMoref, tagmorefs);
                  tagTasks.put(metadata, tagmorefs);
               }
            } catch (final Exception ex) {
               _log.error("Failed to fetch tag category {}:{} ",
                     new Object[] { categoryMoref.getType(),
                           categoryMoref.getValue(), ex.getCause() });
            }
         }
         /*
          * Queue up an async call to fetch tag info for each tag morefs
          */
         Map<CapabilityMetadata, Set<Future<TagInfo>>> futureTags = new HashMap<>(
               tagCategoriesMorefs.length, 1.0f);

         for (Map.Entry<CapabilityMetadata, Future<ManagedObjectReference[]>> entry : tagTasks
               .entrySet()) {

            CapabilityMetadata metadata = entry.getKey();
            try {
               ManagedObjectReference[] tagMorefs = entry.getValue().get();
               if (tagMorefs == null || tagMorefs.length == 0) {
                  continue;
               }
               // Sizes the allowed-value set to the tag count until tag infos arrive; the set is
               // replaced further down for every category whose tags were queued. A category with
               // no tags is still returned, just without an allowed-value set.
               Object[] allowedValues = new Object[tagMorefs.length];
               DiscreteSet valueSet = new DiscreteSet(allowedValues);
               // Index 0 is the single property that getCapabilityMetadata creates for each
               // category.
               metadata.getPropertyMetadata()[0].setAllowedValue(valueSet);
               Set<Future<TagInfo>> tagInfos = new HashSet<>();
               futureTags.put(metadata, tagInfos);
               for (ManagedObjectReference tagMoref : tagMorefs) {
                  Tag tag = VmomiUtil.createStub(vmomiClient, Tag.class, tagMoref);
                  Future<TagInfo> tagInfo = new ClientFutureImpl<>();
                  tag.getInfo(tagInfo);
                  tagInfos.add(tagInfo);
               }
            } catch (Exception ex) {
               _log.error("Failed to fetch tag morefs for {} ",
                     metadata.getId(), ex.getCause());
            }
         }

         // Waits for each tag info. A failed tag is logged and left out, so the allowed-value set
         // holds only the tags that resolved.
         for (Map.Entry<CapabilityMetadata, Set<Future<TagInfo>>> entry : futureTags
               .entrySet()) {

            CapabilityMetadata metadata = entry.getKey();
            Set<Future<TagInfo>> ftags = entry.getValue();
            Set<Object> descriptiveValues = new HashSet<>();

            for (Future<TagInfo> ftag : ftags) {
               try {
                  TagInfo tagInfo = ftag.get();
                  String tagInfoDesc = tagInfo.getDescription();
                  if (tagInfoDesc == null) {
                     tagInfoDesc = "";
                  }
                  String tagname = tagInfo.getName();
                  // The tag name serves as both label and value, and a null description becomes an
                  // empty string.
                  ExtendedElementDescription tagDesc = new ExtendedElementDescription(
                        tagname, tagInfoDesc, tagname, "",
                        null);
                  descriptiveValues.add(new DescriptiveValue(tagDesc, tagname));

               } catch (final Exception ex) {
                  _log.error("Failed to fetch tag for {} ", metadata.getId(), ex);
               }
            }

            DiscreteSet valueSet = new DiscreteSet(descriptiveValues
                  .toArray(new Object[] {}));
            metadata.getPropertyMetadata()[0].setAllowedValue(valueSet);
         }
      } catch (final Exception e) {
         _log.error("Failed to fetch tag category: ", e);
      } finally {
         // In finally, so the timer stops on every path, including the early return when no
         // categories exist.
         counter.stop();
      }
      // Null when no category was accepted; otherwise all accepted categories sit under the single
      // subcategory "tag".
      if (result.size() > 0) {
         return new CapabilityObjectMetadataPerCategory(TAG_PROVIDER_CATEGORY,
               result.toArray(new CapabilityMetadata[0]));
      }
      return null;
   }

   /**
    * Returns {@link CapabilityObjectMetadataPerCategory} for data services
    */
   private CapabilityObjectMetadataPerCategory getDataServiceMetadata() {
      // Loads every stored profile in the data-service policy category, with no resource type
      // restriction; an empty list yields null.
      List<VersionedObject<CapabilityBasedProfile>> dataServicePolicyVoList = _persistenceManager
            .getProfileByResourceTypeProfileCategory(null,
                  CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString());

      if (dataServicePolicyVoList.isEmpty()) {
         return null;
      }

      List<CapabilityMetadata> dataServiceCapabilityMetadataList =
            new ArrayList<>();
      for (VersionedObject<CapabilityBasedProfile> cbpVo : dataServicePolicyVoList) {
         CapabilityBasedProfile dataServicePolicy = cbpVo.getValue();

         // Each policy becomes one capability whose id is the provider UUID plus the profile's
         // unique id. Its single property reuses that unique id as its id and shares the
         // capability's summary.
         CapabilityMetadata.UniqueId dsId = new CapabilityMetadata.UniqueId(DATA_SERVICE_PROVIDER_UUID,
               dataServicePolicy.getProfileId().getUniqueId());
         ExtendedElementDescription summary = new ExtendedElementDescription(
               dataServicePolicy.getName(),
               dataServicePolicy.getDescription(),
               dataServicePolicy.getName(),
               "", null /* localizable message */);

         PropertyMetadata dsPropertyMetadata = new PropertyMetadata();
         dsPropertyMetadata.setId(dataServicePolicy.getProfileId()
               .getUniqueId());
         dsPropertyMetadata.setSummary(summary);
         dsPropertyMetadata.setMandatory(false);
         // The property type is the built-in VMW_POLICY type; mandatory, hint and
         // allowMultipleConstraints are set as shown below.
         dsPropertyMetadata.setType(new TypeInfo(
               BuiltinTypesEnum.VMW_POLICY.toString()));

         CapabilityMetadata dsCapMetadata = new CapabilityMetadata(
               dsId,
               summary,
               Boolean.FALSE /* mandatory */,
               Boolean.FALSE /* hint */,
               null /* keyId */,
               null /* allowMultipleConstraints */,
               new PropertyMetadata[] { dsPropertyMetadata });
         dataServiceCapabilityMetadataList.add(dsCapMetadata);
      }

      return new CapabilityObjectMetadataPerCategory(
            DATA_SERVICE_PROVIDER_CATEGORY,
            dataServiceCapabilityMetadataList
                  .toArray(new CapabilityMetadata[dataServiceCapabilityMetadataList.size()]));
   }

   private CapabilityMetadata getCapabilityMetadata(CategoryInfo info) {
      // A category with no associable type list counts as datastore-related. Otherwise it must
      // list the QName urn:vim25 / Datastore. For example, [urn:vim25 HostSystem] or an empty
      // array gives null.
      QName[] types = info.getAssociableEntityType();
      boolean isDatastoreRelated = false;

      if (types != null) {
         for (QName type : types) {
            if (type.getNamespaceURI().equals("urn:vim25")
                  && type.getLocalPart().equals("Datastore")) {
               isDatastoreRelated = true;
               break;
            }
         }
      } else {
         isDatastoreRelated = true;
      }
      if (isDatastoreRelated == false) {
         return null;
      }
      CapabilityMetadata metadata = new CapabilityMetadata();
      // The capability id is (tag namespace, category name); getAllTagCategories relies on this to
      // map constraints back to category names.
      metadata.setId(new CapabilityMetadata.UniqueId(TAG_PROVIDER_NS, info.getName()));
      String tagCatDesc = info.getDescription();
      if (tagCatDesc == null) {
         tagCatDesc = "";
      }
      ExtendedElementDescription summary =
            new ExtendedElementDescription(info.getName(), tagCatDesc,
                  info.getName(), "", null);
      metadata.setSummary(summary);

      PropertyMetadata prop = new PropertyMetadata();
      // Asuming that tag can be associated with only datastores
      // Not handling any other enity type association currently
      prop = new PropertyMetadata();
      // For a category named Gold the property id is "com.vmware.storage.tag.Gold.property".
      String propId = TAG_PROVIDER_UUID + '.' + info.getName() + ".property";
      prop.setId(propId);
      prop.setMandatory(false);
      // Typed as a VMW_SET of XSD_STRING; fetchMetadataFromTagProvider later fills its allowed
      // values with the category's tags.
      prop.setType(new GenericTypeInfo("XSD_STRING", "VMW_SET"));
      prop.setSummary(summary);
      metadata.setPropertyMetadata(new PropertyMetadata[] { prop });
      return metadata;
   }

}
