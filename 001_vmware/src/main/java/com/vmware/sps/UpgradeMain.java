/*
 * Runs the SPS data upgrade as its own process and ends it with an exit code. Arguments are
 * parsed, an infrastructure services connection is opened from their URL and credentials, and a
 * Spring context from the upgrade config supplies the feature switch and the upgrader that does
 * the work. Failures map to codes 1, 2 and 3, and the connection is logged out before exit.
 */
package com.vmware.sps;

import com.vmware.sps.upgrade.SpsDataUpgrader;
import com.vmware.sps.upgrade.UpgradeParameters;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.sps.upgrade.util.CommandArgsParser;
import com.vmware.sps.upgrade.util.InfraServicesConnection;
import com.vmware.vim.storage.common.app.CommonSpringService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * SPS upgrade main
 */
public class UpgradeMain {

   private static final Logger log  = LoggerFactory.getLogger(UpgradeMain.class);

   private static final String UPGRADE_SPRING_CONFIG = "upgrade-spring-config.xml";

   /**
    * SPS Upgrade entry point
    */
   public static void main(String[] args) {
      int exitCode = 0;
      // Declared before the try so finally can log out; it stays null if parsing or the
      // constructor throws.
      InfraServicesConnection ssoConnection = null;

      try {
         log.info("[main] Launching SPS upgrade process...");

         UpgradeParameters params = CommandArgsParser.processUpgradeArguments(args);
         log.info("[main] Upgrade parameters processing completed successfully!");

         ssoConnection = new InfraServicesConnection(params.getCmUrl(),
                                                     params.getUsername(), params.getPassword());
         ssoConnection.initialize();
         log.info("[main] Core infrastructure components initialization completed successfully!");

         ApplicationContext service = CommonSpringService.createSpringAppContext(UPGRADE_SPRING_CONFIG, null);
         // Fetched only so the feature switch is set up before the upgrade runs; the returned bean
         // is discarded.
         service.getBean("featureSwitch");
         log.info("[main] Feature switch initialization completed successfully!");

         SpsDataUpgrader spsDataUpgrader = (SpsDataUpgrader) service.getBean("spsDataUpgrader");
         spsDataUpgrader.upgrade(params);
         log.info("[main] SPS upgrade process completed successfully!");

      } catch (SourceDataException e) {
         exitCode = 1;
         log.error("[main] SPS Upgrade failed!", e);

      } catch (DestinationDataException e) {
         exitCode = 2;
         log.error("[main] SPS Upgrade failed!", e);

      } catch (Throwable t) {
         exitCode = 3;
         log.error("[main] SPS Upgrade failed!", t);

      } finally {
         if (ssoConnection != null) {
            try {
               ssoConnection.logout();
            } catch (Exception e) {
               log.warn("[main] Unable to successfully logout!", e);
            }
         }
         log.info("[main] SPS upgrade completed with exit code : {}", exitCode);
         // Exiting inside finally ends the JVM with the chosen code even after a caught failure; 0
         // remains only if upgrade returned normally.
         System.exit(exitCode);
      }
   }
}
