/*
 * Stand-in for the storage common library's AssociatedObjectSpec: asks a storage provider for
 * its objects of one object type that are associated with a policy.
 */
package com.vmware.vim.storage.common.data.policy.association;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AssociatedObjectSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String objectType;

   public AssociatedObjectSpec() {
   }

   /** Builds a spec for an object type. */
   public static class Builder {

      private final AssociatedObjectSpec _spec = new AssociatedObjectSpec();

      public Builder(String objectType) {
         _spec.objectType = objectType;
      }

      public AssociatedObjectSpec build() {
         return _spec;
      }
   }
}
