/*
 * Keeps PBM capability metadata in line with the VASA providers known to the inventory service,
 * and answers whether a capability instance is a hint capability. Schemas come from three sources:
 * queried from a provider, built in code from a legacy provider's system labels, or unmarshalled
 * from bundled XML resources. All of them pass through registerCapabilityMetadata, which groups
 * schemas by schema id, registers each group and records the ids per provider key in a static map
 * that unregisterMetadata later reads. Every remote call is made through a future and waited on at
 * once, so each step finishes before the next begins.
 */
package com.vmware.sps.pbm.impl;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.version.version1;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Both services must be set before any registration method is called, because the inventory
 * service supplies providers, versions, namespaces and labels, and the PBM service supplies the
 * capability metadata manager.
 */
public class PBMMetadataFactoryImpl implements PBMMetadataFactory {

   private static Log _logger = LogFactory.getLog(PBMMetadataFactoryImpl.class);
   private PBMService _pbmService;
   private InventoryService _inventoryService;
   /**
    * Joins a capability namespace and id into one hint key, so namespace "ns" with id "cap"
    * becomes "ns$cap".
    */
   private static final String KEY_SEPARATOR = "$";
   public static final String TAG_PROVIDER_NS = "http://www.vmware.com/storage/tag";

   // Map of provider id vs hash set of schema ids registered by the provider.
   private static final Map<String, Set<String>> _providerIdToSchemaIdsMap = new ConcurrentHashMap<>();

