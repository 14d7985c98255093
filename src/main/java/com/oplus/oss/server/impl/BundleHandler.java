package com.oplus.oss.server.impl;

import android.os.Bundle;

import com.oplus.oss.server.api.CallService;

/**
 * Call service returning Bundles. BundleChannel looks these up through ServiceManager.
 */
public interface BundleHandler extends CallService<Bundle> {

}
