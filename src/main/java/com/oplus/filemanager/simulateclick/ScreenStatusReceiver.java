/*
 * Screen status listener that keeps a final reference to the SimulateClickReceiver it is given. No
 * listener methods are overridden here.
 */
package com.oplus.filemanager.simulateclick;

import com.oplus.os.OplusScreenStatusListener;

public final class ScreenStatusReceiver extends OplusScreenStatusListener {
    public final SimulateClickReceiver owner;

    public ScreenStatusReceiver(SimulateClickReceiver simulateClickReceiver) {
        super();
        this.owner = simulateClickReceiver;
    }
}
