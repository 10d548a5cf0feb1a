/*
 * Stores capability metadata for providers as XML documents in a query service and reads it back
 * with XQuery-style queries. Registration serializes the provider info and the metadata and hands
 * them to a PBMQsProvider that is keyed by an id built from the schema id, the provider uuid and
 * the server GUID. Unregistration and bulk removal go through the same map, which is static and
 * therefore shared by all instances. Each construction adds whatever
 * PBMQsProvider.retrieveProviderInfo returns for the id prefix. Reads go through a PBMQsClient,
 * and the returned streams are parsed into VMODL objects by named properties.
 */
package com.vmware.pbm.capability.impl;

import com.vmware.pbm.capability.SchemaService;
import com.vmware.pbm.qs.PBMQsClient;
import com.vmware.pbm.qs.PBMQsProvider;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvSvcSchemaService implements SchemaService {

   private static final Logger _log = LoggerFactory.getLogger(InvSvcSchemaService.class);
   private static final String CAPABILITY_METADATA_PROVIDER_ROOT_NODE_NAME = "PBMCapabilityMetadataProvider";
   private static final String QSID_SEPERATOR = ":";
   /**
    * Evaluates to "urn:vmomi:PBMCapabilityMetadataProvider:". Generated ids and the constructor's
    * lookup of existing providers both depend on it, so they must keep the same prefix to match.
    */
   private static final String CAPABILITY_METADATA_PROVIDER_QS_UID_PREFIX = "urn:vmomi:" +
                                                                            CAPABILITY_METADATA_PROVIDER_ROOT_NODE_NAME +
                                                                            QSID_SEPERATOR;
   /**
    * Maps each full provider id to its provider. queryProviderIds and queryAtomFeedQsProviderIds
    * read their results from its keys.
    */
   private static final Map<String, PBMQsProvider> _capProviders = new ConcurrentHashMap<>();
   private final PBMQsClient _qsClient;
   public InvSvcSchemaService() {
      _qsClient = new PBMQsClient();
      // putAll replaces any entry that already has the same id, so repeated construction does not
      // duplicate keys.
      _capProviders.putAll(PBMQsProvider.retrieveProviderInfo(CAPABILITY_METADATA_PROVIDER_QS_UID_PREFIX));
   }

   /**
    * urn:vmomi:PBMCapabilityMetadataProvider:schemaId:providerUuid:serverGUID
    */
   private String generateQsProviderId(final String providerUuid, final String schemaId) {
      // For example, schemaId "s1", providerUuid "p1" and server GUID "g" give
      // "urn:vmomi:PBMCapabilityMetadataProvider:s1:p1:g".
      final StringBuffer qsId = new StringBuffer(CAPABILITY_METADATA_PROVIDER_QS_UID_PREFIX);
      qsId.append(schemaId); qsId.append(QSID_SEPERATOR);
      qsId.append(providerUuid); qsId.append(QSID_SEPERATOR);
      qsId.append(PBMUtils.getServerGuid());
      return qsId.toString();
   }

   @Override
   public void registerCapabilityMetadata(final CapabilityProviderInfo providerInfo,
                                          final CapabilityObjectMetadataInfo capabilityMetadata) {
      // The id depends only on the schema id, the provider uuid and the server GUID. Registering
      // the same provider again therefore reuses its PBMQsProvider and adds content to it instead
      // of creating a second one.
      final String qsProviderId = generateQsProviderId(providerInfo.getProviderUuid(), providerInfo.getSchemaId());
      PBMQsProvider qsProvider = _capProviders.get(qsProviderId);
      if (qsProvider == null) {
         qsProvider =  new PBMQsProvider(qsProviderId, true);
         _capProviders.put(qsProviderId, qsProvider);
      }
      addCapabilityMetadata(providerInfo, capabilityMetadata, qsProvider);
      _log.info("Capability provider with uuid: {} registered with PBM", qsProviderId);
   }

   private void addCapabilityMetadata(final CapabilityProviderInfo providerInfo,
                                      final CapabilityObjectMetadataInfo metadataInfo,
                                      final PBMQsProvider qsProvider
                                      ) {
      final String serializedProviderInfoXML = QsUtils.serializeObject(providerInfo);
      final String serializedMetadataXML = QsUtils.serializeObject(metadataInfo);
      // The provider info XML comes first and the metadata XML follows in one string. It is stored
      // under the root node PBMCapabilityMetadataProvider, which every query below uses as its
      // document root, so the node name and the query paths must agree.
      final String serializeProviderAndMetadata = serializedProviderInfoXML + serializedMetadataXML;
      qsProvider.addContent(qsProvider.getProviderUuid(), CAPABILITY_METADATA_PROVIDER_ROOT_NODE_NAME, serializeProviderAndMetadata);
   }

   @Override
   public boolean removeAllCapabilityMetadata() {
      // An empty map counts as success, with nothing to delete.
      if (_capProviders.isEmpty()) {
         _log.debug("[removeAllCapabilityMetadataDocuments] No metadata to remove.");
         return true;
      }
      Iterator<Map.Entry<String, PBMQsProvider>> it = _capProviders.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, PBMQsProvider> entry = it.next();
         try {
            // The key is parsed as a URI. A key that is not a valid URI throws here and is handled
            // like a failed delete.
            entry.getValue().deleteContent(new URI(entry.getKey()));
            // An entry is removed only after its delete succeeds, so failed providers stay in the
            // map and a later call tries them again. The method returns true even when some
            // deletions fail.
            it.remove();
               _log.info("[removeAllCapabilityMetadataDocuments] Metadata deleted for provider with uuid: {}", entry.getKey());
         } catch (final Exception e) {
            _log.error("[removeAllCapabilityMetadataDocuments] Ignoring the exception while removing metadata for provider: "+ entry.getKey(), e);
            // Continue with the remaining providers.
         }
      }
      return true;
   }

   /**
    * Escapes a value for use inside a double-quoted XQuery string literal.
    */
   private static String escapeXQueryLiteral(final String value) {
      if (value == null) {
         return null;
      }
      // "&" is replaced first so the ampersands added for quotes are not escaped a second time.
      // Example: a"b becomes a&quot;b.
      return value.replace("&", "&amp;").replace("\"", "&quot;");
   }

   private String buildFetchQuery(final ResourceType resourceType, final String vendorUuid) {
      final StringBuffer buffer = new StringBuffer();
      buffer.append(" let $targetSet :=  /PBMCapabilityMetadataProvider");

      // Builds the predicate. A resource type of "STORAGE" alone gives
      // [CapabilityObjectMetadataInfo/resourceType="STORAGE"]. A vendor uuid of "v1" alone gives
      // [CapabilityObjectMetadataInfo/capabilitySchema/vendorInfo/vendorUuid="v1"]. With both, the
      // two tests are joined by " and " inside one pair of brackets.
      boolean resourceTypePresent = false;
      if (resourceType != null) {
         resourceTypePresent = true;
         buffer.append("[CapabilityObjectMetadataInfo/resourceType=\"");
         buffer.append(escapeXQueryLiteral(resourceType.getResourceType()));
         buffer.append("\"");
      }

      boolean vendorUuidPresent = false;
      if (vendorUuid != null) {
         vendorUuidPresent = true;
         if (resourceTypePresent) {
            buffer.append(" and ");
         } else {
            buffer.append("[");
         }

         buffer.append("CapabilityObjectMetadataInfo/capabilitySchema/vendorInfo/vendorUuid=\"");
         buffer.append(escapeXQueryLiteral(vendorUuid)); buffer.append("\"");
      }

      // The bracket is closed only if one was opened. With neither filter, the path selects every
      // provider document.
      if (resourceTypePresent || vendorUuidPresent ) {
         buffer.append("]");
      }
      buffer.append("\n");
      // Each item carries its document's qs:id together with the namespace and
      // capabilityMetadataPerCategory elements that fetchCapabilityMetadataPerCategory later reads
      // back.
      buffer.append(" let $items := for $target in $targetSet\n");
      buffer.append("    return <item qs:id=\"{$target/@qs:id}\">");
      buffer.append("{$target/CapabilityObjectMetadataInfo/capabilitySchema/namespaceInfo/namespace}");
      buffer.append("{$target/CapabilityObjectMetadataInfo/capabilitySchema/capabilityMetadataPerCategory}</item>");
      final String fetchQuery = buffer.toString();
      _log.info("Query is {}", fetchQuery);
      return fetchQuery;
   }
   @Override
   public Map<String, ArrayList<CapabilityObjectSchema>> fetchCapabilitySchema(
                                                                                     final String vendorUuid,
                                                                                     final String[] lineOfService) {
      throw new NotImplemented();
   }

   @Override
   public Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> fetchCapabilityMetadataPerCategory(
                                                                                     final ResourceType resourceType,
                                                                                     final String vendorUuid,
                                                                                     final boolean isDataService) {

      // buildFetchQuery only defines let variables. The namespace declarations for this operation
      // come before it, and QsUtils.finalReturn is appended after it to make up the full query.
      final String query = buildFetchQuery(resourceType, vendorUuid);

      final Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM", null);

      final InputStream is = this._qsClient.executeNakedQueryWithOptions(
                                                           QsUtils.getNamespaceDecls("fetchCapabilityMetadataPerCategory") + "\n"
                                                           + query + "\n" + QsUtils.finalReturn, queryOptions);

      // These property fields are resolved by name from the VMODL type map. The namespace field
      // serves as the map key and the capabilityMetadataPerCategory field supplies the values,
      // matching the element names placed in each item.
      final DataObjectType capabilityObjectSchemaType =
            (DataObjectType) VmodlTypeMap.Factory.getTypeMap().getVmodlType(CapabilityObjectSchema.class);

      final VmodlField capabilityMetadataPerCategoryField =
            capabilityObjectSchemaType.getProperty("capabilityMetadataPerCategory");

      final DataObjectType namespaceInfoType =
            (DataObjectType) VmodlTypeMap.Factory.getTypeMap().getVmodlType(CapabilityObjectSchema.NamespaceInfo.class);

      final VmodlField namespaceField =  namespaceInfoType.getProperty("namespace");

      final Map<String, ArrayList<CapabilityObjectMetadataPerCategory>> keyedMeta =
      QsUtils.<String, CapabilityObjectMetadataPerCategory>getKeyedPropertiesFromStream(is,
            namespaceField, capabilityMetadataPerCategoryField);

      return keyedMeta;
   }

   @Override
   public void unregisterCapabilityMetadata(final CapabilityProviderInfo providerInfo) {
      final String qsProviderId = generateQsProviderId(providerInfo.getProviderUuid(), providerInfo.getSchemaId());
      // An id that is not registered is only logged. The log shows the provider uuid, not the full
      // id.
      if (!_capProviders.containsKey(qsProviderId)) {
         _log.warn("Provider with uuid: {} not found to be currently registered with PBM", providerInfo.getProviderUuid());
         return; // Nothing to be done.
      }
      final PBMQsProvider qsProvider = _capProviders.get(qsProviderId);
      // The provider is unregistered before its entry leaves the map.
      qsProvider.unregisterPbmProvider();
      _capProviders.remove(qsProviderId);
   }

   @Override
   public List<ResourceType> fetchResourceTypes() {
      final String targetDocument = "/PBMCapabilityMetadataProvider/CapabilityObjectMetadataInfo";
      final String reqProp = "resourceType";
      final String[] requestedProperty = new String[]{reqProp};

      final Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM", null);

      final InputStream is = this._qsClient.executeQueryWithOptions(targetDocument, requestedProperty, queryOptions);
      final DataObjectType type =
            (DataObjectType) VmodlTypeMap.Factory.getTypeMap().getVmodlType(CapabilityObjectMetadataInfo.class);

      final VmodlField field = type.getProperty("resourceType");
      final ArrayList<String> metadata = QsUtils.getPropertiesFromStream(is, field);
      // Returns null rather than an empty list when nothing is found, so callers must check for
      // null.
      if (metadata == null || metadata.size() <= 0) {
         return null;
      }

      List<ResourceType> resTypes = new ArrayList<ResourceType>();
      // Each returned value becomes one ResourceType, and this code removes no duplicates.
      for (String rt : metadata) {
         resTypes.add(new ResourceType(rt));
      }

      return resTypes;
   }

   @Override
   public List<CapabilityObjectMetadataInfo> fetchCapabilityMetadata(ResourceType resType) {

      String targetDocument = null;
      if (resType != null) {
         // For "STORAGE" this gives
         // /PBMCapabilityMetadataProvider[CapabilityObjectMetadataInfo/resourceType="STORAGE"]. A
         // null type selects every provider document instead.
         targetDocument = String.format("/PBMCapabilityMetadataProvider[CapabilityObjectMetadataInfo/resourceType=\"%1s\"]", escapeXQueryLiteral(resType.getResourceType()));
      } else {
         targetDocument = "/PBMCapabilityMetadataProvider";
      }
      String reqProp = "CapabilityObjectMetadataInfo";
      final String[] requestedProperty = new String[]{reqProp};
      final Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM", null);

      final InputStream is = this._qsClient.executeQueryWithOptions(targetDocument, requestedProperty, queryOptions);
      // The field to read is derived from a new CapabilityObjectMetadataInfo instance.
      final List<CapabilityObjectMetadataInfo> mdInfo =
            QsUtils.<CapabilityObjectMetadataInfo>getPropertiesFromStream(is, QsUtils.<CapabilityObjectMetadataInfo>getVmodlField(new CapabilityObjectMetadataInfo()));
      return mdInfo;
   }

   @Override
   public String[] queryProviderIds() {
      // Copies the current keys into a snapshot. A HashSet keeps no defined order.
      final Set<String> providerUids = new HashSet<String>(_capProviders.keySet());
      return providerUids.toArray(new String[0]);
   }

   @Override
   public String[] queryAtomFeedQsProviderIds() {
      final ArrayList<String> qsProviderIdList = new ArrayList<String>();
      // Returns the same full ids as queryProviderIds, each one already colon-separated, in the
      // map's iteration order.
      for (final Map.Entry<String, PBMQsProvider> entry : _capProviders.entrySet()) {
         final String qsProviderId = entry.getKey();
         qsProviderIdList.add(qsProviderId);
      }
      return qsProviderIdList.toArray(new String[0]);
   }
}
