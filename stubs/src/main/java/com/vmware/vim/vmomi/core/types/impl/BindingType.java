/*
 * Stand-in for the vmomi core runtime: a vmodl type found by reflection over a binding class.
 */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class BindingType implements VmodlType {

   /** What a type's values are, which decides how they are written as XML. */
   public enum Kind {
      /** String, numbers, boolean, Calendar: element text. */
      SIMPLE,
      /** Java enum: the constant's name as element text. */
      ENUM,
      /** ManagedObjectReference: type (and serverGuid) attributes, value as text. */
      REFERENCE,
      /** Data object or fault: one child element per property. */
      DATA,
      /** Managed object: passed by reference, never written. */
      MANAGED,
      /** Array: one child element per item. */
      ARRAY,
      /** Any other Java class. */
      OTHER
   }

   private final Class<?> _typeClass;
   private final String _name;
   private final Kind _kind;

   BindingType(Class<?> typeClass, String name, Kind kind) {
      _typeClass = typeClass;
      _name = name;
      _kind = kind;
   }

   @Override
   public String getWsdlName() {
      return _name;
   }

   @Override
   public Class<?> getTypeClass() {
      return _typeClass;
   }

   public Kind getKind() {
      return _kind;
   }

   @Override
   public VmodlVersion getVersion() {
      return null;
   }

   @Override
   public boolean IsVisible(VmodlVersion version) {
      return true;
   }

   @Override
   public String toString() {
      return _name;
   }
}
