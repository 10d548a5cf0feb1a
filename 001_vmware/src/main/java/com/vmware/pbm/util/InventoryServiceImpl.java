/*
 * Answers inventory and policy-data questions by filling XQuery templates, running them through
 * one query service client, and turning the streamed results into strings or vmodl objects. Each
 * public method follows the same path: format a template with escaped parameters, build query
 * options naming the source ("vpx" for datastore and virtual machine queries, "PBM" for profiles,
 * associations and compliance data), execute the query, then parse the stream with QsUtils. The
 * client created in the constructor is the only shared state, and the methods need no particular
 * call order.
 */
package com.vmware.pbm.util;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.qs.PBMQsClient;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.DatastoreType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Inventory Service
 */
public class InventoryServiceImpl implements InventoryService {

   /**
    * Created once in the constructor and reused by every query method.
    */
   private PBMQsClient _qsClient;

   /**
    * Placed between XQuery lines so the concatenated query keeps its line structure.
    */
   private static final String QS_NEW_LINE = "\n";

   /**
    * Two %s slots, filled with the VSAN and VVOL type values; the query returns the qs:id of each
    * Datastore whose summary type matches either.
    */
   private static String QUERY_GET_ALL_OBJECT_STORAGE_DS_QS_IDS =
         "(: Query name: pbm-query-getAllObjectStorageDatastoresQsIds :)" // NOPMD
            + "declare default element namespace \"urn:vim25\";" + QS_NEW_LINE // NOPMD
            + "declare namespace qs = \"urn:vmware:queryservice\";" + QS_NEW_LINE // NOPMD
            + "for $doc in //Datastore where $doc/summary/type = '%s' or " + QS_NEW_LINE // NOPMD
            + "$doc/summary/type = '%s'" + QS_NEW_LINE // NOPMD
            + "   return  <item>{data($doc/@qs:id)}</item>";  // NOPMD

   /**
    * One %s slot for a full datastore qs:id, placed inside single quotes; the query returns that
    * datastore's summary type.
    */
   private static String QUERY_GET_DS_TYPE =
         "(: Query name: pbm-query-getDatastoreType :)" // NOPMD
            + "declare default element namespace \"urn:vim25\";" + QS_NEW_LINE // NOPMD
            + "declare namespace qs = \"urn:vmware:queryservice\";" + QS_NEW_LINE // NOPMD
            + "for $doc in //Datastore[@qs:id = '%s']" + QS_NEW_LINE // NOPMD
            + "return <item>{data($doc/summary/type)}</item>"; // NOPMD

