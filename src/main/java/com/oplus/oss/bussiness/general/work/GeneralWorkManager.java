/*
 * A work manager bound to one resource id, with all behaviour inherited from AbstractWorkManager.
 */
package com.oplus.oss.bussiness.general.work;

import com.oplus.oss.bussiness.framework.workmanager.AbstractWorkManager;

public class GeneralWorkManager extends AbstractWorkManager {

    public GeneralWorkManager(int resId) {
        super(resId);
    }
}
