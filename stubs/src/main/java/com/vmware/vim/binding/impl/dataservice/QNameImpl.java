/*
 * Stand-in for the data class of dataservice.QName.
 */
package com.vmware.vim.binding.impl.dataservice;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class QNameImpl extends DataObjectImpl implements QName {

   private static final long serialVersionUID = 1L;

   private String namespaceURI;
   private String localPart;

   public QNameImpl() {
   }

   public QNameImpl(String namespaceURI, String localPart) {
      this.namespaceURI = namespaceURI;
      this.localPart = localPart;
   }

   @Override
   public String getNamespaceURI() {
      return namespaceURI;
   }

   @Override
   public void setNamespaceURI(String namespaceURI) {
      this.namespaceURI = namespaceURI;
   }

   @Override
   public String getLocalPart() {
      return localPart;
   }

   @Override
   public void setLocalPart(String localPart) {
      this.localPart = localPart;
   }
}
