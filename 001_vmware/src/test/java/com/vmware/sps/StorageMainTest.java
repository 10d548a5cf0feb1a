package com.vmware.sps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P1: StorageMain starts PBM, SMS and SPS from the shipped configuration and serves PBM. */
public class StorageMainTest {

   @BeforeAll
   public static void start() throws Exception {
      Containers.start();
   }

   @Test
   public void servesTheServiceContent() throws Exception {
      String content = Containers.post(
            Containers.envelope("retrieveContent", "ServiceInstance", "ServiceInstance", ""), false);

      assertTrue(content.contains("<profileManager type=\"ProfileManager\""), content);
      assertTrue(content.contains("<complianceManager type=\"ComplianceManager\""), content);
      assertTrue(content.contains("<placementSolver type=\"PlacementSolver\""), content);
      String profiles = Containers.call("queryProfile", "ProfileManager", "ProfileManager",
            "<resourceType><ResourceType xsi:type=\"ResourceType\">"
            + "<resourceType>STORAGE</resourceType></ResourceType></resourceType>");
      assertTrue(profiles.contains("<uniqueId>"), profiles);
   }
}
