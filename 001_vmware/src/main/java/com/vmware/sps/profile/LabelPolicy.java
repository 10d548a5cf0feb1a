/*
 * A policy whose id is fixed to AggregateLabelOption, with a new AggregateLabelOption built as the
 * option of each instance.
 */
package com.vmware.sps.profile;

import com.vmware.vim.binding.impl.vim.profile.PolicyImpl;

/**
 * LabelPolicy is setup for labels.
 */
public class LabelPolicy extends PolicyImpl {
   private static final long serialVersionUID = 6725342376599880442L;

   public LabelPolicy() {
      setId("AggregateLabelOption");
      setPolicyOption(new AggregateLabelOption());
   }

}
