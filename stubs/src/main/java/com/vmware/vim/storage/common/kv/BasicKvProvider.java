/*
 * Stand-in for the storage common library's BasicKvProvider: a table of the KV store (see
 * FileKvStore), named by its constructor argument, and the publishing of its values as
 * query-service documents.
 *
 * Values are stored as Java-serialized bytes; each read gives new copies. A subclass whose
 * values are published gives each value's document through getQsDocument; the base class
 * publishes nothing. When a QsPublisher is set (property "qsPublisher"), it is told of every
 * value written or deleted through this table or through KvClientManager.
 */
package com.vmware.vim.storage.common.kv;

import com.vmware.vim.storage.common.qs.QsDocument;
import com.vmware.vim.storage.common.qs.QsPublisher;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BasicKvProvider implements KvProvider {

   private final String _name;
   private volatile QsPublisher _qsPublisher;

   /** @param name name of the table */
   public BasicKvProvider(String name) {
      if (name == null || name.isEmpty()) {
         throw new IllegalArgumentException("A KV table needs a name");
      }
      _name = name;
   }

   /** Sets the publisher that is told of the changes of this table. */
   public void setQsPublisher(QsPublisher qsPublisher) {
      _qsPublisher = qsPublisher;
   }

   @Override
   public <T> VersionedObject<T> insert(VersionedObject<T> object) {
      writeOne(object, true, false);
      return object;
   }

   @Override
   public <T> VersionedObject<T> update(VersionedObject<T> object) {
      writeOne(object, false, false);
      return object;
   }

   @Override
   public void delete(VersionedObject<? extends Serializable> object) {
      writeOne(object, false, true);
   }

   @Override
   public <T> VersionedObject<T> get(String key) {
      FileKvStore.Entry e = FileKvStore.get().get(_name, key);
      return e == null ? null : toObject(e);
   }

   @Override
   public <T> List<VersionedObject<T>> getAll() {
      return toObjects(FileKvStore.get().all(_name));
   }

   @Override
   public <T> PaginatedResult<T> getAll(long thresholdGeneration) {
      List<FileKvStore.Entry> page = FileKvStore.get().page(_name, thresholdGeneration);
      boolean end = page.remove(page.size() - 1) == null;
      long next = page.isEmpty() ? thresholdGeneration : page.get(page.size() - 1).version;
      return new PaginatedResult<T>(this.<T>toObjects(page), next, end);
   }

   @Override
   public <T> Map<String, VersionedObject<T>> batchGet(Collection<String> keys) {
      Map<String, VersionedObject<T>> result = new LinkedHashMap<>();
      FileKvStore store = FileKvStore.get();
      for (String key : keys) {
         FileKvStore.Entry e = store.get(_name, key);
         if (e != null) {
            result.put(key, this.<T>toObject(e));
         }
      }
      return result;
   }

   @Override
   public <T> List<VersionedObject<T>> getByPrefix(String prefix) {
      return toObjects(FileKvStore.get().byPrefix(_name, prefix));
   }

   @Override
   public List<String> findKeys() {
      List<String> keys = new ArrayList<>();
      for (FileKvStore.Entry e : FileKvStore.get().all(_name)) {
         keys.add(e.key);
      }
      return keys;
   }

   @Override
   public void publishAllToQS(Object qsProvider) throws Exception {
      for (VersionedObject<Serializable> object : this.<Serializable>getAll()) {
         updateInQS(object, qsProvider);
      }
   }

   @Override
   public void updateInQS(VersionedObject<? extends Serializable> object, Object qsProvider)
         throws Exception {
      QsDocument doc = getQsDocument(object);
      if (doc != null) {
         invoke(qsProvider, "addContent", new Class<?>[] { String.class, String.class, String.class },
               doc.getDocumentUniqueId(), doc.getDocumentRootLabel(), doc.getSerializedContentXml());
      }
   }

   @Override
   public void deleteInQS(VersionedObject<? extends Serializable> object, Object qsProvider)
         throws Exception {
      QsDocument doc = getQsDocument(object);
      if (doc != null) {
         invoke(qsProvider, "deleteContent", new Class<?>[] { URI.class },
               new URI(doc.getDocumentUniqueId()));
      }
   }

   /**
    * @return the query-service document of the value, or null when the value is not published
    *         (always, in this class)
    */
   protected QsDocument getQsDocument(VersionedObject<? extends Serializable> object) {
      return null;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "(" + _name + ")";
   }

   /** @return the table of the object's provider */
   static BasicKvProvider of(VersionedObject<?> object) {
      KvProvider provider = object.getProvider();
      if (!(provider instanceof BasicKvProvider)) {
         throw new IllegalArgumentException("Value " + object.key()
               + " has no KV table (provider: " + provider + ")");
      }
      return (BasicKvProvider) provider;
   }

   /** @return the store change that writes or deletes the object in this table */
   FileKvStore.Change change(VersionedObject<?> object, boolean insert, boolean delete) {
      if (object.key() == null) {
         throw new IllegalArgumentException("A KV value needs a key: " + object);
      }
      return new FileKvStore.Change(_name, object.key(), object.getValue(), object.secondaryKeys(),
            insert ? 0 : object.version(), insert, delete);
   }

   /** Tells the publisher, if any, of the written or deleted object. */
   @SuppressWarnings("unchecked")
   void published(VersionedObject<?> object, boolean delete) {
      QsPublisher publisher = _qsPublisher;
      if (publisher != null) {
         if (delete) {
            publisher.delete((VersionedObject<? extends Serializable>) object);
         } else {
            publisher.update((VersionedObject<? extends Serializable>) object);
         }
      }
   }

   private void writeOne(VersionedObject<?> object, boolean insert, boolean delete) {
      FileKvStore.Change c = change(object, insert, delete);
      FileKvStore.get().write(Collections.singletonList(c));
      object.version(delete ? 0 : c.newVersion);
      published(object, delete);
   }

   @SuppressWarnings("unchecked")
   private <T> VersionedObject<T> toObject(FileKvStore.Entry e) {
      return new VersionedObject<T>(e.key, (T) FileKvStore.readValue(e), this, e.version,
            new LinkedHashMap<>(e.secondaryKeys));
   }

   private <T> List<VersionedObject<T>> toObjects(List<FileKvStore.Entry> entries) {
      List<VersionedObject<T>> result = new ArrayList<>(entries.size());
      for (FileKvStore.Entry e : entries) {
         result.add(this.<T>toObject(e));
      }
      return result;
   }

   private static void invoke(Object target, String name, Class<?>[] types, Object... args)
         throws Exception {
      Method method = target.getClass().getMethod(name, types);
      try {
         method.invoke(target, args);
      } catch (InvocationTargetException e) {
         Throwable cause = e.getCause();
         if (cause instanceof Exception) {
            throw (Exception) cause;
         }
         throw (Error) cause;
      }
   }
}
