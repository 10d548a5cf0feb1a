/*
 * Gives placement hubs value equality on hub id and hub type, so two instances naming the same hub
 * compare equal and hash alike; this is what lets them work as set members or map keys. The string
 * form is delegated to the VMODL logging helper.
 */
package com.vmware.spbm.domain.placement;

import com.google.common.base.Objects;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.logging.Loggable;
import com.vmware.vim.storage.common.logging.VmodlLoggerUtil;

/**
 * Extends the {@link PlacementHub} class to override the hashCode and equals
 * methods.
 */
public final class CustomPlacementHub extends PlacementHub implements Loggable {

   private static final long serialVersionUID = 1L;

   public CustomPlacementHub(String hubType, String hubId) {
      super(hubType, hubId);
   }

   @Override
   public int hashCode() {
      // Built from the same two fields that equals compares, which keeps equal hubs in the same
      // hash bucket; Guava's Objects.hashCode accepts null fields.
      return Objects.hashCode(hubId, hubType);
   }

   @Override
   public boolean equals(Object other) {
      if (other == null) {
         return false;
      } else if (this.getClass() != other.getClass()) {
         return false;
      }

      PlacementHub otherHub = (PlacementHub) other;
      if (otherHub.hubId.equals(hubId) && otherHub.hubType.equals(hubType)) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      // The plain string form is the loggable form at depth 0 and TRACE level.
      return toString(0, Level.TRACE);
   }

   @Override
   public String toString(int depth, Level level) {
      return VmodlLoggerUtil.toString(this, depth, level);
   }
}
