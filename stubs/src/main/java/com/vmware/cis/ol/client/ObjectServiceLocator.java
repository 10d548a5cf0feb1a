/*
 * Stand-in for the CIS object service locator. The query-service gateway only names the type; no
 * run calls it, so it has no members.
 */
package com.vmware.cis.ol.client;

public interface ObjectServiceLocator {
}
