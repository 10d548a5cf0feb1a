/*
 * Turns a binding-side capability instance into the domain CapabilityInstance. Each binding
 * property instance is mapped into a domain PropertyInstance by the shared Dozer mapper inherited
 * from PbmBeanFactory, and the namespace and id are read from the binding identifier.
 */
package com.vmware.spbm.domain.policy.dozer;

import com.vmware.spbm.domain.policy.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Mapping between {@link com.vmware.spbm.domain.policy.CapabilityInstance} and
 * {@link com.vmware.vim.binding.pbm.capability.CapabilityInstance}.
 *
 */
public class CapabilityInstanceFactory extends PbmBeanFactory {

   @Override
   public Object createBean(final Object source, final Class<?> sourceClass, final String targetBeanId) {
      // A null source maps to a null bean and never reaches the cast below.
      if (source == null) {
         return null;
      }
      final CapabilityInstance capabilityInstance = (CapabilityInstance) source;

      final List<PropertyInstance<?>> propertyInstances = new ArrayList<>();
      // ArrayUtils.isEmpty is true for both a null and a zero-length constraint array, so either
      // case builds the instance with an empty property list.
      if (!ArrayUtils.isEmpty(capabilityInstance.getConstraint())) {
         // The Constraints are not flattened; only the first element of the array is taken.
         for (final com.vmware.vim.binding.pbm.capability.PropertyInstance propertyInstance : capabilityInstance.getConstraint()[0]
                  .getPropertyInstance()) {
            propertyInstances.add(mapper.map(propertyInstance, PropertyInstance.class));
         }
      }
      // When the binding identifier is null, both namespace and id are passed as null instead of
      // being read from it.
      return new com.vmware.spbm.domain.policy.CapabilityInstance.Builder(propertyInstances,
               capabilityInstance.getId() == null ? null : capabilityInstance.getId().getNamespace(),
               capabilityInstance.getId() == null ? null : capabilityInstance.getId().getId()).build();
   }
}
