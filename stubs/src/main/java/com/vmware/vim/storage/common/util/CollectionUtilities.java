/*
 * Stand-in for the storage common library's CollectionUtilities: list helpers for arrays.
 */
package com.vmware.vim.storage.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CollectionUtilities {

   /** @return an empty modifiable list with room for as many elements as the array has */
   public static <S, T> List<T> newTargetTypeList(S[] source) {
      return new ArrayList<T>(source == null ? 0 : source.length);
   }

   /** @return a modifiable list of the array's elements (empty for null) */
   public static <T> List<T> toList(T[] array) {
      return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
   }
}