   /**
    * Three %s slots in order: the server GUID for the VM check, the same GUID for the disk check,
    * and a comma-separated list of quoted "type#id" strings. An entity of type "virtualMachine" is
    * reported when no VirtualMachine has the built qs:id. Any other type is read as
    * "vmId:deviceKey" and reported when that VM has no VirtualDisk device with that key. Each
    * reported entity comes back as its original "type#id" string.
    */
   private static String QUERY_GET_DELETED_ENTITIES =
         "(: Query name: pbm-query-getDeletedEntities :)" // NOPMD
            + "declare default element namespace \"urn:vim25\";" + QS_NEW_LINE // NOPMD
            + "declare namespace qs = \"urn:vmware:queryservice\";" + QS_NEW_LINE // NOPMD
            + "declare function local:isVmExists($id as xs:string)" + QS_NEW_LINE // NOPMD
            + "as xs:string" + QS_NEW_LINE // NOPMD
            + "{" + QS_NEW_LINE // NOPMD
            + "let $qsId := fn:concat(\"urn:vmomi:VirtualMachine:\", $id, \":%s\")" + QS_NEW_LINE // NOPMD
            + "let $exists := (" + QS_NEW_LINE // NOPMD
            + "for $doc in /VirtualMachine[@qs:id = $qsId]" + QS_NEW_LINE // NOPMD
            + "return if ($doc != \"\") then \"true\" else \"false\")" + QS_NEW_LINE // NOPMD
            + "return if ($exists = \"true\") then \"true\" else \"false\"" + QS_NEW_LINE // NOPMD
            + "};" + QS_NEW_LINE // NOPMD
            + "declare function local:isVmdkExists($id as xs:string)" + QS_NEW_LINE // NOPMD
            + "as xs:string" + QS_NEW_LINE // NOPMD
            + "{" + QS_NEW_LINE // NOPMD
            + "let $vmId := fn:substring-before($id, ':')" + QS_NEW_LINE // NOPMD
            + "let $key := fn:substring-after($id, ':')" + QS_NEW_LINE // NOPMD
            + "let $qsId := fn:concat(\"urn:vmomi:VirtualMachine:\", $vmId, \":%s\")" + QS_NEW_LINE // NOPMD
            + "let $vm := /VirtualMachine[@qs:id=$qsId]" + QS_NEW_LINE // NOPMD
            + "let $isExist := (" + QS_NEW_LINE // NOPMD
            + "for $device in $vm/config/hardware/device" + QS_NEW_LINE // NOPMD
            + "return" + QS_NEW_LINE // NOPMD
            + "if ($device/key = $key and $device/@xsi:type = \"VirtualDisk\" ) then" + QS_NEW_LINE // NOPMD
            + "\"true\"" + QS_NEW_LINE // NOPMD
            + "else ( \"\" )" + QS_NEW_LINE // NOPMD
            + ")" + QS_NEW_LINE // NOPMD
            + "return if ($isExist = \"true\") then" + QS_NEW_LINE // NOPMD
            + "\"true\"" + QS_NEW_LINE // NOPMD
            + "else ( \"false\" )" + QS_NEW_LINE // NOPMD
            + "};" + QS_NEW_LINE // NOPMD
            + "let $delEntities :=" + QS_NEW_LINE // NOPMD
            + "for $entity in (%s)" + QS_NEW_LINE // NOPMD
            + "let $type := fn:substring-before($entity, '#')" + QS_NEW_LINE // NOPMD
            + "let $id := fn:substring-after($entity, '#')" + QS_NEW_LINE // NOPMD
            + "return" + QS_NEW_LINE // NOPMD
            + "if ($type = \"virtualMachine\")" + QS_NEW_LINE // NOPMD
            + "then" + QS_NEW_LINE // NOPMD
            + "let $ret := local:isVmExists($id)" + QS_NEW_LINE // NOPMD
            + "return if ($ret != \"true\") then <item>{$entity}</item> else ()" + QS_NEW_LINE // NOPMD
            + "else" + QS_NEW_LINE // NOPMD
            + "let $ret := local:isVmdkExists($id)" + QS_NEW_LINE // NOPMD
            + "return if ($ret != \"true\") then <item>{$entity}</item> else ()" + QS_NEW_LINE // NOPMD
            + "return $delEntities";

   /**
    * Returns each stored CapabilityBasedProfile element; the caller prepends the namespace
    * declarations.
    */
   private static final String QUERY_ALL_PROFILES =
         "for $doc in /PBMCapabilityBasedProfile" + QS_NEW_LINE
            + "    return  <item>{$doc/CapabilityBasedProfile}</item>";  // NOPMD

   /**
    * One %s slot for the profile uniqueId inside double quotes; returns every ServerObjectRef
    * listed under the matching AssociationService documents.
    */
   private static final String QUERY_ALL_ASSOCIATED_ENTITIES_FOR_PROFILE =
         // Find all association services matching the uniqueId
         // and find all their associations
         "let $targetSet := /AssociationService[ProfileId/uniqueId=\"%s\"]" + QS_NEW_LINE
               + "    for $target in $targetSet" + QS_NEW_LINE
               + "       for $entity in $target/associations/ServerObjectRef" + QS_NEW_LINE
               + "             return <item> {$entity} </item>" + QS_NEW_LINE  ;

   /**
    * Returns each stored RollupComplianceResult element.
    */
   private static final String QUERY_ALL_ROLLUP_COMPLIANCE_RESULTS =
         "for $doc in /PBMRollupComplianceResult" + QS_NEW_LINE
            + "    return  <item>{$doc/RollupComplianceResult}</item>";

