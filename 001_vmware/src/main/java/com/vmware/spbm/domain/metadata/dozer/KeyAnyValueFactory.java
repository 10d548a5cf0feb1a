/*
 * Copies a vmodl KeyAnyValue's key and value into the domain KeyAnyValue. The value object is
 * passed through unconverted. A null source gives null.
 */
package com.vmware.spbm.domain.metadata.dozer;

import com.vmware.spbm.domain.policy.dozer.PbmBeanFactory;
import com.vmware.vim.binding.vmodl.KeyAnyValue;

/**
 * Factory class for "KeyAnyValue"
 *
 */
public class KeyAnyValueFactory extends PbmBeanFactory {
   @Override
   public Object createBean(Object source, Class<?> sourceClass, String targetBeanId) {
      if (source == null) {
         return null;
      }

      KeyAnyValue vmodlObj = (KeyAnyValue) source;

      String key = vmodlObj.getKey();
      Object value = vmodlObj.getValue();

      return new com.vmware.spbm.domain.metadata.KeyAnyValue.Builder(key, value).build();
   }
}
