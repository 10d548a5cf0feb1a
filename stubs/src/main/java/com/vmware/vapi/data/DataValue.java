/*
 * Stand-in for the vAPI runtime's data model: the common type of the values of a vAPI data tree.
 */
package com.vmware.vapi.data;

public interface DataValue {
}
