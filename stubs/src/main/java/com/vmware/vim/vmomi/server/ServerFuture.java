/*
 * Stand-in for the vmomi server runtime: the future that the server hands to a managed-object
 * method when it serves a call; through it the method can reach the call's activation (and so
 * the caller's session).
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public class ServerFuture<T> extends BlockingFuture<T> {

   private final Activation _activation;

   public ServerFuture(Activation activation) {
      _activation = activation;
   }

   public Activation getActivation() {
      return _activation;
   }
}
