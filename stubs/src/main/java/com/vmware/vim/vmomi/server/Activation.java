/*
 * Stand-in for the vmomi server runtime: one call of a managed-object method as the server
 * received it: the method, its arguments (in order, without the method's future) and the
 * caller's session.
 */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.vmomi.server.session.Session;

public class Activation {

   private final ManagedMethod _method;
   private final Object[] _args;
   private final Session _session;

   public Activation(ManagedMethod method, Object[] args, Session session) {
      _method = method;
      _args = args;
      _session = session;
   }

   public ManagedMethod getMethod() {
      return _method;
   }

   public Object[] getArgs() {
      return _args;
   }

   public Session getSession() {
      return _session;
   }
}
