/*
 * Names threads psn-background-N and runs them at background priority.
 */
package com.oplus.persona.common.cpu

import android.os.Process

internal class BackgroundThreadFactory :
    PriorityThreadFactory("psn-background", Process.THREAD_PRIORITY_BACKGROUND)
