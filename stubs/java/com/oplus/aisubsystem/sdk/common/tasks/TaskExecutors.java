// Stand-in for the AI subsystem SDK's task executors (com.oplus.aisubsystem.sdk.common.tasks.TaskExecutors):
// one coroutine scope on the IO dispatcher for the SDK's asynchronous tasks.
package com.oplus.aisubsystem.sdk.common.tasks;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public class TaskExecutors {
    private static final TaskExecutors INSTANCE = new TaskExecutors();
    private final CoroutineScope mScope =
            CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));

    public static TaskExecutors getInstance() {
        return INSTANCE;
    }

    public CoroutineScope getCoroutineScope() {
        return mScope;
    }
}
