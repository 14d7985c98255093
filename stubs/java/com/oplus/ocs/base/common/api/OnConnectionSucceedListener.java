// Stand-in for the vendor service client's connection listener
// (com.oplus.ocs.base.common.api.OnConnectionSucceedListener); the callers implement and call none
// of its members.
package com.oplus.ocs.base.common.api;

public interface OnConnectionSucceedListener {
}
