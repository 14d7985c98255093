/*
 * Contract for accumulating extra text that is read, then cleared, per event.
 */
package com.oplus.oss.common.eventtrack;

public interface IExtraInfoHandler {
    void addExtraInfo(String add);

    String getExtraInfo();

    void clear();
}
