package com.vmware.pbm.qs.notify;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/**
 * Interface {@link VcObjectChangeListener} will be implemented by classes which wants to know the
 * deletion changes.
 */
public interface VcObjectChangeListener {

   /**
    * To be implemented by the interested listeners.
    *
    * @param deletedVmRefs deleted reference are reported
    */
   void onVmDelete(List<ManagedObjectReference> deletedVmRefs);
}
