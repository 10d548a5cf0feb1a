package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Interface exposed for injecting additional tags
 *
 */
public interface AdditionalCapabilityInjectorService {

   /**
    * Inject additional capability.
    *
    * @param capabilityConstraints structure
    * @throws IllegalArgumentException if invalid datatype is sent
    * @throws JSONException if the injected JSON is invalid
    * @throws ParseException if the dateTime value is invalid
    */
   public void injectAdditionalCapabilities(CapabilityConstraints capabilityConstraints)
         throws IllegalArgumentException, JSONException, ParseException;
   
   /**
    * Inject additional capabilities into policy DataService
    * 
    * @param rawData a VSAN style expression
    * @return injected string: a VSAN style expression
    */
   public String injectAdditionalCapabilities(String rawData);

}
