/*
 * Opens an administrative vpxd connection, using the standard retry delay, and stores the vCenter
 * instance UUID in the shared SPS configuration. It then creates the Query Service client and
 * returns the vpxd connection to the caller.
 */
package com.vmware.sps.util.impl;

import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.SpsQsConnector;
import com.vmware.vim.storage.common.util.VpxdSSOConnection;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The implementation for {@link SpsQsConnector} .
 *
 */
public class SpsQsConnectorImpl implements SpsQsConnector {

   private static final Log _logger = LogFactory.getLog(SpsQsConnectorImpl.class);

   @Override
   public VpxdSSOConnection connect() throws Exception {

      // Connect to VPXD to fetch the UUID
      _logger.debug("Connecting to vpxd");
      VpxdSSOConnection adminCxn = VcInventoryUtil.getVpxdAdminConnection(VpxdSSOConnection.adminConnRetryDelay);
      // The vCenter GUID is stored before the Query Service client is created, so it stays set
      // even if that later step throws.
      SpsConfiguration.setVcGuid(adminCxn.getVpxInstanceUuid());

      // Connect to Query Service
      _logger.debug("Connecting to Query Service");
      SpsQsProvider.createClient();
      _logger.debug("Connected to Query Service");

      return adminCxn;
   }

}
