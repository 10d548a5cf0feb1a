/*
 * Converts a vmodl CapabilityMetadata into the domain CapabilityMetadata for Dozer. The inherited
 * mapper converts the nested parts: each property metadata and the summary. The id, the flags and
 * the hint are copied as they are. A null source gives null.
 */
package com.vmware.spbm.domain.metadata.dozer;

import com.vmware.spbm.domain.metadata.ExtendedElementDescription;
import com.vmware.spbm.domain.metadata.PropertyMetadata;
import com.vmware.spbm.domain.policy.dozer.PbmBeanFactory;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Factory class for "CapabilityMetadata"
 *
 */
public class CapabilityMetadataFactory extends PbmBeanFactory {
   @Override
   public Object createBean(Object source, Class<?> sourceClass, String targetBeanId) {
      if (source == null) {
         return null;
      }

      CapabilityMetadata vmodlObj = (CapabilityMetadata) source;

      List<PropertyMetadata> pms = new ArrayList<>();
      // ArrayUtils.isEmpty is true for both a null and a zero-length array, so the builder always
      // gets a list, empty in either case, and never null.
      if (!ArrayUtils.isEmpty(vmodlObj.getPropertyMetadata())) {
         for (com.vmware.vim.binding.pbm.capability.PropertyMetadata pm : vmodlObj.getPropertyMetadata()) {
            pms.add(mapper.map(pm, PropertyMetadata.class));
         }
      }

      // The id is dereferenced without a check, so the source must carry an id. Namespace and id
      // come from it, and the summary goes through the mapper.
      return new com.vmware.spbm.domain.metadata.CapabilityMetadata.Builder(
            vmodlObj.getId().getNamespace(), vmodlObj.getId().getId(),
            (ExtendedElementDescription) mapper.map(vmodlObj.getSummary(), ExtendedElementDescription.class), pms)
                  .mandatory(vmodlObj.getMandatory()).hint(vmodlObj.getHint())
                  .keyId(vmodlObj.getKeyId()).allowMultipleConstraints(vmodlObj.getAllowMultipleConstraints())
                  .build();
   }
}