   /**
    * Returns the text value of each PBMDatastoreEntitiesComplianceComputer document, which the
    * caller reads as datastore qs ids.
    */
   private static final String QUERY_ALL_DATASTORE_COMPUTE_COMPLIANCE =
         "for $doc in /PBMDatastoreEntitiesComplianceComputer" + QS_NEW_LINE
            + "    return  <item>{data($doc)}</item>";  // NOPMD

   public InventoryServiceImpl() {
      _qsClient = new PBMQsClient();
   }

   /**
    * Escapes a value for use inside an XQuery string literal delimited by the given quote.
    */
   private static String escapeXQueryLiteral(String value, char quote) {
      // Null passes through unchanged, and String.format then renders it as "null".
      if (value == null) {
         return null;
      }
      String quoteStr = String.valueOf(quote);
      // Ampersands are replaced first so the "&amp;" produced is not escaped again. A quote is
      // doubled, which is how XQuery writes a delimiter quote inside a literal. Example: a"b&c
      // with '"' becomes a""b&amp;c.
      return value.replace("&", "&amp;").replace(quoteStr, quoteStr + quoteStr);
   }

   @Override
   public List<String> getAllObjectStorageDatastoresQsIds() {
      // VSAN fills the first type slot and VVOL the second.
      String query = String.format(QUERY_GET_ALL_OBJECT_STORAGE_DS_QS_IDS,
         DatastoreType.VSAN.getValue(), DatastoreType.VVOL.getValue());
      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("vpx", null);
      InputStream resultIs = _qsClient.executeNakedQueryWithOptions(query, queryOptions);
      return QsUtils.getStringFromStream(resultIs);
   }

   @Override
   public List<ServerObjectRef> getDeletedEntities(ServerObjectRef[] entities) {
      // An empty array is rejected up front because the trailing-separator trim below needs at
      // least one entry.
      if (entities.length == 0) {
         throw new InvalidArgument("entities");
      }
      // The same GUID fills both GUID slots of the query.
      String vcGuid = PBMUtils.getVcServerGuid();
      StringBuilder sb = new StringBuilder();
      // Each entity becomes a quoted "objectType#key" followed by ", ". For example, keys vm-1 and
      // vm-2 give "virtualMachine#vm-1", "virtualMachine#vm-2", plus a trailing separator.
      for (ServerObjectRef entity : entities) {
         sb.append("\"");
         sb.append(escapeXQueryLiteral(entity.getObjectType(), '"'));
         sb.append("#");
         sb.append(escapeXQueryLiteral(entity.getKey(), '"'));
         sb.append("\", ");
      }
      int len = sb.length();
      // Drops the final ", " so the XQuery sequence ends on the last entity.
      sb.delete(len - 2, len);
      String query = String.format(QUERY_GET_DELETED_ENTITIES, vcGuid, vcGuid, sb.toString());
      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("vpx", null);
      InputStream resultIs = _qsClient.executeNakedQueryWithOptions(query, queryOptions);
      List<String> deletedEntities = QsUtils.getStringFromStream(resultIs);
      List<ServerObjectRef> returnList = new ArrayList<>();
      // Returned references carry this GUID, which comes from a separate call from the one used to
      // build the qs ids.
      String serverGuid = PBMUtils.getServerGuid();
      for (String deletedEntity : deletedEntities) {
         // Splits each result back into object type (index 0) and key (index 1).
         String[] split = deletedEntity.split("#");
         returnList.add(new ServerObjectRef(
            split[0], split[1], serverGuid));
      }
      return returnList;
   }

