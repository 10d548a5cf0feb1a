package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * B1 with RISE on: the VM delete listener, and the datastore tag change poller (first poll 300 s
 * after the start, then every second).
 */
public class QsJobsRiseTest {

   @BeforeAll
   public static void start() throws Exception {
      // Set before the start so that the poller runs every second after its first poll.
      Containers.pbmProperty("pbm.tagSevicePollingPeriod", "1");
      Containers.start("RISE");
   }

   @AfterAll
   public static void restore() throws Exception {
      // Null removes the property, so test classes started later do not get the 1 s period.
      Containers.pbmProperty("pbm.tagSevicePollingPeriod", null);
   }

   @Test
   public void deletedVmLosesItsProfile() throws Exception {
      QsJobsTest.deletedVmLosesItsProfile(10);
   }

   @Test
   public void taggedDatastoreGetsItsComplianceChecked() throws Exception {
      // 330 s covers the first poll at 300 s plus a margin.
      QsJobsTest.taggedDatastoreGetsItsComplianceChecked(330);
   }
}
