/*
 * Stand-in for the binding data type dataservice.QName.
 */
package com.vmware.vim.binding.dataservice;

import com.vmware.vim.binding.vmodl.DataObject;

public interface QName extends DataObject {

   String getNamespaceURI();

   void setNamespaceURI(String namespaceURI);

   String getLocalPart();

   void setLocalPart(String localPart);
}
