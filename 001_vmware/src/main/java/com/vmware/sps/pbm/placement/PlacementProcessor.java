package com.vmware.sps.pbm.placement;

/**
 * Each implementation of {@code PlacementProcessor} is responsible for determining which
 * of the supplied placement hubs are compatible with the supplied profile per the
 * <i>implementation</i> driven compatibility logic.
 */
public interface PlacementProcessor {

   /**
    * Same value as the constant in PlacementHubFinderImpl.
    */
   public static final String COMMON_NAMESPACE = "com.vmware.pbm.commons";

   /**
    * Process the placement hubs held in the context and determine compatibility.
    *
    * @param context
    */
   void process(MatchingContext context);
}
