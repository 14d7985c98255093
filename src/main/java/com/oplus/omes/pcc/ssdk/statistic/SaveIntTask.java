package com.oplus.omes.pcc.ssdk.statistic;

public final class SaveIntTask implements Runnable {
    public final PccStatistic owner;
    public final String key;
    public final int value;

    public SaveIntTask(PccStatistic owner, String key, int value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        PccStatistic.saveInt(this.owner, this.key, this.value);
    }
}
