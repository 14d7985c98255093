/*
 * A collector for one resource id, with all behaviour inherited from AbstractDataCollector.
 */
package com.oplus.oss.bussiness.general.datacollector;

import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector;

public class GeneralDataCollector extends AbstractDataCollector {
    public GeneralDataCollector(int resId) {
        super(resId);
    }
}
