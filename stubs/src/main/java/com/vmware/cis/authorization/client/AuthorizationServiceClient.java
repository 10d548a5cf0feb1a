/*
 * Stand-in for the CIS authorization service client. The query-service gateway only names the
 * type; no run calls it, so it has no members.
 */
package com.vmware.cis.authorization.client;

public interface AuthorizationServiceClient {
}
