package com.vmware.pbm.upgrade.version65;

import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;

/**
 * Base of the upgraders of 6.5 data. Each upgrader reads through the source reader and writes
 * through the destination writer of the bean provider it is given.
 */
public abstract class VersionUpgrader65 {

   protected final UpgradeBeanProvider upgradeBeanProvider;
   protected final UpgradeBeanProvider.SourceReader sourceReader;
   protected final UpgradeBeanProvider.DestinationWriter destinationWriter;

   /**
    * The provider must not be null, because it is dereferenced at once.
    */
   protected VersionUpgrader65(UpgradeBeanProvider upgradeBeanProvider) {
      this.upgradeBeanProvider = upgradeBeanProvider;
      // The reader and writer are fetched here only. If the provider would later return other
      // instances, this upgrader keeps using these.
      sourceReader = upgradeBeanProvider.getSourceReader();
      destinationWriter = upgradeBeanProvider.getDestinationWriter();
   }

   /**
    * Upgrades this upgrader's data.
    */
   public abstract void upgrade() throws SourceDataException, DestinationDataException;
}
