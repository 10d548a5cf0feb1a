/*
 * Stand-in for the vmomi client runtime: a client of a vmomi server at a URL, speaking one
 * version, through which the caller gets stubs of the server's managed objects. Stubs of
 * vCenter's objects are served by the in-process VC stand-in
 * (com.vmware.vim.storage.common.vc.server.VcStubs), on the caller's thread: the executor or
 * HTTP configuration that a client is made with is not used.
 */
package com.vmware.vim.vmomi.client;

import java.net.URI;
import java.util.concurrent.Executor;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.server.VcStubs;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public interface Client {

   /** A stub through which calls go to the managed object that the reference names. */
   <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref);

   /** A stub of the managed object of the stub's type with that id. */
   default <T extends ManagedObject> T createStub(Class<T> type, String id) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(type).getWsdlName());
      ref.setValue(id);
      return createStub(type, ref);
   }

   /** Ends the client; stubs made by it are not to be used after this. */
   void shutdown();

   final class Factory {

      public static Client createClient(URI uri, Class<?> version, Executor executor) {
         return new StandInClient(uri, version);
      }

      public static Client createClient(URI uri, Class<?> version,
            HttpClientConfiguration config) {
         return new StandInClient(uri, version);
      }
   }

   /** The client that Factory makes. */
   final class StandInClient implements Client {

      private final URI _uri;
      private final Class<?> _version;
      private volatile boolean _shutdown;

      StandInClient(URI uri, Class<?> version) {
         _uri = uri;
         _version = version;
      }

      @Override
      public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
         if (_shutdown) {
            throw new IllegalStateException("Client of " + _uri + " is shut down");
         }
         if (VcStubs.serves(type)) {
            return VcStubs.createStub(this, type, ref);
         }
         throw new UnsupportedOperationException("No server at " + _uri + " (version "
               + _version.getName() + ") serves " + type.getName());
      }

      @Override
      public void shutdown() {
         _shutdown = true;
      }
   }
}
