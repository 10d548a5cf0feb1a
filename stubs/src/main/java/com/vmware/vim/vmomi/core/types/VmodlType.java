/*
 * Stand-in for the vmomi core runtime: a vmodl type, as the type map finds it by reflection
 * over the binding classes. Its name is the one written on XML elements (xsi:type) and on
 * managed-object references.
 */
package com.vmware.vim.vmomi.core.types;

public interface VmodlType {

   /** The type's name: the binding class's simple name (nested types: outer names first). */
   String getWsdlName();

   /** The binding class (or Java class, for strings, numbers, dates and arrays) of the type. */
   Class<?> getTypeClass();

   /** The bindings carry no version data, so no type names the version it came with: null. */
   VmodlVersion getVersion();

   /** Every binding type is part of every version. */
   boolean IsVisible(VmodlVersion version);
}
