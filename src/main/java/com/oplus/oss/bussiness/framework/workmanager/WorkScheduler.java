/*
 * Contract for scheduling a resource's Work entries one at a time or as an ordered chain, and for
 * cancelling them by resource name.
 */
package com.oplus.oss.bussiness.framework.workmanager;

import android.os.Bundle;

import com.oplus.oss.config.work.Work;

import java.util.List;
import java.util.UUID;

public interface WorkScheduler {

    UUID addWork(String resource, Work work, String method, Bundle bundle);

    List<UUID> addWorks(String resource, List<Work> workList, String method, Bundle bundle);

    void cancelWork(String resource);

}
