/*
 * Stand-in for the storage common library's AssociatedPolicySpec: asks a storage provider for
 * the policies of some of its objects, of one object type.
 */
package com.vmware.vim.storage.common.data.policy.association;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AssociatedPolicySpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String objectType;
   private String[] objectUuids;

   public AssociatedPolicySpec() {
   }

   /** Builds a spec for an object type. */
   public static class Builder {

      private final AssociatedPolicySpec _spec = new AssociatedPolicySpec();

      public Builder(String objectType) {
         _spec.objectType = objectType;
      }

      public Builder setObjectUuids(String[] objectUuids) {
         _spec.objectUuids = objectUuids;
         return this;
      }

      public AssociatedPolicySpec build() {
         return _spec;
      }
   }
}
