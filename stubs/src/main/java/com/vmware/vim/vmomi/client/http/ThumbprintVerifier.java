/*
 * Stand-in for the vmomi client runtime: the check of a server certificate's thumbprint that
 * an HTTP configuration carries. No line of the project runs a check itself; the stand-in
 * client makes no TLS connection.
 */
package com.vmware.vim.vmomi.client.http;

public interface ThumbprintVerifier {
}
