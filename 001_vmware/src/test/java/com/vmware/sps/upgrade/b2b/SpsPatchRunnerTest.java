/*
 * Collects patch versions from log output. A root-logger appender keeps the last word of each
 * [printPatchInfo] message while the spsPatchRunner bean patches from VERSION0 to VERSION2. The
 * list must then hold exactly the versions after the source, in order.
 */
package com.vmware.sps.upgrade.b2b;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.sps.upgrade.b2b.patch.PatchUpgradeParameters;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.vim.storage.common.app.CommonSpringService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * The patch actions of the upgrade configuration, run as PatchUpgradeMain runs them; each action
 * tells what it did only in its log line "... to patch to VERSIONn".
 */
public class SpsPatchRunnerTest {

   @Test
   public void patchRunsTheActionOfEachVersionAfterTheSourceInOrder() throws Exception {
      List<String> patched = new ArrayList<>();
      Logger.getRootLogger().addAppender(new AppenderSkeleton() {
         @Override
         protected void append(LoggingEvent event) {
            String message = event.getRenderedMessage();
            if (message.startsWith("[printPatchInfo]")) {
               // Takes the text after the last space, so a message ending in to patch to VERSION1
               // adds VERSION1.
               patched.add(message.substring(message.lastIndexOf(' ') + 1));
            }
         }

         @Override
         public boolean requiresLayout() {
            // No layout is needed, since only the rendered message is read.
            return false;
         }

         @Override
         public void close() {
         }
      });
      SpsPatchRunner runner = (SpsPatchRunner) CommonSpringService
            .createSpringAppContext("upgrade-spring-config.xml", null).getBean("spsPatchRunner");
      PatchUpgradeParameters params = new PatchUpgradeParameters();
      params.setSourceVersion(PatchVersion.VERSION0);
      params.setTargetVersion(PatchVersion.VERSION2);

      runner.patch(params);

      // List equality checks order too, and the absence of VERSION0 shows the source version
      // itself is not patched.
      assertEquals(List.of("VERSION1", "VERSION2"), patched);
   }
}
