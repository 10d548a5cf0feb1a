/*
 * Stand-in for the PBM binding type pbm.placement.CompatibilityResult.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CompatibilityResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public PlacementHub hub;
   public MatchingResources[] matchingResources;
   public Long howMany;
   public ResourceUtilization[] utilization;
   public Exception[] warning;
   public Exception[] error;

   public CompatibilityResult() {
   }

   public CompatibilityResult(PlacementHub hub, MatchingResources[] matchingResources, Long howMany,
         ResourceUtilization[] utilization, Exception[] warning, Exception[] error) {
      this.hub = hub;
      this.matchingResources = matchingResources;
      this.howMany = howMany;
      this.utilization = utilization;
      this.warning = warning;
      this.error = error;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public void setHub(PlacementHub hub) {
      this.hub = hub;
   }

   public MatchingResources[] getMatchingResources() {
      return matchingResources;
   }

   public void setMatchingResources(MatchingResources[] matchingResources) {
      this.matchingResources = matchingResources;
   }

   public Long getHowMany() {
      return howMany;
   }

   public void setHowMany(Long howMany) {
      this.howMany = howMany;
   }

   public ResourceUtilization[] getUtilization() {
      return utilization;
   }

   public void setUtilization(ResourceUtilization[] utilization) {
      this.utilization = utilization;
   }

   public Exception[] getWarning() {
      return warning;
   }

   public void setWarning(Exception[] warning) {
      this.warning = warning;
   }

   public Exception[] getError() {
      return error;
   }

   public void setError(Exception[] error) {
      this.error = error;
   }
}
