/*
 * Stand-in for the storage common library's KvValueUnmarshalException: a value stored in the KV
 * store could not be read back into an object. It keeps the stored bytes, so a caller can try
 * to read them another way (SpbmUtil.getInputStreamFromException).
 */
package com.vmware.vim.storage.common.kv.exceptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KvValueUnmarshalException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final byte[] _bytes;

   /**
    * @param value the stored value; what is left of it is read here
    * @param cause why it could not be read
    */
   public KvValueUnmarshalException(InputStream value, Exception cause) {
      super("Cannot read a stored value back: " + cause, cause);
      byte[] bytes;
      try {
         bytes = value == null ? new byte[0] : value.readAllBytes();
      } catch (IOException e) {
         bytes = new byte[0];
      }
      _bytes = bytes;
   }

   /** @return a new stream over the stored bytes */
   public InputStream getInputStream() {
      return new ByteArrayInputStream(_bytes);
   }
}
