package com.vmware.sps.util;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualMachine;

/**
 * This is a collection of static names of common types in
 * VC's interface vmodl.pbm* and vmodl.vpx*
 *
 */
public class CommonVpxType {
   /**
    * CapabilityType's
    */
   public static final String SYSTEM_CAP_TYPE
                        = "DatastoreSystemLabelCapability";
   /**
    * Custom labels are kept apart from the system label type so the two capability kinds can be
    * told apart by name.
    */
   public static final String CUSTOM_CAP_TYPE
                        = "DatastoreCustomLabelCapability";

   /**
    * HubType's
    */
   public static final String DATASTORE_TYPE
                        = Datastore.class.getSimpleName();
   /**
    * The value is the binding class's simple name, so renaming that class changes this string and
    * any stored or compared hub type that uses it.
    */
   public static final String STORAGEPOD_TYPE
                        = StoragePod.class.getSimpleName();
   public static final String VM_TYPE
                        = VirtualMachine.class.getSimpleName();
}
