/*
 * Stand-in for the PBM binding type pbm.ServiceInstanceContent.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public AboutInfo aboutInfo;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference capabilityMetadataManager;
   public ManagedObjectReference profileManager;
   public ManagedObjectReference complianceManager;
   public ManagedObjectReference placementSolver;

   public ServiceInstanceContent() {
   }

   public AboutInfo getAboutInfo() {
      return aboutInfo;
   }

   public void setAboutInfo(AboutInfo aboutInfo) {
      this.aboutInfo = aboutInfo;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public void setSessionManager(ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }

   public ManagedObjectReference getCapabilityMetadataManager() {
      return capabilityMetadataManager;
   }

   public void setCapabilityMetadataManager(ManagedObjectReference capabilityMetadataManager) {
      this.capabilityMetadataManager = capabilityMetadataManager;
   }

   public ManagedObjectReference getProfileManager() {
      return profileManager;
   }

   public void setProfileManager(ManagedObjectReference profileManager) {
      this.profileManager = profileManager;
   }

   public ManagedObjectReference getComplianceManager() {
      return complianceManager;
   }

   public void setComplianceManager(ManagedObjectReference complianceManager) {
      this.complianceManager = complianceManager;
   }

   public ManagedObjectReference getPlacementSolver() {
      return placementSolver;
   }

   public void setPlacementSolver(ManagedObjectReference placementSolver) {
      this.placementSolver = placementSolver;
   }
}
