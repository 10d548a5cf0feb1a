/*
 * Stand-in for the query service's provider manager: registers and unregisters providers of the
 * in-process query service. Calls of a session that cannot sign in fail with
 * UnauthenticatedException through the future.
 */
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.impl.ClientSession;
import com.vmware.vim.query.client.impl.QueryService;
import com.vmware.vim.vmomi.core.Future;

final class ProviderManagerImpl implements ProviderManager {

   private final QueryService _service;
   private final ClientSession _session;
   private final Client _client;

   ProviderManagerImpl(QueryService service, ClientSession session, Client client) {
      _service = service;
      _session = session;
      _client = client;
   }

   @Override
   public ManagedObjectReference _getRef() {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType("ProviderManager");
      ref.setValue("ProviderManager");
      return ref;
   }

   @Override
   public void registerProvider(ProviderConfiguration config, Future<Void> result) {
      try {
         _session.ensureSignedIn(_client);
         _service.registerProvider(config);
         result.set();
      } catch (Exception e) {
         result.setException(e);
      }
   }

   @Override
   public void unregisterProvider(String providerUuid, Future<Void> result) {
      try {
         _session.ensureSignedIn(_client);
         _service.unregisterProvider(providerUuid);
         result.set();
      } catch (Exception e) {
         result.setException(e);
      }
   }

   @Override
   public void retrieveProviderConfig(String providerUuid, Future<ProviderConfiguration> result) {
      try {
         _session.ensureSignedIn(_client);
         result.set(_service.getProvider(providerUuid));
      } catch (Exception e) {
         result.setException(e);
      }
   }

   @Override
   public void retrieveProviderConfigsByProduct(String product,
         Future<ProviderConfiguration[]> result) {
      try {
         _session.ensureSignedIn(_client);
         result.set(_service.getProvidersByProduct(product));
      } catch (Exception e) {
         result.setException(e);
      }
   }
}
