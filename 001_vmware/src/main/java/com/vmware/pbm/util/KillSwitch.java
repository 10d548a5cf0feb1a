package com.vmware.pbm.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * A component to expose the instance as a Switch through Spring for the
 * KillSwitch utility class
 */
@Deprecated
public class KillSwitch {

   private static Log _log = LogFactory.getLog(KillSwitch.class);

   /**
    * Static state set through an instance-style setter; every reader sees the last value set,
    * default false.
    */
   private static boolean isIOFilterEnabled;

   /**
    * Spring requires this property to be configured on the bean.
    */
   @Required
   public static void setIsIOFilterEnabled(boolean ioFilterEnabled) {
      _log.debug("Setting isIOFilterEnabled to: " + ioFilterEnabled);
      isIOFilterEnabled = ioFilterEnabled;
   }

   public static boolean isIOFilterEnabled() {
      return KillSwitch.isIOFilterEnabled;
   }

}
