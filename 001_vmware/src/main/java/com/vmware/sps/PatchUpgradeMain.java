/*
 * Runs the patch upgrade as a standalone program. It parses the command-line arguments into
 * upgrade parameters, builds a Spring context from the upgrade configuration, and fetches the
 * patch runner bean to hand it those parameters. It then exits the JVM with 0 on success or 1 on
 * any exception.
 */
package com.vmware.sps;

import com.vmware.sps.upgrade.b2b.SpsPatchRunner;
import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.util.CommandArgsParser;
import com.vmware.vim.storage.common.app.CommonSpringService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * This class contains main method of the SPS patch upgrade JAR.
 */
public class PatchUpgradeMain {
   /** The logger instance */
   private static final Logger log = LoggerFactory.getLogger(PatchUpgradeMain.class);

   /** SPS Patch upgrade spring configuration file */
   private static final String UPGRADE_SPRING_CONFIG = "upgrade-spring-config.xml";

   public static void main(String[] args) {
      int exitCode = 0;
      try {
         log.info("[main] Launching SPS patch upgrade process...");
         // Arguments are parsed before the Spring context is built, so a bad command line exits
         // with code 1 before any bean is loaded.
         PatchUpgradeParameters patchUpgradeParams =
               CommandArgsParser.processPatchUpgradeArguments(args);
         log.info("[main] Patch upgrade parameters processing completed successfully!");

         ApplicationContext service =
               CommonSpringService.createSpringAppContext(UPGRADE_SPRING_CONFIG, null);

         // Get the SpsPatchRunner bean instance and invoke SPS patching process.
         SpsPatchRunner spsPatchRunner = (SpsPatchRunner) service.getBean("spsPatchRunner");

         spsPatchRunner.patch(patchUpgradeParams);

         log.info("[main] SPS patch upgrade process completed successfully!");
      } catch (Exception ex) {
         log.error("[main] SPS patch upgrade failed!", ex);
         exitCode = 1;
         // The finally block still runs after this return, logging and exiting with code 1.
         return;
      } finally {
         log.info("[main] SPS patch upgrade completed with exit code : {}", exitCode);
         // System.exit in finally ends the JVM on both paths, so main never returns to a caller.
         System.exit(exitCode);
      }
   }
}
