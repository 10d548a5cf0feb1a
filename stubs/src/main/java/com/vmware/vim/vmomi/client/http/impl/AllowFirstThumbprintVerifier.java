/*
 * Stand-in for the vmomi client runtime: the thumbprint verifier that trusts the first
 * certificate a server shows.
 */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

public class AllowFirstThumbprintVerifier implements ThumbprintVerifier {
}
