package com.vmware.pbm.app;

import com.vmware.sps.StorageMain;

public class PbmMain {

   /**
    * Program entry point
    * @param args command line args
    */
   public static void main(String[] args) throws Exception {
      PbmLocalService instance = PbmLocalService.initInstance(StorageMain.commonInitialization());
      instance.run();
      instance.join();
   }
}
