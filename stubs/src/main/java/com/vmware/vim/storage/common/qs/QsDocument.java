/*
 * Stand-in for the storage common library's QsDocument: a value of the KV store as a
 * query-service document: its unique id (a URI), the label of its root element and its content
 * as serialized XML.
 */
package com.vmware.vim.storage.common.qs;

public class QsDocument {

   private String _documentUniqueId;
   private String _documentRootLabel;
   private String _serializedContentXml;

   public String getDocumentUniqueId() {
      return _documentUniqueId;
   }

   public void setDocumentUniqueId(String documentUniqueId) {
      _documentUniqueId = documentUniqueId;
   }

   public String getDocumentRootLabel() {
      return _documentRootLabel;
   }

   public void setDocumentRootLabel(String documentRootLabel) {
      _documentRootLabel = documentRootLabel;
   }

   public String getSerializedContentXml() {
      return _serializedContentXml;
   }

   public void setSerializedContentXml(String serializedContentXml) {
      _serializedContentXml = serializedContentXml;
   }
}
