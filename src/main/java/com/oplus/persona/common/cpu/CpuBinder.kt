/*
 * Pins threads to chosen CPU cores by calling Process.setThreadAffinity through reflection.
 * bindCurrentThread pins the calling thread to CPU0 and CPU1.
 */
package com.oplus.persona.common.cpu

import com.oplus.persona.common.log.PsnLog
import android.os.Process
import java.util.BitSet

object CpuBinder {
    @JvmStatic
    fun bindCurrentThread() {
        // Anything thrown is caught, so a thread that calls this at startup still goes on to run
        // its task.
        try {
            PsnLog.warn(TAG, "bindTask, ${Thread.currentThread()}")
            bindThread(tid = Process.myTid(), cpuMask = MASK_SMALL_CPU)
        } catch (t: Throwable) {
            PsnLog.warnWithThrowable(TAG, "bindTask, t=", t)
        }
    }

    /**
     * bindThread
     * @param tid: thread id。
     * @param cpuMask : cpu bit mask for selected cores. bit0 represent CPU0
     */
    @JvmStatic
    fun bindThread(tid: Int, cpuMask: Int) {
        // Only the low 8 bits of cpuMask are read, so cores above CPU7 cannot be selected.
        // Example: mask 3 sets bits 0 and 1, which gives the byte array [3].
        val bitSet = BitSet(8)
        for (j in 0 until 8) {
            val temp = 1 shl j
            if (temp and cpuMask > 0) {
                // j作为BitSet中的下标值，该bit的值设置为1
                bitSet.set(j)
            }
        }
        // Reflection or call failures are only logged, and the thread keeps running unpinned.
        try {
            val processClass = "android.os.Process"
            Class.forName(processClass)
                .getMethod("setThreadAffinity", Int::class.java, ByteArray::class.java)
                .invoke(null, tid, bitSet.toByteArray())
        } catch (t: Throwable) {
            PsnLog.error(TAG, "SZNP_setThreadAffinity error: $t")
        }
    }

    private const val TAG = "CpuBindUtils"

    // CPU0 and CPU1
    private const val MASK_SMALL_CPU = 3
}
