package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * B4 with RISE on: the provider listener and the legacy and non-legacy VASA data collectors, and
 * the stale VASA provider data cleanup (run 60 s after the start).
 */
public class VasaProviderJobsRiseTest {

   @BeforeAll
   public static void start() throws Exception {
      Containers.start("RISE");
      // SMS no longer syncs it (before the cleanup runs); its data stays until then
      Containers.edit("sms-vasa-data.xml", "<provider id=\"legacy-array-1\"",
            "<provider id=\"legacy-array-1\" active=\"false\"");
   }

   @Test
   public void providersAddedAndRemoved() throws Exception {
      Containers.edit("sms-vasa-data.xml", "</sms>", VasaProviderJobsTest.LEGACY
            + VasaProviderJobsTest.IOFILTER + "</sms>");
      assertTrue(Containers.await(20, () -> {
         String metadata = VasaProviderJobsTest.metadata();
         return metadata.contains("com.example.array3.VASA10")
               && metadata.contains("cache@CACHE@vib-cache-1");
      }));

      // One edit removes both providers. Without (?s) the lazy .*? stays on one line, which holds
      // because LEGACY and IOFILTER have no line breaks.
      Containers.edit("sms-vasa-data.xml", "<provider id=\"(legacy-array-3|iofilter-vp-1)\".*?"
            + "</provider>", "");
      assertTrue(Containers.await(20, () -> !VasaProviderJobsTest.metadata()
            .matches("(?s).*(com\\.example\\.array3\\.VASA10|cache@CACHE@vib-cache-1).*")));
   }

   @Test
   public void staleProviderDataIsCleanedUp() throws Exception {
      // The cleanup runs 60 s after the start, so the wait is up to 90 s. legacy-array-1 was
      // marked inactive in start().
      assertTrue(Containers.await(90, () -> !VasaProviderJobsTest.metadata()
            .contains("com.example.array1.VASA10")));
   }
}
