/*
 * A SearchChecker whose check always passes; its process hook does nothing.
 */
package com.oplus.oss.enginecore.searchengine.checker;

/**
 * @ClassName: AlwaysAvailableChecker
 */
public class AlwaysAvailableChecker implements SearchChecker {

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void process() {

    }
}
