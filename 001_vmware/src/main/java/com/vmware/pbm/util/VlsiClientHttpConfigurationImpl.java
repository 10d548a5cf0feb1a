/*
 * HTTP client configuration that behaves exactly like HttpConfigurationImpl; its setTimeoutMs
 * override only delegates to the parent.
 */
package com.vmware.pbm.util;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

public class VlsiClientHttpConfigurationImpl extends HttpConfigurationImpl implements HttpConfiguration { 
   
   @Override
   public void setTimeoutMs(int ms) { 
      super.setTimeoutMs(ms);
   } 
}
