/*
 * Stand-in for the vmomi server runtime: a method of a managed object's binding interface, as
 * an activation names it.
 *
 * Its WSDL name is the first package segment of the binding interface under
 * com.vmware.vim.binding, capitalized, followed by the method's name, capitalized: create of
 * com.vmware.vim.binding.pbm.profile.ProfileManager is "PbmCreate", logout of
 * pbm.auth.SessionManager "PbmLogout".
 */
package com.vmware.vim.vmomi.server;

import java.lang.reflect.Method;

public class ManagedMethod {

   private static final String BINDING = "com.vmware.vim.binding.";

   private final String _wsdlName;
   private final String _qualifiedName;

   public ManagedMethod(Method method) {
      _qualifiedName = method.getDeclaringClass().getSimpleName() + "." + method.getName();
      String owner = method.getDeclaringClass().getName();
      String prefix = "";
      if (owner.startsWith(BINDING)) {
         prefix = capitalize(owner.substring(BINDING.length()).split("\\.")[0]);
      }
      _wsdlName = prefix + capitalize(method.getName());
   }

   public String getWsdlName() {
      return _wsdlName;
   }

   /** @return the binding interface's simple name and the method's name: "SessionManager.logout" */
   public String getQualifiedName() {
      return _qualifiedName;
   }

   private static String capitalize(String s) {
      return Character.toUpperCase(s.charAt(0)) + s.substring(1);
   }
}
