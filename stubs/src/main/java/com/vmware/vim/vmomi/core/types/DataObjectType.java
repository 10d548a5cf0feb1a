/*
 * Stand-in for the vmomi core runtime: the type of a data object (data classes and faults),
 * whose properties are its getter/setter pairs.
 */
package com.vmware.vim.vmomi.core.types;

public interface DataObjectType extends VmodlType {

   /** The property of this name, or null if the type has none. */
   VmodlField getProperty(String name);
}
