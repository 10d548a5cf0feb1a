/*
 * Stand-in for the binding data type dataservice.tagging.TagAssociationInfo.
 */
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

import java.net.URI;

public class TagAssociationInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private URI objectId;
   private long generationNumber;

   public URI getObjectId() {
      return objectId;
   }

   public void setObjectId(URI objectId) {
      this.objectId = objectId;
   }

   public long getGenerationNumber() {
      return generationNumber;
   }

   public void setGenerationNumber(long generationNumber) {
      this.generationNumber = generationNumber;
   }
}
