package com.oplus.omes.pcc.ssdk.statistic;

public final class SaveLongTask implements Runnable {
    public final PccStatistic owner;
    public final String key = "lastReportTime";
    public final long time;

    public SaveLongTask(PccStatistic owner, long time) {
        this.owner = owner;
        this.time = time;
    }

    @Override
    public final void run() {
        PccStatistic.saveLong(this.owner, this.key, this.time);
    }
}
