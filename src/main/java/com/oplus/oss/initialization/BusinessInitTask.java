/*
 * Loads external index resources and persona data and always returns true; because it is marked
 * unnecessary, it cannot make the startup result false.
 */
package com.oplus.oss.initialization;

import com.oplus.oss.config.persona.PersonaManager;
import com.oplus.oss.enginecore.indexengine.IndexHelper;

/**
 * 业务初始化
 */
public class BusinessInitTask implements InitTask {

    @Override
    public boolean init() {
        IndexHelper.initExternalResources();
        PersonaManager.init();
        return true;
    }

    @Override
    public boolean isNecessary() {
        return false;
    }
}
