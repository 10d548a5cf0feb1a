/*
 * Builds the upgrade Spring context with both KV store directories under a JUnit temp dir and runs
 * the spsDataUpgrader bean on the bundled export with source version 6.5. It then reads back
 * through the PBM and SMS persistence beans of that same context. The checks cover profiles,
 * associations, a rollup compliance result, the namespace of a label rule, and one VASA provider.
 */
package com.vmware.sps.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.sms.kvstore.KvStorePersistenceManager;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.util.SpbmUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;

/**
 * The upgrade of the export in src/test/resources/upgrade-export through the upgrade
 * configuration, as UpgradeMain runs it, read back from the KV store.
 */
public class SpsDataUpgraderTest {

   /**
    * Profile ids the export holds; profiles and associations are looked up by them.
    */
   private static final String GOLD = "3b1f6c2e-8d4a-4e7b-9c05-1a2b3c4d5e01";
   private static final String SILVER = "3b1f6c2e-8d4a-4e7b-9c05-1a2b3c4d5e02";
   /**
    * Server id passed as the third ServerObjectRef argument when the stored compliance result is
    * looked up.
    */
   private static final String VC = "23da6cfe-0f5e-453e-baf3-fb1f9d9c9272";

   @Test
   public void upgradeWritesTheExportIntoTheKvStore(@TempDir Path kvDir) throws Exception {
      // Set before the context is created, so that beans reading them at creation see the temp
      // dir; the SMS store gets its own subdirectory.
      System.setProperty("spbm.kv.dir", kvDir.toString());
      System.setProperty("sms.kvstore.dir", kvDir.resolve("sms").toString());
      ApplicationContext context =
            CommonSpringService.createSpringAppContext("upgrade-spring-config.xml", null);
      UpgradeParameters params = new UpgradeParameters();
      // Resolves the classpath resource to a file system path, which needs the test resources on
      // disk rather than inside a jar.
      params.setImportDir(Paths.get(getClass().getResource("/upgrade-export").toURI()).toString());
      params.setSourceVcVersion("6.5");

      ((SpsDataUpgrader) context.getBean("spsDataUpgrader")).upgrade(params);

      PersistenceManager pm = (PersistenceManager) context.getBean("pbmPersistenceManager");
      // Compared as sets, so the order of profiles in the store does not matter.
      assertEquals(Set.of(GOLD, SILVER), pm.getAllCapabilityBasedProfiles().stream()
            .map(p -> p.getValue().getProfileId().getUniqueId()).collect(Collectors.toSet()));
      // Gold must carry exactly the VM key and its colon-suffixed key; Silver, on the next line,
      // must carry none.
      assertEquals(Set.of("vm-1001", "vm-1001:2000"), pm.getAssociationData(new ProfileId(GOLD), null)
            .stream().map(a -> a.getValue().getEntity().getKey()).collect(Collectors.toSet()));
      assertTrue(pm.getAssociationData(new ProfileId(SILVER), null).isEmpty());
      assertNotNull(pm.getRollupComplianceResult(
            new ServerObjectRef("virtualMachine", "vm-1001", VC)));
      // A system label capability is stored under the legacy provider's schema namespace.
      CapabilityBasedProfile gold = pm.getCapabilityBasedProfile(new ProfileId(GOLD)).getValue();
      // The expected namespace is derived by SpbmUtil from the provider namespace rather than
      // written out.
      assertEquals(SpbmUtil.getSchemaNamespaceForLegacyProvider("com.example.array1"),
            ((SubProfileCapabilityConstraints) gold.getConstraints()).getSubProfiles()[0]
                  .getCapability()[0].getId().getNamespace());
      assertNotNull(((KvStorePersistenceManager) context.getBean("smsPersistenceManager"))
            .getVasaProviderInfo("legacy-array-1"));
   }
}
