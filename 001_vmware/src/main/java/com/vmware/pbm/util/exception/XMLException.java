package com.vmware.pbm.util.exception;

/**
 * Checked failure to parse an XML document. The cause holds the parser's error.
 */
public class XMLException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * The parser's error is kept as the cause, so its own message and stack trace stay available.
    */
   public XMLException(String message, Throwable cause) {
      super(message, cause);
   }
}
