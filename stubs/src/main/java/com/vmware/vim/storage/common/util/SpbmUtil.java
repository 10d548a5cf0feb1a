/*
 * Stand-in for the storage common library's SpbmUtil: helpers for namespaces, entity keys and
 * stored data.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.impl.vim.KeyValueImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.kv.exceptions.KvValueUnmarshalException;

import java.io.InputStream;
import java.io.InvalidClassException;

public final class SpbmUtil {

   /** Suffix of the schema namespace of a legacy (VASA 1.0) provider. */
   private static final String LEGACY_SCHEMA_SUFFIX = ".VASA10";

   /** @return the schema namespace of a legacy provider: its namespace and ".VASA10" */
   public static String getSchemaNamespaceForLegacyProvider(String vasaNamespace) {
      return vasaNamespace + LEGACY_SCHEMA_SUFFIX;
   }

   /**
    * Splits a virtual disk key "&lt;vm id&gt;:&lt;disk key&gt;" at its last colon.
    *
    * @return the VM id as key and the disk key as value
    * @throws IllegalArgumentException when the key has no colon
    */
   public static KeyValue parseVirtualDiskKey(String virtualDiskKey) {
      int colon = virtualDiskKey == null ? -1 : virtualDiskKey.lastIndexOf(':');
      if (colon < 0) {
         throw new IllegalArgumentException("Not a virtual disk key: " + virtualDiskKey);
      }
      KeyValue kv = new KeyValueImpl();
      kv.setKey(virtualDiskKey.substring(0, colon));
      kv.setValue(virtualDiskKey.substring(colon + 1));
      return kv;
   }

   /** @return whether an InvalidClassException is the exception or one of its causes */
   public static boolean isInvalidClassException(Exception e) {
      for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
         if (t instanceof InvalidClassException) {
            return true;
         }
      }
      return false;
   }

   /**
    * @return the stored bytes of a value that could not be read back, from the
    *         KvValueUnmarshalException that is the exception or one of its causes; null when
    *         there is none
    */
   public static InputStream getInputStreamFromException(Exception e) {
      for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
         if (t instanceof KvValueUnmarshalException) {
            return ((KvValueUnmarshalException) t).getInputStream();
         }
      }
      return null;
   }

   /**
    * Replaces the localizable messages of the fault (and of its fault causes) that are not of the
    * current LocalizableMessageImpl class, as read from old data, by LocalizableMessageImpl
    * copies.
    */
   public static void updateLocalizableMessage(MethodFault fault) {
      for (Throwable t = fault; t instanceof MethodFault; t = t.getCause() == t ? null : t.getCause()) {
         MethodFault f = (MethodFault) t;
         LocalizableMessage[] messages = f.getFaultMessage();
         if (messages == null) {
            continue;
         }
         LocalizableMessage[] updated = new LocalizableMessage[messages.length];
         for (int i = 0; i < messages.length; i++) {
            LocalizableMessage m = messages[i];
            if (m == null || m.getClass() == LocalizableMessageImpl.class) {
               updated[i] = m;
            } else {
               LocalizableMessageImpl copy = new LocalizableMessageImpl();
               copy.setKey(m.getKey());
               copy.setArg(m.getArg());
               copy.setMessage(m.getMessage());
               updated[i] = copy;
            }
         }
         f.setFaultMessage(updated);
      }
   }
}
