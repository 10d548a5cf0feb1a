/*
 * Stand-in for SMS's QueryMapper: what SMS knows of its VASA providers (from the SMS container)
 * and of their documents in the in-process query service.
 */
package com.vmware.vim.sms.qs;

import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.query.client.impl.QueryService;
import com.vmware.vim.sms.domain.storage.StorageCapability;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.util.SmsLocalService;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class QueryMapper {

   private static final QueryMapper INSTANCE = new QueryMapper();

   private QueryMapper() {
   }

   public static QueryMapper getInstance() {
      return INSTANCE;
   }

   /** @return a VasaProviderInfo (uid, namespace) of each provider SMS has synced */
   public Object[] retrieveVendorProviderInfo() throws Exception {
      List<VasaProviderInfo> result = new ArrayList<VasaProviderInfo>();
      SmsLocalService sms = SmsLocalService.getInstance();
      if (sms != null) {
         for (String id : sms.getPolicyManager().queryAllProvidersHavingSyncData()) {
            VasaProviderInfo info = new VasaProviderInfo();
            info.setUid(id);
            info.setNamespace(sms.getProviderNamespace(id));
            result.add(info);
         }
      }
      return result.toArray();
   }

   /** @return the ids of the provider's documents in the query service */
   public List<URI> retrieveAllDocuments(String providerUid, String namespace,
         boolean includeDeleted) {
      return QueryService.getInstance().getDocumentIds(providerUid);
   }

   /** @return the document of that id, or null */
   public Document retrieveVasaDocumentByQsId(URI qsId, String namespace) throws Exception {
      String xml = QueryService.getInstance().getDocument(qsId);
      if (xml == null) {
         return null;
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
   }

   /** @return the namespaces of the providers SMS has synced */
   public List<String> retrieveProviderNamespaces() throws Exception {
      List<String> namespaces = new ArrayList<String>();
      for (Object info : retrieveVendorProviderInfo()) {
         String namespace = ((VasaProviderInfo) info).getNamespace();
         if (!namespaces.contains(namespace)) {
            namespaces.add(namespace);
         }
      }
      return namespaces;
   }

   /**
    * @return for each of the namespaces, the storage capabilities (VASA 1.0 system labels) of
    *         the providers of that namespace, each a map of its "id", "name" and "detail"
    */
   @SuppressWarnings("rawtypes")
   public Map<String, List> queryProviderCapabilities(List<String> namespaces)
         throws Exception {
      Map<String, List> result = new LinkedHashMap<String, List>();
      SmsLocalService sms = SmsLocalService.getInstance();
      for (String namespace : namespaces) {
         List<Map<String, String>> capabilities = new ArrayList<Map<String, String>>();
         if (sms != null) {
            PolicyManager policyManager = sms.getPolicyManager();
            for (String id : policyManager.queryAllProvidersHavingSyncData()) {
               if (!namespace.equals(sms.getProviderNamespace(id))) {
                  continue;
               }
               for (StorageCapability capability : policyManager.queryStorageCapability(id)) {
                  HashMap<String, String> map = new HashMap<String, String>();
                  map.put("id", capability.getUniqueIdentifier());
                  map.put("name", capability.getCapabilityName());
                  map.put("detail", capability.getCapabilityDetail());
                  capabilities.add(map);
               }
            }
         }
         result.put(namespace, capabilities);
      }
      return result;
   }
}
