/*
 * Hands out result parsers for query-service calls. Each getter builds a new parser, except the
 * property getter, which returns the one shared EntityPropertyGetter instance.
 */
package com.vmware.sps.qs;

import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class QsQueryResultCallbackFactory {

   public QsQueryResultCallback<StorageCapabilityInfo[]> getStorageCapExtractor() {
      return new StorageCapabilityExtractor();
   }

   public QsQueryResultCallback<ManagedObjectReference[]> getStoragePodIdExtractor() {
      return new StoragePodIdExtractor();
   }

   public QsQueryResultCallback<String[]> getItemContentGetter() {
      return new ItemContentGetter();
   }

   public QsQueryResultCallback<String> getEntityPropertyGetter() {
      return EntityPropertyGetter.getInstance();
   }
}
