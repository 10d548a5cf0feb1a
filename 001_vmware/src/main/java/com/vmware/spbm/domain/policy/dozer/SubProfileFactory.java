/*
 * Converts a SubProfile read from capability constraints into the domain SubProfile, acting as a
 * Dozer bean factory. Each of its capability instances is mapped through the inherited mapper into
 * a domain CapabilityInstance. The name, the collected list and the force-provision flag are then
 * passed to the domain builder.
 */
package com.vmware.spbm.domain.policy.dozer;

import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Dozer class factory for SubProfile
 */
public class SubProfileFactory extends PbmBeanFactory {

   /*
    * (non-Javadoc)
    *
    * @see org.dozer.BeanFactory#createBean(java.lang.Object, java.lang.Class, java.lang.String)
    */
   @Override
   public Object createBean(final Object instance, final Class<?> sourceClass, final String targetBeanId) {
      // A null source yields a null bean rather than an empty SubProfile.
      if (instance == null) {
         return null;
      }

      // The cast requires a SubProfileCapabilityConstraints.SubProfile source; any other type
      // throws ClassCastException.
      final SubProfileCapabilityConstraints.SubProfile sourceProfile = (SubProfileCapabilityConstraints.SubProfile) instance;

      final List<CapabilityInstance> capabilities = new ArrayList<CapabilityInstance>();
      // ArrayUtils.isEmpty is true for a null array and for a zero-length one, so either case
      // leaves the list empty instead of failing in the loop.
      if (!ArrayUtils.isEmpty(sourceProfile.getCapability())) {
         for (final com.vmware.vim.binding.pbm.capability.CapabilityInstance capabilityInstance : sourceProfile
             .getCapability()) {
            // Each element goes through the mapper, so that element's own mapping rules apply, and
            // the source array order is kept.
            capabilities.add(mapper.map(capabilityInstance, CapabilityInstance.class));
         }
      }

      // Force provision is set on the builder after it is built from the name and capabilities.
      return new SubProfile.Builder(sourceProfile.getName(), capabilities).forceProvision(
          sourceProfile.getForceProvision()).build();
   }
}
