/*
 * Stand-in for the vmodl binding runtime: the name of a vmodl type (for example the type of
 * the object that an event is about).
 */
package com.vmware.vim.binding.vmodl;

public interface TypeName extends DataObject {

   String getName();

   void setName(String name);
}
