package com.vmware.pbm.app;

public class PbmMain {

   /**
    * Program entry point
    * @param args command line args
    */
   public static void main(String[] args) throws Exception {
      PbmLocalService instance = PbmLocalService.getInstance();
      instance.run();
      instance.join();
   }
}
