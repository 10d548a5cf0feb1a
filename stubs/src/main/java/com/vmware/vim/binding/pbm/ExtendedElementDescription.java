/*
 * Stand-in for the PBM binding type pbm.ExtendedElementDescription.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class ExtendedElementDescription extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String label;
   public String summary;
   public String key;
   public String messageCatalogKeyPrefix;
   public KeyAnyValue[] messageArg;

   public ExtendedElementDescription() {
   }

   public ExtendedElementDescription(String label, String summary, String key,
         String messageCatalogKeyPrefix, KeyAnyValue[] messageArg) {
      this.label = label;
      this.summary = summary;
      this.key = key;
      this.messageCatalogKeyPrefix = messageCatalogKeyPrefix;
      this.messageArg = messageArg;
   }

   public String getLabel() {
      return label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String getSummary() {
      return summary;
   }

   public void setSummary(String summary) {
      this.summary = summary;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getMessageCatalogKeyPrefix() {
      return messageCatalogKeyPrefix;
   }

   public void setMessageCatalogKeyPrefix(String messageCatalogKeyPrefix) {
      this.messageCatalogKeyPrefix = messageCatalogKeyPrefix;
   }

   public KeyAnyValue[] getMessageArg() {
      return messageArg;
   }

   public void setMessageArg(KeyAnyValue[] messageArg) {
      this.messageArg = messageArg;
   }
}
