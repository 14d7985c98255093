/*
 * Turns configured Work entries into androidx WorkManager one-time requests and enqueues them
 * under a unique work name equal to the resource name, which the constructor resolves from the
 * resource id. addWork and addWorks first drop work when power is low, constraints apply to the
 * resource, nothing is expedited and sell mode is off. Otherwise enqueueSingle or enqueueChain
 * build each request through createOneTimeWorkRequest, which resolves the worker class,
 * constraints, tags, delay and input data. The worker class is cached per resource id in a static
 * SparseArray. Bundles never go into Data: they are kept in BundleCache under a random key, and
 * only that key is marshalled into the "extras" bytes.
 */
package com.oplus.oss.bussiness.framework.workmanager;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.oplus.oss.bussiness.BundleCache;
import com.oplus.oss.bussiness.general.work.ExternalGeneralOneTimeWorker;
import com.oplus.oss.bussiness.general.work.GeneralOneTimeWorker;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DMPInfo;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ParcelUtils;
import com.oplus.oss.common.utils.PowerUtils;
import com.oplus.oss.common.utils.processor.StringNormalization;
import com.oplus.oss.config.ClassConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.config.work.Work;
import com.oplus.oss.server.config.ExternalConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public abstract class AbstractWorkManager implements WorkScheduler {

    /**
     * Resource names whose pending unique work is trimmed by cancelExcessUniqueWork before
     * enqueueChain appends a new chain; the check is made against resourceName.
     */
    public static final List<String> UNIQUE_WORK_NAMES = List.of(
            "calendar"
    );

    /**
     * Serves as the unique work name, the first part of each request's tag, and the key inside the
     * extras bundle.
     */
    public String resourceName;
    public int resourceId;
    /**
     * Supplies the random suffix of the BundleCache keys made in buildInputData.
     */
    public Random random = new Random();
    /**
     * Static, so it is shared by every manager: a worker class is resolved once per resource id
     * and then reused by all instances.
     */
    public static final SparseArray<Class> workerClassCache = new SparseArray<>();

    public AbstractWorkManager(int resourceId) {
        this.resourceId = resourceId;
        this.resourceName = ConfigManager.getInstance().getResource(resourceId);
    }

    @Override
    public UUID addWork(String resource, Work work, String method, Bundle bundle) {
        DmpLog.debug("AbstractWorkManager", "addWork " + work.getWork() + ", method: " + method);

        // Work is dropped only when all four tests hold, so expedited work and sell mode always
        // get past the low-battery check.
        if (PowerUtils.isLowPower()
                && OSSConfig.getInstance().shouldApplyConstraints(resource)
                && !work.isExpedited()
                && !DMPInfo.getInstance().isSellMode()) {
            DmpLog.report("AbstractWorkManager", "battery percent is lower than limit, drop work");
        } else {
            DmpLog.debug("AbstractWorkManager", "battery percent is not lower than limit, continue work");
            return enqueueSingle(work, method, bundle);
        }

        return UUID.randomUUID();
    }

    @Override
    public List<UUID> addWorks(String resource, List<Work> workList, String method, Bundle bundle) {
        DmpLog.debug("AbstractWorkManager", "addWork, method: " + method);

        boolean isExpedited = false;
        for (Work work : workList) {
            if (work.isExpedited()) {
                isExpedited = true;
                break;
            }
        }

        if (PowerUtils.isLowPower()
                && OSSConfig.getInstance().shouldApplyConstraints(resource)
                && !isExpedited
                && !DMPInfo.getInstance().isSellMode()) {
            DmpLog.report("AbstractWorkManager", "battery percent is lower than limit, drop work");
        } else {
            DmpLog.debug("AbstractWorkManager", "battery percent is not lower than limit, continue work");
            return enqueueChain(workList, method, bundle);
        }

        return null;
    }

    @Override
    public void cancelWork(String resource) {
        // Cancels by unique work name, so passing the same name as resourceName cancels every
        // request enqueued by enqueueSingle or enqueueChain.
        WorkManager.getInstance(ContextUtils.getContext()).cancelUniqueWork(resource);
    }

    /**
     * The list must not be empty, because get(0) throws on an empty list. APPEND_OR_REPLACE
     * appends after unfinished work of the same name, or replaces the existing chain if it failed
     * or was cancelled. Each later request is linked with then, so it runs only after the one
     * before it succeeds. The ids are returned in list order.
     */
    public List<UUID> enqueueChain(List<Work> workList, String method, Bundle bundle) {
        List<UUID> uuidList = new ArrayList<>();

        OneTimeWorkRequest request = createOneTimeWorkRequest(workList.get(0), method, bundle);
        if (UNIQUE_WORK_NAMES.contains(resourceName)) {
            // Blocks on the WorkManager query, and may cancel the existing chain before the new
            // one starts it again.
            cancelExcessUniqueWork();
        }
        WorkContinuation continuation = WorkManager.getInstance(ContextUtils.getContext())
                .beginUniqueWork(resourceName, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
        uuidList.add(request.getId());

        for (int i = 1; i < workList.size(); i++) {
            request = createOneTimeWorkRequest(workList.get(i), method, bundle);
            uuidList.add(request.getId());
            continuation = continuation.then(request);
        }
        continuation.enqueue();

        return uuidList;
    }

    public UUID enqueueSingle(Work work, String method, Bundle bundle) {
        OneTimeWorkRequest request = createOneTimeWorkRequest(work, method, bundle);
        if (request != null) {
            WorkManager.getInstance(ContextUtils.getContext())
                    .enqueueUniqueWork(resourceName, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
            return request.getId();
        }

        return null;
    }

    // Cancels the unique work when three or more of its works are still blocked or enqueued.
    public final void cancelExcessUniqueWork() {
        // get() waits on the calling thread until WorkManager returns the infos for resourceName.
        try {
            List<WorkInfo> workInfos = WorkManager.getInstance(ContextUtils.getContext())
                    .getWorkInfosForUniqueWork(resourceName).get();

            if (workInfos == null) {
                DmpLog.debug("AbstractWorkManager", "No work found for unique name: " + resourceName);
                return;
            }

            // RUNNING and finished works are not counted: one RUNNING plus two ENQUEUED gives 2
            // and nothing is cancelled, while one BLOCKED plus two ENQUEUED gives 3 and the whole
            // unique work is cancelled, including any running part.
            int count = 0;
            for (WorkInfo workInfo : workInfos) {
                if (workInfo.getState() == WorkInfo.State.BLOCKED ||
                        workInfo.getState() == WorkInfo.State.ENQUEUED) {
                    count++;
                }
            }

            if (count >= 3) {
                DmpLog.debug("AbstractWorkManager", "cancel " + count + " unique work " + resourceName);
                cancelWork(resourceName);
            }

        } catch (ExecutionException | InterruptedException e) {
            // A failed query is only reported, and enqueueChain goes on to enqueue anyway.
            DmpLog.report("AbstractWorkManager", "fail to interrupt task execution");
        }

    }

    public OneTimeWorkRequest createOneTimeWorkRequest(Work work, String method, Bundle bundle) {
        DmpLog.debug("AbstractWorkManager", "createOneTimeWorkRequest for " + resourceName
                + ", method: " + method + ", workName: " + work.getWork());

        // Only resourceId and resourceName choose the class; method and bundle play no part in the
        // lookup.
        Class workClazz = getOneTimeWorkerClass(method, bundle);

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(workClazz);

        Constraints constraints = work.getConstraints();
        builder.setConstraints(constraints);

        Data data = buildInputData(resourceId, method, bundle, work.getWork());
        builder.setInputData(data);

        String uniqueLabel = buildUniqueWorkName(resourceName, method);
        // Two tags are added, the "<resource>_<method>__OneTimeWork" label and the work name, so
        // requests can be found by either.
        builder.addTag(uniqueLabel);

        builder.addTag(work.getWork());

        // Expedited requests get no initial delay, and they run as ordinary work once the
        // expedited quota is used up; other requests wait getInitialDelay seconds.
        if (work.isExpedited()) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        } else {
            builder.setInitialDelay(work.getInitialDelay(), TimeUnit.SECONDS);
        }

        OneTimeWorkRequest request = builder.build();
        DmpLog.info("AbstractWorkManager",
                "createOneTimeWorkRequest for " + resourceName + ", method: " + method +
                        ", workName: " + work.getWork() + " done, workRequestId:" + request.getId() +
                        ", expedited:" + work.isExpedited());

        return request;
    }

    /**
     * For example, resource "calendar" with no alias gives the key capitalize("calendar") +
     * "OneTimeWorker", which ClassConfig maps to a class name. With no mapping, or with a class
     * that cannot be loaded, external resource ids fall back to ExternalGeneralOneTimeWorker and
     * others to GeneralOneTimeWorker. The fallback is cached too, so later lookups for that id
     * skip the config.
     */
    public Class getOneTimeWorkerClass(String method, Bundle bundle) {
        Class clz = workerClassCache.get(resourceId);
        if (clz == null) {
            final String resourceAlias = OSSConfig.getInstance().getResourceAlias(resourceName);
            String clzName = StringNormalization.capitalize(TextUtils.isEmpty(resourceAlias) ? resourceName : resourceAlias)
                    + "OneTimeWorker";
            String className = ClassConfig.getClass(clzName);
            if (!TextUtils.isEmpty(className)) {
                try {
                    clz = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    DmpLog.error("AbstractWorkManager",
                            "getOneTimeWorkerClass for resource[" + resourceName + "] failed, exception: " + e);
                    clz = ExternalConfigManager.isExternalResourceId(resourceId) ? ExternalGeneralOneTimeWorker.class : GeneralOneTimeWorker.class;
                }
            } else {
                DmpLog.debug("AbstractWorkManager",
                        "Get a instance of getOneTimeWorkerClass for resource: " + resourceName);
                clz = ExternalConfigManager.isExternalResourceId(resourceId) ? ExternalGeneralOneTimeWorker.class : GeneralOneTimeWorker.class;
            }

            if (clz != null) {
                workerClassCache.put(resourceId, clz);
                DmpLog.debug("AbstractWorkManager", "getOneTimeWorkerClass for resource[" + resourceName + "] succeed" + ", clazz=" + clz.getName());
            }
        }

        return clz;
    }

    /**
     * For example ("calendar", "sync") gives "calendar_sync__OneTimeWork"; it is used as a request
     * tag, not as the unique work name.
     */
    public static String buildUniqueWorkName(String resourceName, String method) {
        return new StringBuilder(resourceName)
                .append("_")
                .append(method)
                .append("__OneTimeWork")
                .toString();
    }

    /**
     * The resourceId parameter shadows the field and is the one used in the cache key, which looks
     * like "7_-18345". A null or empty bundle adds neither "extras" nor "hasExtras". Only the
     * short key travels in Data, which WorkManager limits in size, while the bundle itself stays
     * in BundleCache.
     */
    public Data buildInputData(int resourceId, String method, Bundle bundle, String workName) {
        Data.Builder builder = new Data.Builder();
        builder.putInt("resourceId", resourceId)
                .putString("method", method);
        builder.putString("workName", workName);

        if (bundle != null && bundle.size() != 0) {
            String bundleKey = resourceId + "_" + random.nextInt();
            BundleCache.putBundle(bundleKey, bundle);

            Bundle extrasBundle = new Bundle();
            extrasBundle.putString(resourceName, bundleKey);

            byte[] extrasBytes = bundleToBytes(extrasBundle);
            // hasExtras is set only when marshalling gives bytes; a null result leaves the bundle
            // in BundleCache but gives the worker no key to find it.
            if (extrasBytes != null) {
                builder.putByteArray("extras", extrasBytes);
                builder.putBoolean("hasExtras", true);

                DmpLog.debug("AbstractWorkManager", "bundleToBytes, length: " + extrasBytes.length);
            }
        }
        return builder.build();
    }

    public static byte[] bundleToBytes(Bundle bundle) {
        return ParcelUtils.marshall(bundle);
    }

}
