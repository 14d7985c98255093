/*
 * Runs each startup stage's InitTask on an executor once the stages it depends on have finished,
 * then reports one combined result through a Callback. start builds one WorkNode per stage and
 * tries to enqueue each. Every finishing node calls onNodeDone, which removes its stage from the
 * other nodes' pending dependencies, enqueues any node that becomes ready and fires the callback
 * once all nodes have finished. The result is false if any necessary task returned false; a failed
 * stage still unblocks its dependents.
 */
package com.oplus.oss.initialization;

import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.DmpLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * StartInitEngine:
 * 该类负责初始化工作的执行，根据{@link StartInit#getDepends()}中记录的依赖持有WorkNode（节点）记录了每一步初始化应该做的事情
 * 初始化完成或者失败时会通过WorkNode回调给StartInitEngine，当所有的Node都执行完成则通过调用对应的callback返回初始化最终是否完成的结果
 */
public class StartInitEngine {
    private static final String TAG = "StartInitEngine";
    private static final int STAGE_COUNT = StartInit.values().length;

    private final Executor executor;
    private final List<WorkNode> nodes = new ArrayList<>(STAGE_COUNT);
    private Callback callback;
    /**
     * Starts true and can only turn false, so a single failed necessary stage decides the result.
     */
    private boolean isAllSuccess = true;

    /**
     * A null executor selects the shared BackgroundExecutor.
     */
    public StartInitEngine(Executor executor) {
        if (null == executor) {
            this.executor = BackgroundExecutor.getExecutor();
        } else {
            this.executor = executor;
        }
    }

    public final void createNodes() {
        // Guarded so a second start adds no duplicate nodes.
        if (nodes.isEmpty()) {
            for (StartInit stage : StartInit.values()) {
                nodes.add(new WorkNode(this, stage));
            }
        }
    }

    public List<WorkNode> getNodes() {
        return nodes;
    }

    public synchronized void start(Callback callback) {
        this.callback = callback;
        createNodes();
        for (WorkNode node : nodes) {
            node.tryStart();
        }
    }

    public final synchronized void notifyCallback() {
        if (callback != null) {
            // Cleared after the call, so the result is delivered at most once.
            callback.onComplete(isAllSuccess);
            callback = null;
        }
    }

    /**
     * Synchronized because it runs on whichever worker finished, and two nodes may finish at the
     * same time. E.g. after DA finishes, BUSINESS still waits on CONFIG; when CONFIG finishes,
     * BUSINESS's pending set empties and it is enqueued.
     */
    private synchronized void onNodeDone(WorkNode current, boolean success) {
        boolean isAllFinish = true;
        if (current.isNecessary() && !success) {
            isAllSuccess = false;
        }
        for (WorkNode node : nodes) {
            if (!node.isReady()) {
                // Removing a stage that a node never listed changes nothing, since removing an
                // absent element from a HashSet has no effect.
                node.removeDependency(current.getStage());
                node.tryStart();
            }
            // A node enqueued just above is not finished yet, so the callback waits for it.
            if (!node.isFinished()) {
                isAllFinish = false;
            }
        }

        if (isAllFinish) {
            notifyCallback();
        }
    }

    public interface Callback {
        void onComplete(boolean result);
    }

    public static class TaskFactory {
        public static InitTask createTask(StartInit stage) {
            return TaskFactory.createTaskFor(stage);
        }

        /**
         * Each stage task is wrapped in AsyncInitWrapper, so its cost time is recorded.
         */
        public static InitTask createTaskFor(StartInit stage) {
            switch (stage) {
                case DA:
                    return new AsyncInitWrapper(new DaInitTask());
                case CONFIG:
                    return new AsyncInitWrapper(new ConfigInitTask());
                case COMPONENTS:
                    return new AsyncInitWrapper(new ComponentsInitTask());
                case BUSINESS:
                    return new AsyncInitWrapper(new BusinessInitTask());
                default:
                    DmpLog.report(TAG, "create task failed, not defined:" + stage);
            }
            return null;
        }
    }

    public static class WorkNode implements Runnable {

        private final StartInit stage;
        private final InitTask task;
        private final HashSet<StartInit> pendingDeps;
        private final StartInitEngine engine;
        /**
         * Enqueuing and running each go through compareAndSet, so a node is queued and executed at
         * most once, however often tryStart is called.
         */
        private AtomicInteger state = new AtomicInteger(WorkNode.State.INIT);

        public WorkNode(StartInitEngine engine, StartInit stage) {
            this.stage = stage;
            this.engine = engine;
            pendingDeps = new HashSet<>(stage.getDepends());
            task = TaskFactory.createTask(stage);
        }

        public InitTask getTask() {
            return task;
        }

        public StartInit getStage() {
            return stage;
        }

        private boolean isFinished() {
            return state.get() == State.FINISH;
        }

        private boolean isNecessary() {
            return task.isNecessary();
        }

        private boolean isReady() {
            return pendingDeps.isEmpty();
        }

        private void tryStart() {
            if (isReady() && state.compareAndSet(State.INIT, State.ENQUEUED)) {
                engine.executor.execute(this);
            }
        }

        private void removeDependency(StartInit depend) {
            pendingDeps.remove(depend);

        }

        @Override
        public void run() {
            if (state.compareAndSet(State.ENQUEUED, State.RUNNING)) {
                boolean result = task.init();
                // Set before onNodeDone, so the all-finished scan counts this node.
                state.set(State.FINISH);
                engine.onNodeDone(this, result);
                DmpLog.info("WorkNode", stage + " init finish: " + result);
            }
        }

        @Override
        public String toString() {
            return "WorkNode:{" + "work:" + stage + ", " + "isReady:" + isReady() + ", " +
                    "isFinished:" + isFinished() + ", " + "isNecessary:" + isNecessary() + "}";
        }

        private static class State {

            /**
             * init
             */
            static final int INIT = 0x01;
            /**
             * enqueued
             */
            static final int ENQUEUED = 0x02;
            /**
             * running
             */
            static final int RUNNING = 0x03;
            /**
             * finish
             */
            static final int FINISH = 0x04;
        }
    }
}
