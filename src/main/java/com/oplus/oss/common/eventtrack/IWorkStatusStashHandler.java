/*
 * Contract for storing, reading and dropping status messages keyed by work UUID.
 */
package com.oplus.oss.common.eventtrack;

import java.util.UUID;

public interface IWorkStatusStashHandler {
    String getWorkStatus(UUID id);

    void addWorkStatus(UUID id, String status);

    void removeWorkStatus(UUID id);
}
