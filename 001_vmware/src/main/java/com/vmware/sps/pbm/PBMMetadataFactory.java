package com.vmware.sps.pbm;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;

/**
 * Defines operations to add/remove capability namespace. Needs to implement by
 * server to register/unregister capability namespace
 */
public interface PBMMetadataFactory {

   /**
    * Register new namespace. If already metadata exists for same namespace
    * ignore addition of metadata
    *
    * @param namespace the namespace of the vasa provider
    * @param version the version of the vasa provider
    */
   public void registerMetadata(String namespace, String version) throws QsQueryException;


   /**
    * Register Common capability metadata
    */
   public void registerCommonCapabilityMetadata();


   /**
    * Register persistent memory capability metadata
    */
   public void registerPMemCapabilityMetadata();


   /**
    * Unregister capability namespace
    *
    * @param namespace
    */
   public void unregisterMetadata(String namespace);


   /**
    * Returns true if request capability is hidden/hint
    *
    * @param capability
    * @return
    */
   public boolean isHintCapability(CapabilityInstance capability);


   /**
    * Upgrade the metadata based on metadata xml
    *
    * @return true if upgraded
    * @throws Throwable
    */
   public boolean upgradeMetadata() throws Throwable;
}