   @Override
   public List<CapabilityBasedProfile> getAllProfiles() {

      // The "PBM" source selects stored policy data, not the "vpx" inventory.
      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM", null);

      // The query text is the namespace declarations for the named query, followed by the profile
      // query.
      InputStream is = _qsClient.executeNakedQueryWithOptions(
            QsUtils.getNamespaceDecls("getAllProfiles") + QS_NEW_LINE + QUERY_ALL_PROFILES + QS_NEW_LINE, queryOptions);

      // A fresh instance is handed to QsUtils.getVmodlField to describe the element type that each
      // item is parsed into.
      List<CapabilityBasedProfile> profiles = QsUtils.getPropertiesFromStream(is,
            QsUtils.getVmodlField(new CapabilityBasedProfile()));

      return profiles;

   }

   @Override
   public List<EntityAssociationData> getAssociations(ProfileId profileId) {
      List<EntityAssociationData> eaDataList = new ArrayList<EntityAssociationData>();
      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM", null);
      // The uniqueId is escaped for the double-quoted literal in the template.
      String query = String.format(QUERY_ALL_ASSOCIATED_ENTITIES_FOR_PROFILE,
            escapeXQueryLiteral(profileId.getUniqueId(), '"'));

      InputStream is = _qsClient.executeNakedQueryWithOptions(
            QsUtils.getNamespaceDecls("getAssociations") + QS_NEW_LINE + query + QS_NEW_LINE, queryOptions);

      List<ServerObjectRef> entities = QsUtils.getPropertiesFromStream(is,
            QsUtils.getVmodlField(new ServerObjectRef()));

      // Each returned entity is paired with the requested profile id.
      for (ServerObjectRef entity : entities) {
         EntityAssociationData eaData = new EntityAssociationData(entity, profileId, false);
         eaDataList.add(eaData);
      }
      return eaDataList;

   }

   @Override
   public List<RollupComplianceResult> getAllRollupComplianceResults() {

      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM", null);

      InputStream is = _qsClient.executeNakedQueryWithOptions(
            QsUtils.getNamespaceDecls("getAllRollupComplianceResults") + QS_NEW_LINE
               + QUERY_ALL_ROLLUP_COMPLIANCE_RESULTS + QS_NEW_LINE, queryOptions);

      // Each item is parsed the same way as profiles, using RollupComplianceResult as the element
      // type.
      List<RollupComplianceResult> rollupList = QsUtils.getPropertiesFromStream(is,
            QsUtils.getVmodlField(new RollupComplianceResult()));

      return rollupList;

   }


   /*
    * Returns a list of datastore QS id for which compliance computation is needed,
    * as persisted in QS.
    */
   @Override
   public List<String> getAllDatastoreQsIdsForComputeCompliance() {

      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("PBM", null);

      InputStream is = _qsClient.executeNakedQueryWithOptions(
            QsUtils.getNamespaceDecls("getAllDatastoreQsIdsForComputeCompliance") + QS_NEW_LINE
               + QUERY_ALL_DATASTORE_COMPUTE_COMPLIANCE + QS_NEW_LINE, queryOptions);

      // Each item's text becomes one string in the list.
      List<String> datastoreQsIdList = QsUtils.getStringFromStream(is);

      return datastoreQsIdList;

   }

   @Override
   public String getDatastoreType(String datastoreMoref) {
      // Expands the moref into a full qs:id; for example "datastore-12" becomes
      // "urn:vmomi:Datastore:datastore-12:" followed by the vCenter GUID.
      datastoreMoref = String.format(
         "urn:vmomi:Datastore:%s:%s",
         datastoreMoref, PBMUtils.getVcServerGuid());
      // Escaped for the single-quoted literal in the template.
      String query = String.format(QUERY_GET_DS_TYPE, escapeXQueryLiteral(datastoreMoref, '\''));
      Map<String, Object> queryOptions = QsUtils.buildQueryOptions("vpx", null);
      InputStream resultIs = _qsClient.executeNakedQueryWithOptions(query, queryOptions);
      // A null stream returns null without parsing.
      if (resultIs == null) {
         return null;
      }
      ArrayList<String> list = QsUtils.getStringFromStream(resultIs);
      // Only a single match yields a type; zero or several matches return null.
      if (list.size() == 1) {
         return list.get(0);
      }
      return null;
   }
}
