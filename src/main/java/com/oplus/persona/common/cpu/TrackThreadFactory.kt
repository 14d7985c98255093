/*
 * Makes the track dispatcher's thread, which is pinned to CPU0 and CPU1 and runs at the lowest
 * thread priority.
 */
package com.oplus.persona.common.cpu

import android.os.Process

internal class TrackThreadFactory : NumberedThreadFactory("psn-track", Process.THREAD_PRIORITY_LOWEST)
