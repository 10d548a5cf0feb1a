/*
 * Describes two optional label parameters, a system label and a custom label, as parameter
 * metadata built once in the constructor; LabelPolicy installs an instance as its policy option.
 */
package com.vmware.sps.profile;

import com.vmware.vim.binding.impl.vim.ExtendedElementDescriptionImpl;
import com.vmware.vim.binding.impl.vim.profile.ParameterMetadataImpl;
import com.vmware.vim.binding.impl.vim.profile.PolicyOptionImpl;

/**
 * Helper class for LabelPolicy. It describes the system and custom label
 * parameters of the LabelPolicy.
 */
public class AggregateLabelOption extends PolicyOptionImpl {
   private static final long serialVersionUID = 5402009873087921196L;

   /**
    * Has exactly two slots. Index 0 holds the system label entry and index 1 the custom label
    * entry, and the constructor fills both.
    */
   private ParameterMetadataImpl[] _policyMetadata = new ParameterMetadataImpl[2];

   public AggregateLabelOption() {
      // Each entry's id is an extended element description whose label names the parameter. Both
      // entries are marked optional, so a policy may leave either one unset.
      ExtendedElementDescriptionImpl systemLabel = new ExtendedElementDescriptionImpl();
      systemLabel.setLabel("systemLabel");
      systemLabel.setSummary("System Label Summary");
      _policyMetadata[0] = new ParameterMetadataImpl();
      _policyMetadata[0].setId(systemLabel);
      _policyMetadata[0].setOptional(true);

      ExtendedElementDescriptionImpl customLabel = new ExtendedElementDescriptionImpl();
      customLabel.setLabel("customLabel");
      customLabel.setSummary("Custom Label Summary");
      _policyMetadata[1] = new ParameterMetadataImpl();
      _policyMetadata[1].setId(customLabel);
      _policyMetadata[1].setOptional(true);
   }
}
