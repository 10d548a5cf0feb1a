/*
 * Converts the sub-profiles carried by capability constraints into domain SubProfile objects,
 * using the supplied Dozer mapper for each entry.
 */
package com.vmware.pbm.util;

import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dozer.Mapper;

public class ProfileUtils {

    public static List<SubProfile> getSubProfiles(CapabilityConstraints constraints,
                                                  Mapper mapper)
    {
        // This immutable empty list is returned when constraints is null, is not a
        // SubProfileCapabilityConstraints, or has a null or empty sub-profile array, so callers
        // must not add to the result.
        List<SubProfile> subProfiles = Collections.emptyList();
        if (constraints instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints subProfileCapConstraints =
                                                                       (SubProfileCapabilityConstraints) constraints;
            if (subProfileCapConstraints != null
                && subProfileCapConstraints.getSubProfiles() != null
                && subProfileCapConstraints.getSubProfiles().length > 0) {
                // Sized to the array length and filled in array order; for example, three
                // constraint sub-profiles give a list of three mapped entries.
                subProfiles =
                              new ArrayList<>(subProfileCapConstraints.getSubProfiles().length);
                for (com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile subProfile : subProfileCapConstraints.getSubProfiles()) {
                    subProfiles.add(mapper.map(subProfile, SubProfile.class));
                }
            }
        }
        return subProfiles;
    }

}
