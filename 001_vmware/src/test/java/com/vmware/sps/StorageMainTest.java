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
      // The content must list the three managers by type, and then a profile query must answer.
      String content = Containers.post(
            Containers.envelope("retrieveContent", "ServiceInstance", "ServiceInstance", ""));

      assertTrue(content.contains("<profileManager type=\"ProfileManager\""), content);
      assertTrue(content.contains("<complianceManager type=\"ComplianceManager\""), content);
      assertTrue(content.contains("<placementSolver type=\"PlacementSolver\""), content);
      String profiles = Containers.call("queryProfile", "ProfileManager", "ProfileManager",
            "<resourceType><ResourceType xsi:type=\"ResourceType\">"
            + "<resourceType>STORAGE</resourceType></ResourceType></resourceType>");
      // the vSAN default profile, one of the system profiles that the start creates
      assertTrue(profiles.contains("<uniqueId>aa6d5a82-1c88-45da-85d3-3d74b91a5bad</uniqueId>"),
            profiles);
   }
}
