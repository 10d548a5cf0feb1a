/*
 * Converts a vmodl ExtendedElementDescription into the domain form, keeping the message catalog
 * key prefix and the message arguments. Each argument is converted through the inherited mapper. A
 * null source gives null.
 */
package com.vmware.spbm.domain.metadata.dozer;

import com.vmware.spbm.domain.metadata.KeyAnyValue;
import com.vmware.spbm.domain.policy.dozer.PbmBeanFactory;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class for "ExtendedElementDescription"
 *
 */
public class ExtendedElementDescriptionFactory extends PbmBeanFactory {
   @Override
   public Object createBean(Object source, Class<?> sourceClass, String targetBeanId) {
      if (source == null) {
         return null;
      }

      ExtendedElementDescription vmodlObj = (ExtendedElementDescription) source;

      // Unlike the property list in the capability factory, absent arguments stay null rather than
      // becoming an empty list, so the domain object can tell "no arguments" apart from "zero
      // arguments".
      List<KeyAnyValue> messageArg = null;
      if (vmodlObj.getMessageArg() != null) {
         messageArg = new ArrayList<>();
         for (com.vmware.vim.binding.vmodl.KeyAnyValue kv : vmodlObj.getMessageArg()) {
            messageArg.add((KeyAnyValue) mapper.map(kv, KeyAnyValue.class));
         }
      }

      return new com.vmware.spbm.domain.metadata.ExtendedElementDescription.Builder(vmodlObj.getMessageCatalogKeyPrefix())
            .messageArg(messageArg).build();
   }
}
