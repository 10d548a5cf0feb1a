/*
 * Stand-in for the vmomi core runtime: a field of vmodl data (a property of a data object, or
 * the value that a caller reads or writes as one XML element).
 */
package com.vmware.vim.vmomi.core.types;

public interface VmodlField {

   /** How many values the field holds. */
   enum CollectionType {
      NONE, ARRAY
   }

   /** The field's name: the name of its XML element. */
   String getName();

   String getWsdlName();

   /** The declared type of the field (for an array field, the array type). */
   VmodlType getType();

   VmodlType getLinkType();

   VmodlVersion getVersion();

   String GetPrivilegeId();

   boolean isOptional();

   boolean isLink();

   boolean isLinkable();

   boolean isVisible(VmodlVersion version);

   boolean isSecret();

   CollectionType getCollectionType();

   VmodlType getManagedObjectType();
}