   /**
    * namespace$capabilityId for which hint is true in the CapabilityMetadata
    */
   private final Set<String> _hintCapabilities = new HashSet<String>();

   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }

   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   /**
    * Wipes every metadata document, then registers metadata again for each provider the inventory
    * reports. The result is only the outcome of the delete step. A provider with no known VASA
    * version is logged and skipped. A failure in the delete step propagates before any provider is
    * registered.
    */
   @Override
   public boolean upgradeMetadata() throws Throwable {
      boolean result = false;
      // registerLegacyMetadata locks the same monitor from inside this block, and Java monitors
      // are reentrant, so the nested lock does not deadlock.
      synchronized(this) {
         //Delete all the capability metadata document
         result = deleteAllProviderDocuments();

         //Register for all the provider
         String[] providerUuids = _inventoryService.getAllVasaProvider();
         // Nothing to register
         if (providerUuids == null) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("[upgradeMetadata] No vasa providers exists");
            }
            return result;
         }
         // Providers are registered one at a time. registerMetadata can throw QsQueryException,
         // which ends the loop, so the providers after the failing one are not registered.
         for (String providerUuid: providerUuids) {
            String vasaVersion = _inventoryService.getVasaProviderVersion(providerUuid);
            if (vasaVersion == null) {
               _logger.error("can not find vasa version for provider : " + providerUuid);
            } else {
               registerMetadata(providerUuid, vasaVersion);
            }
         }
      }

      return result;
   }

   /**
    * Throws Throwable because an ExecutionException is unwrapped and its cause is rethrown, so
    * callers see the manager's own exception rather than the wrapper.
    */
   private boolean deleteAllProviderDocuments() throws Throwable {
      boolean result = false;
      try {
         // The manager call is asynchronous and only fills the future. get() blocks until the
         // removal completes and yields its Boolean result.
         Future<Boolean> future = new ClientFutureImpl();
         CapabilityMetadataManager capMgr = _pbmService.getCapabilityMetadataManager();
         capMgr.removeAllCapabilityMetadataDocuments(future);
         result = future.get();
         if (_logger.isDebugEnabled()) {
            _logger.debug("Deleted all old Capability Metadata Document.");
         }
      } catch (InterruptedException ex) {
         _logger.error("Failed to delete old capability metadata documents.", ex);
         throw ex;
      } catch (ExecutionException ex) {
         // The cause is logged and rethrown in place of the ExecutionException itself.
         _logger.error("Failed to delete old capability metadata documents.", ex.getCause());
         throw ex.getCause();
      }
      return result;
   }

   /**
    * Builds by hand a schema with one category named "legacy", one "SystemLabel" capability and
    * one string property of the same name. The property's allowed values are the provider's system
    * labels. The schema is then registered under the provider uuid.
    */
   private void registerLegacyMetadata(String providerUuid,
                                       String vendorNamespace) {
      synchronized(this) {
         _logger.info("Registering capability metadata for legacy VASA provider("
            + providerUuid + ") with namespace " + vendorNamespace);

         // Get allowed values for System Label capability.
         Object allowedValue = getAllowedValues(vendorNamespace, providerUuid);
         // A provider with no system labels gets no legacy schema, and its map entry is left as it
         // was.
         if (allowedValue == null) {
            _logger.info("No capability metadata found for legacy VASA provider("
               + providerUuid + ") with namespace " + vendorNamespace);
            return;
         }

         // Derives the schema namespace from the vendor namespace; the capability id below uses it
         // as well, so the hint key for this capability is that namespace followed by
         // "$SystemLabel".
         String schemaNamespace =
            SpbmUtil.getSchemaNamespaceForLegacyProvider(vendorNamespace);

         // We have to construct and register the metadata document
         CapabilityObjectSchema.VendorInfo vendorInfo =
            new CapabilityObjectSchema.VendorInfo(
               vendorNamespace,
               new ExtendedElementDescription("VASA 1.0", 
               "VASA 1.0", "VASA 1.0", 
               "VASA 1.0", null));

         CapabilityObjectSchema.NamespaceInfo namespaceInfo = new CapabilityObjectSchema.NamespaceInfo();
         namespaceInfo.setVersion("1.0");
         namespaceInfo.setNamespace(schemaNamespace);

         ExtendedElementDescription summary = new ExtendedElementDescription(
            "SystemLabel", "SystemLabel", "SystemLabel", "SystemLabel", null);
         PropertyMetadata labelProp = new PropertyMetadata(
            "SystemLabel", summary, false,
            new TypeInfo(BuiltinTypesEnum.XSD_STRING.toString()), null, allowedValue,
            null);
         CapabilityMetadata cap = new CapabilityMetadata(
            new CapabilityMetadata.UniqueId(schemaNamespace, "SystemLabel"), summary, false, false, null, false,
            new PropertyMetadata[] {labelProp});
         CapabilityMetadata[] capArr = { cap };
         CapabilityObjectMetadataPerCategory md = new CapabilityObjectMetadataPerCategory(
            "legacy", capArr);
         CapabilityObjectMetadataPerCategory[] mdArr = {md};
         CapabilityObjectSchema s = new CapabilityObjectSchema(vendorInfo,
            namespaceInfo, null, mdArr);
         CapabilityObjectSchema[] schemas = { s };
         // Replaces this provider's entry in the schema id map with the ids registered here, which
         // is why registerMetadata saves and merges any earlier ids.
         registerCapabilityMetadata(schemas, providerUuid);
         _logger.info("Registered capability metadata for legacy VASA provider: "
            + providerUuid);
      }
   }

   /**
    * Registers the schemas the provider reports through the inventory service. A QsQueryException
    * from that query propagates to the caller.
    */
   private void registerNonLegacyMetadata(String providerUuid)
      throws QsQueryException {
      if (_logger.isDebugEnabled())
         _logger.debug("Registering capability metadata for provider " + providerUuid);
      CapabilityObjectSchema[] schemas =
         _inventoryService.queryCapabilityMetadata(providerUuid);

      // When the provider now reports no schemas, any ids left from an earlier registration are
      // unregistered, so PBM does not keep metadata the provider no longer declares.
      if (schemas != null && schemas.length != 0) {
         registerCapabilityMetadata(schemas, providerUuid);
         _logger.info("Registered capability metadata for VASA provider " + providerUuid);
      } else {
         _logger.warn("Provider " + providerUuid + " does not have capability metadata.");
         // handling transitions from providers with capability metadata to providers with out capability metadata.
         if (_providerIdToSchemaIdsMap.containsKey(providerUuid)) {
            _logger.info("Clearing existing capability metadata for VASA provider " + providerUuid + " since it is registered with an empty schema.");
            unregisterMetadata(providerUuid);
         }
      }
   }

   /**
    * vasaVersion must be non-null because equals is called on it. For a version other than "1.0",
    * the provider's own schemas are registered first. The legacy system label schema is then
    * registered for every version, as long as the provider has a namespace.
    */
   @Override
   public void registerMetadata(String providerUuid, String vasaVersion)
         throws QsQueryException {
      _logger.info("Registering capability metadata for VASA provider " + providerUuid
            + " and vasa version: " + vasaVersion);
      // For "1.0" only the legacy path runs; no schemas are queried from the provider.
      if (!vasaVersion.equals("1.0")) {
         registerNonLegacyMetadata(providerUuid);
      }
      // If there is no namespace, the method returns here, after any non-legacy registration has
      // already been done, and no legacy schema is added.
      String vendorNamespace = _inventoryService.getVasaProviderNamespace(providerUuid);
      if (vendorNamespace == null) {
         _logger.error("No namespace found for the provider: " + providerUuid);
         return;
      }
      // Keep the provider's own schema ids, since the legacy registration replaces the entry.
      Set<String> ownSchemaIds = vasaVersion.equals("1.0")
         ? null : _providerIdToSchemaIdsMap.get(providerUuid);
      // For a provider with own ids {A, B} whose legacy registration records {L}, the map entry
      // becomes {L}. The merge below then restores it to {A, B, L}.
      registerLegacyMetadata(providerUuid, vendorNamespace);
      // If the legacy step returned early because there were no labels, the current entry is still
      // {A, B}, and the merged entry stays {A, B}.
      if (ownSchemaIds != null) {
         Set<String> merged = new HashSet<>(ownSchemaIds);
         Set<String> current = _providerIdToSchemaIdsMap.get(providerUuid);
         if (current != null) {
            merged.addAll(current);
         }
         _providerIdToSchemaIdsMap.put(providerUuid, merged);
      }
   }

   /**
    * Unregisters every schema id recorded for the provider, one blocking call per id. A provider
    * with no entry is only logged with a warning.
    */
   @Override
   public void unregisterMetadata(String providerUuid) {
      _logger.info("Unregistering capability metadata for VASA provider " + providerUuid);
      try {
         if (!_providerIdToSchemaIdsMap.containsKey(providerUuid)) {
            String errMsg = "Provider with uuid: " + providerUuid + " not found to be currently registered with PBM";
            _logger.warn(errMsg);
            return;
         }
         Set<String> schemaIdentifiers = _providerIdToSchemaIdsMap.get(providerUuid);
         // Each id is unregistered and waited on in turn. An interrupt or failure stops the loop
         // and is logged, not thrown.
         for (String schemaId: schemaIdentifiers) {
            Future<Void> future = new ClientFutureImpl();
            CapabilityMetadataManager capMgr =
                  _pbmService.getCapabilityMetadataManager();
            CapabilityProviderInfo provInfo = new CapabilityProviderInfo(providerUuid,
                  schemaId);
            capMgr.unregisterCapabilityMetadata(provInfo, future);
            future.get();
         }
         // The entry is removed only after all ids succeed, so after a failure it stays, and a
         // later call tries every id again, including those already unregistered.
         _providerIdToSchemaIdsMap.remove(providerUuid);
      } catch (InterruptedException ex) {
         _logger.error("Failed to unregister capability metadata for VASA provider " + providerUuid, ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to unregister capability metadata for VASA provider " + providerUuid, ex);
      }
   }

   /**
    * Register common capability metadata which are not related to any specific VASA provider.
    */
   @Override
   public void registerCommonCapabilityMetadata() {
      String commonCapabilityFile = "CommonCapabilitySchema.xml";
      // A resource name with no leading slash resolves relative to this class's package on the
      // classpath.
      InputStream is  = getClass().getResourceAsStream(commonCapabilityFile);
      if (is == null) {
         _logger.error("Failed to locate common capability metadata file: " + commonCapabilityFile);
         return;
      }

      XMLStreamReader reader = null;
      try {
         reader = new WstxInputFactory().createXMLStreamReader(is);
      } catch (XMLStreamException e) {
         _logger.error("Malformed common capability metadata XML file: " + commonCapabilityFile, e);
         return;
      }

      // The unmarshaller is bound to the version1 VMODL version, so the XML is read as that
      // version's types.
      Unmarshaller unmarshaller = VmodlContext.getContext()
            .createResponseUnmarshaller(VmodlVersionMap.Factory.getVmodlVersionMap()
            .getVersion(version1.class), null);

      CapabilityObjectSchema schema = null;
      try {
         // Any other kind of root object in the XML would fail this cast with a
         // ClassCastException, which is not caught here.
         schema = (CapabilityObjectSchema)unmarshaller.unmarshal(null, reader);
      } catch (XMLStreamException e) {
         _logger.error("Failed to extract object from common capability metadata file", e);
         return;
      } catch (UnmarshallException e) {
         _logger.error("Failed to extract object from common capability metadata file", e);
         return;
      }

      String namespace = schema.getNamespaceInfo().getNamespace();
      // The schema's namespace takes the place of a provider uuid, so common metadata is recorded
      // in the schema id map under that namespace.
      registerCapabilityMetadata(new CapabilityObjectSchema[]{schema}, namespace);

      if (_logger.isDebugEnabled())
         _logger.debug("Registered VMWare common capability metadata.");
   }

   /**
    * Registers capability metadata related to VMWare PMEM capability iff the feature is active.
    */
   @Override
   public void registerPMemCapabilityMetadata() {
       // When the PMem feature is off, nothing is registered and only a debug message is written.
       if (Features.isEnabled("PMem")) {
           try {
               if (_logger.isDebugEnabled())
                   _logger.debug("Registering VMWare PMEM capability metadata.");
               Unmarshaller unmarshaller =
                       VmodlContext.getContext().createResponseUnmarshaller(VmodlVersionMap.Factory.getVmodlVersionMap().
                               getVersion(version1.class), null);
               // The schema file comes from the PMEM default profile entry and is loaded as a
               // resource by registerCapabilityObjectSchema.
               registerCapabilityObjectSchema(DefaultProfileEnums.PMEM.defaultSchemaFile(), unmarshaller);
               if (_logger.isDebugEnabled())
                   _logger.debug("Registered VMWare PMEM capability metadata.");
           } catch (Exception e) {
               // Every exception is logged and swallowed, so a broken PMEM schema does not stop
               // the caller.
               _logger.error("Failed to get object from PMEM capability metadata file", e);
           }
       } else {
           if (_logger.isDebugEnabled()) {
               _logger.debug("PMEM feature is disabled.so no capability metadata");
           }
       }
   }

   /**
    * Registers capability schema from capability metadata schema file
    * @param schemaFile
    *    Capability schema file
    * @param unmarshaller
    *    Unmarshaller object to convert input xml to Capability Object Schema object
    * @return
    *    Returns registered CapabilityObjectSchema object
    * @throws XMLStreamException, UnmarshallException, IOException
    */
   protected CapabilityObjectSchema registerCapabilityObjectSchema(File schemaFile, Unmarshaller unmarshaller)
           throws XMLStreamException, UnmarshallException, IOException {
       // Only the file's name is used: the schema is loaded as a classpath resource next to this
       // class, not read from the file system path.
       Objects.requireNonNull(schemaFile , "Schema file cannot be null");
       // try-with-resources closes the stream on every exit, including the exceptions rethrown
       // below.
       try (InputStream is = getClass().getResourceAsStream(schemaFile.getName())) {
           if (is == null) {
               String message = String.format("Failed to locate capability metadata file: %s", schemaFile);
               _logger.error(message);
               throw new FileNotFoundException(message);
           }
           XMLStreamReader reader = new WstxInputFactory().createXMLStreamReader(is);
           CapabilityObjectSchema schema = (CapabilityObjectSchema) unmarshaller.unmarshal(null, reader);
           // registerCapabilityMetadata logs its own failures and does not throw, so returning the
           // schema does not prove that PBM accepted it.
           registerCapabilityMetadata(new CapabilityObjectSchema[]{schema}, schema.getNamespaceInfo().getNamespace());
           return schema;
       } catch (XMLStreamException | FileNotFoundException | UnmarshallException e) {
           // A missing resource is logged twice, once where it is detected and once here, and is
           // then rethrown as FileNotFoundException.
           _logger.error(String.format("Failed to extract schema object from capability metadata file: %s", schemaFile), e);
           throw e;
       } catch (IOException ioe ){
           _logger.error(String.format("IO Error occured.Failed to extract schema from capability metadata file: %s", schemaFile), ioe);
           throw ioe;
       }
   }


   /**
    * Works in two passes. First it groups the given schemas by schema id and records hint
    * capabilities. Then it registers each group with one blocking manager call. The map entry for
    * the given key is replaced only after all groups succeed. Any exception is logged and not
    * thrown, which leaves the earlier entry in place.
    */
   private void registerCapabilityMetadata(CapabilityObjectSchema[] schemas,
         String providerUuid) {
      try {
         // Create the schema map that keys by schemaId
         Map<String, Set<CapabilityObjectSchema>> schemaMap =
               new HashMap<String, Set<CapabilityObjectSchema>>();
         for(CapabilityObjectSchema schema : schemas) {
            // Null schemas and schemas without namespace info are skipped. If every schema is
            // skipped, no manager call is made and the key is mapped to an empty set.
            if (schema == null || schema.getNamespaceInfo() == null) {
               continue;
            }
            String namespace = schema.getNamespaceInfo().getNamespace();
            String version = schema.getNamespaceInfo().getVersion();
            // Schemas that share a namespace and version get the same id and are registered
            // together. Three schemas, two of which share these values, make two manager calls.
            String schemaId = PBMUtil.getSchemaId(namespace, version);
            Set<CapabilityObjectSchema> schemaSet = schemaMap.get(schemaId);
            if (schemaSet == null) {
               schemaSet = new HashSet<CapabilityObjectSchema>();
               schemaMap.put(schemaId, schemaSet);
            }
            schemaSet.add(schema);
            // Hints are recorded before any registration is made, so they are kept even if a later
            // registration fails.
            saveHintCapabilities(schema);
         }

         Set<String> schemaIdentifiers = new HashSet<>();
         for (Map.Entry<String, Set<CapabilityObjectSchema>> entry : schemaMap.entrySet()) {
            Set<CapabilityObjectSchema> schemaSet = entry.getValue();
            CapabilityObjectSchema[] schema =
                  schemaSet.toArray(new CapabilityObjectSchema[0]);
            String schemaId = entry.getKey();
            CapabilityProviderInfo provInfo = new CapabilityProviderInfo(providerUuid,
                  schemaId);
            CapabilityObjectMetadataInfo metadataInfo = new CapabilityObjectMetadataInfo(
                  ResourceTypeEnum.STORAGE.toString(), schema);

            Future<Void> future = new ClientFutureImpl();
            CapabilityMetadataManager capMgr =
                  _pbmService.getCapabilityMetadataManager();
            capMgr.registerCapabilityMetadata(provInfo, metadataInfo, future);
            // Blocking here means the groups are registered one after another, and a failure stops
            // the groups that follow it.
            future.get();
            schemaIdentifiers.add(schemaId);
         }
         _providerIdToSchemaIdsMap.put(providerUuid, schemaIdentifiers);
      } catch (Exception e) {
         _logger.error("Exception while registering provider: " +
               providerUuid, e);
      }
   }

   /**
    * Adds a namespace$id key for each capability whose hint is Boolean.TRUE. A null hint counts as
    * false. Null or empty category and capability arrays are skipped. Keys are only added and
    * never removed.
    */
   private void saveHintCapabilities(CapabilityObjectSchema schema) {
      CapabilityObjectMetadataPerCategory[] metadataPerCategoryList =
            schema.getCapabilityMetadataPerCategory();
      if (metadataPerCategoryList != null && metadataPerCategoryList.length > 0) {
         for (CapabilityObjectMetadataPerCategory metadataPerCategory : metadataPerCategoryList) {
            CapabilityMetadata[] metadataList = metadataPerCategory.getCapabilityMetadata();
            if (metadataList != null && metadataList.length > 0) {
               for (CapabilityMetadata metadata : metadataList) {
                  if (metadata.getHint() != null && metadata.getHint()) {
                     if (_logger.isDebugEnabled()) {
                        _logger.debug(metadata.getId().getId() + " is a hint " + metadata.getHint());
                     }
                     _hintCapabilities.add(getHintCapabilityKey(metadata));
                  }
               }
            }
         }
      }
   }


   /**
    * Retrieve the allowed values for system label.
    * If there are any system labels present in inventory
    * then we create them in allowed values.
    *
    * @param vendorNamespace
    *    namespace of the vendor
    * @param providerId
    *    id of the provider
    * @return the allowed values, or null if there are no system labels
    */
   private Object getAllowedValues(String vendorNamespace, String providerId) {
      DiscreteSet allowedValues = null;
      // The empty starting set means that a failed label query leads to a null result, just like a
      // null map.
      Set<String> systemLabelsSet = new HashSet<String>();
      try {
         Map<String, String> systemLabelsMap =
            PBMUtil.getAllSystemLabels(_inventoryService, vendorNamespace, providerId);
         // The key set is later copied by toArray, so only the label keys become allowed values.
         systemLabelsSet = systemLabelsMap == null ? null : systemLabelsMap.keySet();
      } catch (QsQueryException ex) {
         _logger.error("Failed to get system labels for provider: " + providerId, ex);
      }

      // Labels {"gold", "silver"} become a DiscreteSet whose values are those two strings. An
      // empty or missing set gives null.
      if (systemLabelsSet != null && systemLabelsSet.size() != 0) {
         allowedValues = new DiscreteSet();
         allowedValues.setValues(systemLabelsSet.toArray());
      }
      return allowedValues;
   }

   /**
    * Matches the instance's namespace and id against keys saved from metadata registered by this
    * object. Keys are kept per instance, not in a static field, and metadata registered by another
    * instance does not count here.
    */
   @Override
   public boolean isHintCapability(CapabilityInstance capInstance) {
      return _hintCapabilities.contains(getHintCapabilityKey(capInstance));
   }

   /**
    * Both overloads must build keys the same way, or the lookup in isHintCapability would never
    * match the keys saved by saveHintCapabilities.
    */
   private String getHintCapabilityKey(CapabilityMetadata metadata) {
      return metadata.getId().getNamespace() + KEY_SEPARATOR + metadata.getId().getId();
   }

   private String getHintCapabilityKey(CapabilityInstance capInstance) {
      return capInstance.getId().getNamespace() + KEY_SEPARATOR + capInstance.getId().getId();
   }
}
