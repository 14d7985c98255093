/*
 * Names threads psn-smallCore-N and runs them at background priority.
 */
package com.oplus.persona.common.cpu

import android.os.Process

internal class SmallCoreThreadFactory :
    PriorityThreadFactory("psn-smallCore", Process.THREAD_PRIORITY_BACKGROUND)
