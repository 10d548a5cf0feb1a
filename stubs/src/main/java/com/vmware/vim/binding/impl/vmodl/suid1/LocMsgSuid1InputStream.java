/*
 * Stand-in for the vmodl binding runtime: an object input stream for data that was written
 * while the localizable message classes had the serial version UID 1. Where the stream
 * describes such a class with UID 1 and the class now has another UID, the class as it is now
 * is used, so the stored objects can be read again.
 */
package com.vmware.vim.binding.impl.vmodl.suid1;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class LocMsgSuid1InputStream extends ObjectInputStream {

   private static final long OLD_UID = 1L;

   public LocMsgSuid1InputStream(InputStream in) throws IOException {
      super(in);
   }

   @Override
   protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
      ObjectStreamClass stored = super.readClassDescriptor();
      if (stored.getSerialVersionUID() != OLD_UID) {
         return stored;
      }
      Class<?> local;
      try {
         local = Class.forName(stored.getName(), false, getClass().getClassLoader());
      } catch (ClassNotFoundException e) {
         return stored;
      }
      ObjectStreamClass current = ObjectStreamClass.lookup(local);
      if (LocalizableMessage.class.isAssignableFrom(local) && current != null
            && current.getSerialVersionUID() != OLD_UID) {
         return current;
      }
      return stored;
   }
}
