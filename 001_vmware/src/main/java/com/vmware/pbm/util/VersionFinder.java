/*
 * Looks up the VMODL version that the process-wide VmodlVersionMap records for a given class.
 */
package com.vmware.pbm.util;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

public class VersionFinder {

    public VmodlVersion findVersion(Class clazz) {
        return VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(clazz);
    }

}
