package com.vmware.sps.util;

import com.vmware.vim.storage.common.util.VpxdSSOConnection;

/**
 * Implementations may throw any exception when the connection cannot be made.
 */
public interface SpsQsConnector {
   /*
    * Connects to VC QS and returns the resulting connection
    */
   VpxdSSOConnection connect() throws Exception;
}
