/*
 * Produces a progress value for a job over several resources on a thread of its own. Each resource
 * owns a band of 500 steps. The thread raises the value by one every ten seconds unless paused,
 * and singleResourceFinished jumps it to the end of the finished resource's band. setProcess must
 * be called before start, because run and singleResourceFinished call mProcess without a null
 * check.
 */
package com.oplus.oss.backup;

import java.util.concurrent.atomic.AtomicInteger;

public class ProcessManager implements Runnable {
    private static final String TAG = "ProcessManager";
    private static final int SLEEP_TIME = 10000;
    public static final int SINGLE_RESOURCE_PROCESS_COUNT = 500;
    private int mResourceSize;
    private Thread mProcessThread;
    private final AtomicInteger mCurrentProcess = new AtomicInteger(1);
    private final Object mProcessLock = new Object();
    private IProcess mProcess;
    private int mMaxProcess;
    private int mResourceIndex = 0;
    private boolean mIsStop = true;
    private boolean mIsPause = false;

    public void onCancel() {
        stop();
    }

    public void onContinue() {
        mIsPause = false;
    }

    public void onPause() {
        mIsPause = true;
    }

    @Override
    public void run() {
        // Ends once stopped or past the maximum. A stop can take up to one ten-second sleep to be
        // noticed.
        while (!mIsStop && mCurrentProcess.get() <= mMaxProcess) {
            synchronized (mProcessLock) {
                int value = mCurrentProcess.get();
                if (!mIsPause) {
                    // getAndAdd returns the value before the increment, so the first report after
                    // start is 1. While paused, the same value is reported again on every tick.
                    value = mCurrentProcess.getAndAdd(1);
                }
                mProcess.onProcess(Math.min(value, mMaxProcess));
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void setProcess(IProcess process) {
        synchronized (mProcessLock) {
            mProcess = process;
        }
    }

    public void singleResourceFinished() {
        synchronized (mProcessLock) {
            // Example: with 3 resources the maximum is 1500. Finishing the first one sets the
            // value to 500, after which ticks continue from there.
            mCurrentProcess.set((++mResourceIndex) * SINGLE_RESOURCE_PROCESS_COUNT);
            mProcess.onProcess(mCurrentProcess.get());
        }
    }

    public void start(int resourceSize) {
        // A non-positive size starts no thread and leaves the previous state untouched.
        if (resourceSize <= 0) {
            return;
        }
        mIsPause = false;
        mIsStop = false;
        mCurrentProcess.set(1);
        mResourceIndex = 0;
        mResourceSize = resourceSize;
        mMaxProcess = resourceSize * SINGLE_RESOURCE_PROCESS_COUNT;
        mProcessThread = new Thread(this);
        mProcessThread.start();
    }

    public void stop() {
        mIsStop = true;
    }

}
