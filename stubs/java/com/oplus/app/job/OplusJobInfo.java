// Stand-in for the vendor JobInfo extension (com.oplus.app.job.OplusJobInfo): plain Android's
// JobScheduler has no battery-idle condition, so the builder keeps the flag and leaves the wrapped
// JobInfo.Builder as it is.
package com.oplus.app.job;

import android.app.job.JobInfo;

public class OplusJobInfo {
    public static class Builder {
        private final JobInfo.Builder mBuilder;
        private boolean mRequiresBattIdle;

        public Builder(JobInfo.Builder builder) {
            mBuilder = builder;
        }

        public Builder setRequiresBattIdle(boolean requiresBattIdle) {
            mRequiresBattIdle = requiresBattIdle;
            return this;
        }
    }
}
