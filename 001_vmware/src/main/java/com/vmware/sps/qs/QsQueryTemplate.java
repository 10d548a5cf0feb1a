package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.sps.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static template class for running queries from the configured query file against QS.
 *
 */
public class QsQueryTemplate {

   private static final Log _logger = LogFactory.getLog(QsQueryTemplate.class);

   private static final String QS_ID_SEPERATOR = ":";
   /**
    * Repairing namespaces makes the writer declare prefixes the marshaller uses, so output parses
    * standalone.
    */
   private static XMLOutputFactory _outFactory = new WstxOutputFactory();

   static {
      _outFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
   }

   /**
    * Parses the query result based on input callback, use it when you already
    * get the query string before calling query().
    *
    * @param query             Query string
    * @param queryVariables    Variables need to be replaced in the query string
    * @param queryValues       Values of the variables
    * @param callback          Callback to parse the query result
    * @param productNameSpace  Product namespace the query is executed in
    * @return Object
    * @throws QsQueryException Input stream is badly formatted and cannot be parsed
    */
   public static Object queryWithQueryStr(String query,
                                          String[] queryVariables, String[] queryValues,
                                          QsQueryResultCallback callback,
                                          String productNameSpace)
         throws QsQueryException {

      InputStream in = null;

      try {
         // Variables are regular expressions and values are replacement strings, so "$" or "\" in
         // a value must be escaped. Values must be at least as many as variables.
         for (int i = 0; i < queryVariables.length; i++) {
            query = query.replaceAll(queryVariables[i], queryValues[i]);
         }
         in = SpsQsProvider.executeQueryAndGetInputStream(query, productNameSpace, null);
         return callback.resolveQueryResult(in);
      }
      finally {
         // A failure to close is only logged, so it never hides the result or the original
         // exception.
         try {
            if (in != null) {
               in.close();
            }
         }
         catch (Exception ex) {
            _logger.error("Shouldn't happen here: got exception when trying to close input stream of SPS Query Service Provider ", ex);
         }
      }
   }

   /**
    * Parses the query result based on options and input callback, basically
    * use it when you already get the query string before calling query().
    *
    * @param  query            Query string
    *  @param queryVariables    Variables need to be replaced in the query string
    *  @param queryValues       Values of the variables
    * @param callback          Callback to parse the query result
    * @param productNameSpace  Product namespace the query is executed in
    * @param  extraOptions     extraOptions A map with extra parameters
    * @return Object
    * @throws QsQueryException Input stream is badly formatted and cannot be parsed
    */
   public static Object queryWithQueryStrAndOptions(String query,
            String[] queryVariables, String[] queryValues,
            QsQueryResultCallback callback, String productNameSpace,
            Map<String, Object> extraOptions)
         throws QsQueryException {

      InputStream in = null;

      try {
         for (int i = 0; i < queryVariables.length; i++) {
            query = query.replaceAll(queryVariables[i], queryValues[i]);
         }

         in = SpsQsProvider.executeQueryAndGetInputStream(query, productNameSpace, extraOptions);
         return callback.resolveQueryResult(in);
      }
      finally {
         try {
            if (in != null) {
               in.close();
            }
         }
         catch (Exception ex) {
            _logger.error("Shouldn't happen here: got exception when trying to close input stream of SPS Query Service Provider ", ex);
         }
      }
   }

   /**
    * Parses the query result based on input callback and query name. Fetches the proper query string from
    * the configured query file and runs the query.
    *
    * @param queryName         Name of the query that we need to parse, as specified in the query file
    * @param queryVariables    Variables need to be replaced in the query string
    * @param queryValues       Values of the variables
    * @param callback          Callback to parse the query result
    * @return Object
    * @throws QsQueryException Input stream is badly formatted and cannot be parsed
    */
   public static Object query(String queryName, String[] queryVariables,
         String[] queryValues, QsQueryResultCallback callback) throws QsQueryException {
      // Looks up the query text and its namespace by name in the configured query file.
      String path = SpsConfiguration.getQueryFile();// configure中查询文件路径
      QueryUnit queryUnit = SpsQsProvider.findQueryWithName(path, queryName); // 找到query元素
      return queryWithQueryStr(queryUnit.getQueryStr(), queryVariables,
            queryValues,
            callback,
            queryUnit.getProductNamespace());
   }


