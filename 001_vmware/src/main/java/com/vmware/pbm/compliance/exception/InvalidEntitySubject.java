/*
 * Checked exception that carries a message, a cause or both, passing each straight to the
 * Exception constructors.
 */
package com.vmware.pbm.compliance.exception;

public class InvalidEntitySubject extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidEntitySubject(String message, Exception e) {
      super(message, e);
    }

    public InvalidEntitySubject(final Exception e) {
      super(e);
    }

    public InvalidEntitySubject(final String string) {
      super(string);
    }
}
