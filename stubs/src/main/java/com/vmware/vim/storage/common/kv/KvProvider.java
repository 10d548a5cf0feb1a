/*
 * Stand-in for the storage common library's KvProvider: one table of the KV store, and the
 * publishing of its values as query-service documents. BasicKvProvider implements it.
 *
 * The qsProvider handed to the publishing methods is the query-service provider that takes the
 * documents: an object with the public methods addContent(String documentUniqueId, String
 * documentRootLabel, String serializedContentXml) and deleteContent(java.net.URI
 * documentUniqueId).
 *
 * The table methods fail with unchecked exceptions: ConcurrentModificationException when a
 * version check fails, KvValueUnmarshalException when a stored value cannot be read back,
 * UncheckedIOException when the files cannot be read or written.
 */
package com.vmware.vim.storage.common.kv;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface KvProvider {

   /**
    * Stores a value whose key the table does not hold yet.
    *
    * @return the object, with its new version
    * @throws IllegalStateException when the key is already stored
    */
   <T> VersionedObject<T> insert(VersionedObject<T> object);

   /**
    * Stores the value (see VersionedObject for the version check).
    *
    * @return the object, with its new version
    */
   <T> VersionedObject<T> update(VersionedObject<T> object);

   /** Deletes the value (see VersionedObject for the version check); an absent key is no error. */
   void delete(VersionedObject<? extends Serializable> object);

   /** @return the stored value of the key, or null */
   <T> VersionedObject<T> get(String key);

   /** @return all stored values, in key order */
   <T> List<VersionedObject<T>> getAll();

   /**
    * @return the next page of the values written after the threshold generation (0 for the first
    *         page), in the order they were written
    */
   <T> PaginatedResult<T> getAll(long thresholdGeneration);

   /** @return the stored values of those keys that are stored, by key */
   <T> Map<String, VersionedObject<T>> batchGet(Collection<String> keys);

   /** @return the stored values whose keys start with the prefix, in key order */
   <T> List<VersionedObject<T>> getByPrefix(String prefix);

   /** @return the keys of all stored values, in key order */
   List<String> findKeys();

   /** Hands the documents of all stored values to the query-service provider. */
   void publishAllToQS(Object qsProvider) throws Exception;

   /** Hands the document of the value to the query-service provider, replacing the one it has. */
   void updateInQS(VersionedObject<? extends Serializable> object, Object qsProvider) throws Exception;

   /** Has the query-service provider delete the document of the value. */
   void deleteInQS(VersionedObject<? extends Serializable> object, Object qsProvider) throws Exception;
}
