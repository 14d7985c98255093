/*
 * Runnable that holds one key and amount and hands them to PccStatistic.addDataTypeCount, so the
 * persisted map update runs on the executing thread.
 */
package com.oplus.omes.pcc.ssdk.statistic;

public final class DataTypeCountTask implements Runnable {
    public final PccStatistic owner;
    public final String key;
    public final int value;

    public DataTypeCountTask(PccStatistic owner, String key, int value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        this.owner.addDataTypeCount(this.key, this.value);
    }
}
