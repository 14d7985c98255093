/*
 * Defines the collector contract: reset prepares a work run, collect returns successive batches
 * until isFinished reports true, and the count methods query the data source directly.
 */
package com.oplus.oss.bussiness.framework.datacollector;

import android.os.Bundle;

/**
 * 数据采集器
 * <p>
 * 按照指定条件并通过正确的方式从数据源获取到期望的数据集
 */
public interface DataCollector {
    void reset(String workName, Bundle extra);

    /**
     * 判断当前读取的是否已经到达末尾
     *
     * @return true领到头，false反之
     */
    boolean isFinished();

    /**
     * 从数据源中拿数据
     */
    DataSet collect();

    /**
     * 获取数据源中的数据数目
     *
     * @return 资源数
     */
    int[] getDataCount();

    int[] getDataCountByFilter();

    /**
     * 从MediaStore的files表获取符合条件的Id列表
     */
    int[] getMediaIdFromMediaStore(Bundle queryArgs);
}
