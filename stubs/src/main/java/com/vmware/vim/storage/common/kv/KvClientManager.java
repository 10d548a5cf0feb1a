/*
 * Stand-in for the storage common library's KvClientManager: the client of the KV store, for
 * writes that span tables (batch put and delete). The store is kept in files under the folder
 * that the system property spbm.kv.dir names (default "kvstore" in the working folder); see
 * FileKvStore for the layout.
 *
 * A batch is written whole or not at all: every object's version is checked first (see
 * VersionedObject). After a write, the query-service publisher of each object's provider, if it
 * has one, is told of the change.
 */
package com.vmware.vim.storage.common.kv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KvClientManager {

   private static final Logger _log = LoggerFactory.getLogger(KvClientManager.class);

   private volatile boolean _shutDown;

   /** Opens the store: creates its folder and reads its generation counter. */
   public void init() {
      FileKvStore store = FileKvStore.get();
      store.open();
      _shutDown = false;
      _log.info("KV client started on {}", store.folder());
   }

   /** Ends this client; later calls fail. */
   public void shutDown() {
      _shutDown = true;
      _log.info("KV client shut down");
   }

   /**
    * Puts the values, each into its provider's table.
    *
    * @return the objects, with their new versions
    */
   public List<VersionedObject<? extends Serializable>> batchPut(
         List<VersionedObject<? extends Serializable>> objects) {
      write(objects, false);
      return new ArrayList<VersionedObject<? extends Serializable>>(objects);
   }

   /**
    * Puts the values, each into its provider's table.
    *
    * @return the objects, with their new versions
    */
   public <T> List<VersionedObject<T>> batchPutEx(List<VersionedObject<T>> objects) {
      write(objects, false);
      return new ArrayList<VersionedObject<T>>(objects);
   }

   /** Deletes the values, each from its provider's table. */
   public void batchDelete(List<VersionedObject<? extends Serializable>> objects) {
      write(objects, true);
   }

   private void write(List<? extends VersionedObject<?>> objects, boolean delete) {
      if (_shutDown) {
         throw new IllegalStateException("The KV client is shut down");
      }
      List<VersionedObject<?>> list = new ArrayList<>(objects);
      List<FileKvStore.Change> changes = new ArrayList<>(list.size());
      for (VersionedObject<?> o : list) {
         changes.add(BasicKvProvider.of(o).change(o, false, delete));
      }
      FileKvStore.get().write(changes);
      for (int i = 0; i < list.size(); i++) {
         list.get(i).version(delete ? 0 : changes.get(i).newVersion);
      }
      for (VersionedObject<?> o : list) {
         BasicKvProvider.of(o).published(o, delete);
      }
   }
}
