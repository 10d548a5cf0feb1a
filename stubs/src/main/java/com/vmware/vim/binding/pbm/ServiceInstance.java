/*
 * Stand-in for the PBM binding type pbm.ServiceInstance.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ServiceInstance extends ManagedObject {

   void getContent(Future<ServiceInstanceContent> future);

   void retrieveContent(Future<ServiceInstanceContent> content);

   void queryAtomFeedQsProviderIds(String providerType, Future<String[]> future);
}
