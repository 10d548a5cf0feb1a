package com.vmware.pbm.placement.impl;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * The NotApplicableSubject exception indicates that the given subject is not applicable to apply
 * the given policy.
 */
public class NotApplicableSubject extends MethodFault {
   /**
    * Fault raised when a subject cannot have the given policy applied.
    */
   private static final long serialVersionUID = 1L;

   public NotApplicableSubject() {
      super();
   }

   public NotApplicableSubject(String message) {
      super(message);
   }
}
