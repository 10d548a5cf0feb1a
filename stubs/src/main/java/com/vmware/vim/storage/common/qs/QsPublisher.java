/*
 * Stand-in for the storage common library's QsPublisher: is told of every value that a KV table
 * writes or deletes, to carry the change to the query service (see BasicKvProvider).
 */
package com.vmware.vim.storage.common.qs;

import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;

public interface QsPublisher {

   /** The value was written. */
   void update(VersionedObject<? extends Serializable> object);

   /** The value was deleted. */
   void delete(VersionedObject<? extends Serializable> object);
}