   /**
    * Parses the query result based on input callback, query name and options
    * Fetches the proper query string from the configured query file and runs the query.
    *
    * @param  queryName        Name of the query that we need to parse, as specified in the query file
    * @param  queryVariables   Variables need to be replaced in the query string
    * @param  queryValues      Values of the variables
    * @param  extraOptions     A map with extra parameters
    * @param  callback         Callback to parse the query result
    * @return Object
    * @throws QsQueryException Input stream is badly formatted and cannot be parsed
    */
   public static Object queryWithOptions(String queryName,
                                         String[] queryVariables,
                                         String[] queryValues,
                                         Map<String, Object> extraOptions,
                                         QsQueryResultCallback callback)
         throws QsQueryException {
      String path = SpsConfiguration.getQueryFile();
      QueryUnit queryUnit = SpsQsProvider.findQueryWithName(path, queryName);
      return queryWithQueryStrAndOptions(queryUnit.getQueryStr(), queryVariables,
                                         queryValues, callback, queryUnit.getProductNamespace(),
                                         extraOptions);
   }

   /**
    * Extract the objectType and qsid of a entity into a ManagedObjectReference.
    *
    * @param  qsId      QS id.
    * @return ManagedObjectReference
    */

   public static ManagedObjectReference getMoRefFromQsId(String qsId) {
      ManagedObjectReference moRef = new ManagedObjectReference();

      // Ids have the form urn:vmomi:Type:value:guid; fewer than five parts throws
      // NoSuchElementException.
      StringTokenizer st = new StringTokenizer(qsId, QS_ID_SEPERATOR);

      // Get rid of "urn" & "vmomi"
      st.nextToken();
      st.nextToken();
      moRef.setType(st.nextToken());
      moRef.setValue(st.nextToken());
      moRef.setServerGuid(st.nextToken());

      if(_logger.isDebugEnabled()) {
         _logger.debug("[getMoRefFromQsId] MoRef for " + qsId + " is - " + moRef);
      }

      return moRef;

   }

   /**
    * Construct and return a QS id representing a managed object.
    *
    * @param  moref    reference of an managed object.
    */

   public static String getQsIdFromMoRef(ManagedObjectReference moRef) {

      String VIM_QS_ID_PREFIX = "urn:vmomi";
      // A null server guid falls back to the configured vCenter guid, so the id always has five
      // parts.
      String qsId = VIM_QS_ID_PREFIX + ":" + moRef.getType() + ":" + moRef.getValue() + ":";
      if(moRef.getServerGuid() != null) {
         qsId += moRef.getServerGuid();
      }
      else {
         qsId += SpsConfiguration.getVcGuid();
      }
      if(_logger.isTraceEnabled()) {
         _logger.trace("[getQsIdFromMoRef] qsId for " + moRef.getValue() + " - " + qsId);
      }
      return qsId;
   }

   /**
    * Deserialize a XMLStreamReader to an object in vmsdk, this method uses VMOMI
    * runtime utility class.
    *
    * @param reader
    * @return the deserialized object
    * @throws Exception
    */
   static public <T> T deserializeQueryResult(XMLStreamReader reader) throws Exception {

      Unmarshaller unmarshaller = VmodlContext.getContext().createQSResponseUnmarshaller(
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version1.class),
            null);

      // Unchecked cast; a wrong T shows up only at the caller's assignment.
      return (T) unmarshaller.unmarshal(null, reader);
   }

   /**
    * Serialize the properties of an object into xml string.
    *
    * @param object to be serialized.
    * @return the serialized xml string.
    * @throws Exception
    */
   static public String serializeStorageContent(Object info)
         throws Exception {

      // Must use the same vmodl version as deserializeQueryResult so stored content reads back.
      Marshaller marshaller = VmodlContext.getContext().createQSMarshaller(
            VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(version1.class));
      StringWriter writer = new StringWriter();
      marshaller.marshal(null, info, _outFactory.createXMLStreamWriter(writer));
      return writer.toString();
   }
}
