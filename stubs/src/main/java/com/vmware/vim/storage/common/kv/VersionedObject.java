/*
 * Stand-in for the storage common library's VersionedObject: a value of the KV store with its
 * key, the provider (table) it belongs to and the version it was read or last written at.
 *
 * A new object has version 0; writing it puts its value whatever is stored. An object read from
 * the store carries the stored version, and writing or deleting it succeeds only while the
 * stored entry still has that version (see KvClientManager).
 */
package com.vmware.vim.storage.common.kv;

import java.util.Map;

public class VersionedObject<T> {

   private final String _key;
   private T _value;
   private final KvProvider _provider;
   private long _version;
   private Map<String, String> _secondaryKeys;

   /**
    * @param key key of the value in its table
    * @param value the value; it must be Serializable to be stored
    * @param provider the table the value belongs to
    */
   public VersionedObject(String key, T value, KvProvider provider) {
      _key = key;
      _value = value;
      _provider = provider;
   }

   VersionedObject(String key, T value, KvProvider provider, long version,
                   Map<String, String> secondaryKeys) {
      this(key, value, provider);
      _version = version;
      _secondaryKeys = secondaryKeys;
   }

   public T getValue() {
      return _value;
   }

   public void setValue(T value) {
      _value = value;
   }

   public KvProvider getProvider() {
      return _provider;
   }

   /** Sets the secondary keys (name to value) stored with the value on the next write. */
   public void setSecondaryKeys(Map<String, String> secondaryKeys) {
      _secondaryKeys = secondaryKeys;
   }

   String key() {
      return _key;
   }

   long version() {
      return _version;
   }

   void version(long version) {
      _version = version;
   }

   Map<String, String> secondaryKeys() {
      return _secondaryKeys;
   }

   @Override
   public String toString() {
      return "VersionedObject{key=" + _key + ", version=" + _version + ", provider=" + _provider
            + ", value=" + _value + "}";
   }
}
