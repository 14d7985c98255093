/*
 * Runtime-visible annotation naming the process a class belongs to, with a helper that compares
 * that name with the current process.
 */
package com.oplus.persona.ability.dispatcher.multiprocess.verify

import android.app.ActivityManager
import android.content.Context
import android.os.Process

@Retention(AnnotationRetention.RUNTIME)
annotation class ProcessRestricted(val processName: String) {

    companion object {
        /**
         * Finds the running process whose pid matches this one and compares its name with the
         * annotation's processName. If the class has no annotation and no process matches, both
         * values are null and the method returns true.
         */
        fun isRunningInProcess(context: Context, clazz: Class<*>): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = am.runningAppProcesses
            val currentProcess = processes.firstOrNull { it.pid == Process.myPid() }
            val currentProcessName = currentProcess?.processName

            val annotation = clazz.getAnnotation(ProcessRestricted::class.java)
            val targetProcessName = annotation?.processName

            return currentProcessName == targetProcessName
        }
    }
}
