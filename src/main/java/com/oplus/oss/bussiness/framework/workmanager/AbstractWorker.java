/*
 * Runs one scheduled indexing job for a single configured resource as a WorkManager worker. onWork
 * reads the input data, resolves the resource and its configured work entry, checks storage,
 * query-engine initialization and execution constraints, then dispatches on the work name to one
 * of many overridable do...Work hooks. Most hooks default to a plain success for subclasses to
 * replace. The shared hooks collect data in batches through a DataCollector and write it with
 * IndexWriter, remove expired or vanished records, rearrange or clear the index, and report
 * statistics. Batch loops ask canMoreBatch between batches, which also enforces the initial-index
 * budget. Per-resource scoped preferences hold a per-method failure counter and a rebuild backoff,
 * so repeated exceptions eventually set the rebuild-index flag that doClearIndexWork acts on.
 */
package com.oplus.oss.bussiness.framework.workmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.oplus.oss.bussiness.BundleCache;
import com.oplus.oss.bussiness.framework.ExecTaskConditionManager;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.bussiness.framework.WorkStatusMonitor;
import com.oplus.oss.bussiness.framework.datacollector.DataCollector;
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory;
import com.oplus.oss.bussiness.framework.datacollector.DataSet;
import com.oplus.oss.bussiness.gallery.location.AddressCharTrie;
import com.oplus.oss.bussiness.gallery.location.AddressTrieStorage;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.exception.ArrayOutOfBoundsException;
import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.common.exception.IndexLimitedException;
import com.oplus.oss.common.exception.NotFoundException;
import com.oplus.oss.common.exception.UnsupportedQueryArgumentException;
import com.oplus.oss.common.exception.UnsupportedTypeException;
import com.oplus.oss.common.utils.ArrayUtils;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.ParcelUtils;
import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.ConfigUtils;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.config.WorkConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.config.oss.TargetComponent;
import com.oplus.oss.config.work.Event;
import com.oplus.oss.config.work.Work;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.base.ResolvingDataRecord;
import com.oplus.oss.enginecore.exception.ExternalCommException;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.indexengine.FullIndexManager;
import com.oplus.oss.enginecore.indexengine.IndexChecker;
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper;
import com.oplus.oss.enginecore.indexengine.IndexRearranger;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.adapter.DataRecordTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.VectorTableAdapter;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply resource-specific behavior by overriding the public do...Work hooks,
 * needExtras, doStatistics and the preprocessing hooks. onWork is final, so the status bookkeeping
 * around every job stays fixed; parseData must run before any hook because every hook reads the
 * fields it fills.
 */
public abstract class AbstractWorker extends OFreezeProtectWorker {

    private static final String TAG = "AbstractWorker";

    /**
     * Page size for the media store id query in doFullDeleteWork; a page that returns fewer ids
     * than this is treated as the last one.
     */
    public static final int READ_MEDIA_STORE_LIMIT = 1000000;

    /**
     * Largest number of identifications passed to one deleteByIdentifications call, used by both
     * the TTL cleanup and the full delete.
     */
    public static final int DELETE_BATCH_SIZE = 100000;

    /**
     * Keys of the JSON object built by doStatisticsWork and submitted as one statistics event.
     */
    private static final String WORK_INFO = "workInfo";
    /**
     * Separates a name from its count, as in "update=2", both in the fail-count string and in the
     * strategy counts.
     */
    private static final String COUNT_SPLITTER = "=";
    /**
     * Separates entries of the persisted fail-count string, for example "fullUpdate=1,update=2".
     */
    private static final String METHOD_SPLITTER = ",";

    private static final String ORIGIN_VERSION_CODE = "callingVersionCode";
    private static final String ORIGIN_VERSION_NAME = "callingVersionName";

    /**
     * Statistics keys for the total inverted-list count and for the per-field ids and counts,
     * which are stored as two parallel arrays.
     */
    private static final String INVLIST_COUNT = "InvList";
    private static final String INV_LIST_FIELDS = "invListFields";
    private static final String INV_LIST_COUNT_OF_FIELDS = "invListCountOfFields";

    private static final String VALID_RESOURCE_COUNT = "validResourceCount";
    private static final String INVALID_RESOURCE_COUNT = "invalidResourceCount";

    private static final String DB_SIZE = "dbSize";

    /**
     * Filled by parseData from the input data; it is -1 when the input has no resourceId.
     */
    protected int mResourceId;
    protected String mResource;
    protected String mMethod;
    /**
     * Configured work entry that matched the input method and work name; its work name selects the
     * branch in dispatchWork.
     */
    protected Work mWork;

    /**
     * Bundle taken from BundleCache by parseData; it stays null when the input carried no extras.
     */
    protected Bundle mExtras;
    /**
     * Input flag saying extras were attached when the work was enqueued; together with a null
     * mExtras it means they were lost.
     */
    protected boolean mHasExtras;
    /**
     * Set by the batch loops to the finished state of the collector, checker or rearranger after
     * the last step of this run.
     */
    protected boolean mFinished;
    /**
     * Preferences scoped to mResourceId that hold the statistics counters, the fail counts and the
     * rebuild backoff state.
     */
    protected ScopedPrefs mDBPrefs;

    /**
     * Separates a package prefix from the rest of a resource name, as in "pkg#notes".
     */
    private static final String PACKAGE_RESOURCE_NAME_SPLIT_SYMBOL = "#";

    /**
     * Preference key of the comma-separated method=count failure string.
     */
    private static final String INDEX_FAIL_COUNT = "index_fail_count";

    /**
     * Positions of the count and the method in a split method=count pair.
     */
    private static final int INDEX_COUNT = 1;

    private static final int INDEX_METHOD = 0;

    /**
     * Number of records initWork may still index in this run; loaded from the work config in
     * parseData and reduced by preHandleDataRecords.
     */
    protected int mRestInitIndexCount = 0;
    /**
     * A stored fail-count string longer than this is discarded by setIndexFailCount before it
     * rewrites the string.
     */
    private static final int MAX_INDEX_FAIL_COUNT_STR_SIZE = 500;

    private static final String INDEX_REBUILD_COUNT = "index_rebuild_count";

    private static final String INDEX_REBUILD_TIME = "index_rebuild_time";

    /**
     * Minimum time between rebuild requests, indexed by how many rebuilds were already requested;
     * any count past the end uses the last entry of 32 days.
     */
    private static final long[] REBUILD_INTERVALS = {
            TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(2),
            TimeUnit.DAYS.toMillis(4), TimeUnit.DAYS.toMillis(8),
            TimeUnit.DAYS.toMillis(16), TimeUnit.DAYS.toMillis(32)
    };

    /**
     * A valid method=count entry splits into exactly two parts.
     */
    private static final int COUNT_STR_SIZE = 2;

    /**
     * Number of failures of one method at which onException asks for an index rebuild.
     */
    private static final int FAIL_COUNT_TO_REBUILD = 3;

    /**
     * tryClearIndex clears the index only when both vector counts are below this value.
     */
    private static final int VECTOR_COUNT_THRESHOLD = 10;

    public AbstractWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Null or empty input yields null, which parseData treats as no extras.
     */
    public static Bundle bytesToBundle(byte[] data) {
        return (data == null || data.length == 0) ? null : ParcelUtils.unmarshallParcelable(data,
                Bundle.CREATOR);
    }

    /**
     * Returns success on every path except low storage, which returns failure, and a
     * RuntimeException, which is rethrown. Returning success means WorkManager does not retry the
     * job, so failures are recorded instead in report events, the fail counter and the
     * WorkStatusMonitor status.
     */
    @Override
    public final ListenableWorker.Result onWork() {
        BuriedManager.getInstance().addWorkStatus(this.getId(), "start");
        DmpLog.debug(TAG, "doWork here");
        // Checked before parseData, so a low-storage run returns failure without reading
        // configuration or setting any field.
        if (StorageUtils.isLowStorageNow()) {
            DmpLog.debug(TAG, "doWork error for low storage");
            return ListenableWorker.Result.failure();
        }

        try {
            // Must come first because every later step reads the fields it sets. A missing event
            // or work raises OperationCanceledException, which the RuntimeException catch below
            // handles and rethrows.
            parseData(this.getInputData());
            parseWorkTermClassify(mWork);
            WorkStatusMonitor.updateStatus(mResource, mWork.getWork(), WorkStatusMonitor.WorkStatus.RUNNING);
            // Without an initialized query parser no work is attempted; the job is reported and
            // still marked SUCCESS.
            if (!QueryParserProxy.getInstance().isInitialized()) {
                DmpLog.error(TAG, "init da not success, do work failed.");
                BuriedManager.getInstance().submit(BuriedModel.createTypedEvent(1, 151, " id:" + this.getId() + ",status:do end with init da fail", mMethod));
                WorkStatusMonitor.updateStatus(mResource, mWork.getWork(), WorkStatusMonitor.WorkStatus.SUCCESS);
                return ListenableWorker.Result.success();
            }

            // Strips resourceVersion from the extras before any hook can see them.
            removeSpecifiedExtra();
            DmpLog.report(TAG, "doWork resource: " + mResource);

            DebugLogger.log(TAG, "doWork started, resource: " + mResource + ", method3:" + mMethod + ", work:" + mWork);
            // Extras were flagged at enqueue time but BundleCache no longer held them; a work that
            // needs extras is dropped as a success instead of running with null input.
            if (mHasExtras && needExtras() && mExtras == null) {
                DmpLog.debug(TAG, "params for the work has lost, drop it. resource: " + mResource + ", method4:" + mMethod);
                BuriedManager.getInstance().addWorkStatus(this.getId(), "end, params for the work has lost, drop it");
                WorkStatusMonitor.updateStatus(mResource, mWork.getWork(), WorkStatusMonitor.WorkStatus.SUCCESS);
                return ListenableWorker.Result.success();
            }

            // Battery level and temperature are recorded before every dispatch, including runs
            // that canDoWork then refuses.
            ExecTaskConditionManager.recordBatteryLevel();
            ExecTaskConditionManager.recordTemperature();

            // mSuccess is an inherited field. A successful dispatch writes a count of 0 for this
            // method only, so the counts of other methods are kept.
            if (mSuccess = dispatchWork()) {
                setIndexFailCount(0);
            } else {
                BuriedManager.getInstance().submit(BuriedModel.createTypedEvent(30, 152, "Index return false", mMethod));
            }
        } catch (ExternalCommException externalCommException) {
            DmpLog.errorWithThrowable(TAG, "end external comm error" + externalCommException, externalCommException);
            BuriedManager.getInstance().addWorkStatus(this.getId(), "end external comm error");
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventTyped(externalCommException, "Index error", mMethod));
        } catch (DatabaseReadWriteException | IndexDataErrorException | IndexLimitedException |
                 ArrayOutOfBoundsException | UnsupportedTypeException |
                 UnsupportedQueryArgumentException e) {
            DmpLog.error(TAG, "Index error: " + e.getMessage());
            DmpLog.reportThrowable(TAG, e);
            onException(e);
            BuriedManager.getInstance().addWorkStatus(this.getId(), "end index error");
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventTyped(e, "Index error", mMethod));
        } catch (SQLiteException sqLiteException) {
            DmpLog.error(TAG, "database error: " + sqLiteException.getMessage());
            BuriedManager.getInstance().addWorkStatus(this.getId(), "end database error");
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventTyped(new NormalException(sqLiteException, 13001), "database error", mMethod));
        } catch (RuntimeException runtimeException) {
            DmpLog.error(TAG, "Index error: " + runtimeException.getMessage());
            DmpLog.reportThrowable(TAG, runtimeException);
            onException(runtimeException);
            BuriedManager.getInstance().addWorkStatus(this.getId(), "end runtimeException ");
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventTyped(new NormalException(runtimeException, 12001), "Unknown index RuntimeException", mMethod));
            // Reads the work name from the input data rather than from mWork, which is still null
            // if parseData threw before setting it.
            WorkStatusMonitor.updateStatus(mResource, getInputData().getString("workName"), WorkStatusMonitor.WorkStatus.SUCCESS);
            throw runtimeException;
        } catch (Throwable throwable) {
            DmpLog.error(TAG, "Index error: " + throwable.getMessage());
            DmpLog.reportThrowable(TAG, throwable);
            onException(throwable);
            BuriedManager.getInstance().addWorkStatus(this.getId(), "end exception");
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventTyped(new NormalException(throwable, 13001), "Unknown index Exception", mMethod));
        }

        // Uses the same input-data lookup as above, so this final status update also works when
        // mWork was never set.
        WorkStatusMonitor.updateStatus(mResource, getInputData().getString("workName"), WorkStatusMonitor.WorkStatus.SUCCESS);
        BuriedManager.getInstance().addWorkStatus(this.getId(), "end");
        DebugLogger.log(TAG, "doWork finished, resource: " + mResource + ", method5:" + mMethod + ", work:" + mWork);
        return ListenableWorker.Result.success();
    }

    /**
     * Order matters here. mDBPrefs and mResource are derived from the resource id, then the event
     * is looked up by method before the work is looked up by name. Each missing level raises
     * OperationCanceledException with all three identifiers in its message.
     */
    public void parseData(Data intputData) {
        mResourceId = intputData.getInt("resourceId", -1);
        mDBPrefs = new ScopedPrefs(mResourceId);
        mResource = ConfigManager.getInstance().getResource(mResourceId);
        mMethod = intputData.getString("method");
        String workName = intputData.getString("workName");

        String packageName = getPackageNameOfTargetComponent(mResource);
        // Passes the resource, the work name and the derived package name to BuriedManager before
        // any event is submitted.
        BuriedManager.getInstance().setTaskContext(mResource, workName, packageName);

        Event event = ConfigManager.getInstance().getWorkConfig(mResourceId).getEvent(mMethod);
        if (event == null) {
            String errorMes = "event is null! method[" + mMethod + "], resource[" + mResource + "], workName[" + workName + "]";
            throw new OperationCanceledException(errorMes);
        }
        mWork = event.getWork(workName);
        if (mWork == null) {
            throw new OperationCanceledException("work is null! method[" + mMethod + "], resource[" + mResource + "], workName[" + workName + "]");
        }
        mHasExtras = intputData.getBoolean("hasExtras", false);
        // The byte array holds a marshalled Bundle. Its string under the resource name is passed
        // to BundleCache.takeBundle, and the bundle that call returns becomes mExtras.
        byte[] extras = intputData.getByteArray("extras");
        Bundle bundleExtras = bytesToBundle(extras);
        if (bundleExtras != null) {
            mExtras = BundleCache.takeBundle(bundleExtras.getString(mResource));
        }
        // The init budget is reloaded from config on every run, so preHandleDataRecords caps each
        // initWork run separately.
        mRestInitIndexCount = ConfigManager.getInstance().getWorkConfig(mResourceId).getInitIndexCount();
        DmpLog.info(TAG, "parseData, resource: " + mResource + ", method1:" + mMethod + ", work: " + mWork.getWork() + ", extras: " + mExtras + ", initIndexCount:" + mRestInitIndexCount);
    }

    private void removeSpecifiedExtra() {
        if (mExtras != null) {
            mExtras.remove("resourceVersion");
        }
    }

    /**
     * Sets the resource's init status to 0 after a successful fullQueryWork, and skips the write
     * when the status is already 0.
     */
    private void setIndexStatusToSuccess() {
        IndexStatusManager indexStatusManager = IndexStatusManager.getInstance();
        if (indexStatusManager.getInitStatus(mResource) != 0) {
            indexStatusManager.setStatus(mResource, 0);
        }
    }

    /**
     * Returns the hook's result, which onWork stores and uses to reset the fail count. Hooks that
     * return void count as success, and an unrecognized work name is logged but also returns true.
     */
    private boolean dispatchWork() {
        String work = mWork.getWork();
        DebugLogger.log(TAG, "dispatchWork: " + work + " for [" + mResource + "]");

        // When the constraints refuse the work, a fullUpdate method records index state 8 with
        // FullIndexManager, and the dispatch returns false without running any hook.
        if (!canDoWork()) {
            DebugLogger.log(TAG, "The task does not meet the execution conditions");
            if (mMethod.equals("fullUpdate")) {
                FullIndexManager.setIndexState(mMethod, mResource, 8);
            }
            return false;
        }

        // Only works configured with a moreBatch policy get a start timestamp, which is taken just
        // before the hook runs.
        if (mWork.getMoreBatch() != null) {
            mWork.getMoreBatch().setWorkStartTimestamp(System.currentTimeMillis());
        }

        switch (work) {
            case "initWork" -> {
                return doInitWork();
            }
            case "updateWork" -> {
                return doUpdateWork();
            }
            case "deleteWork" -> {
                return doDeleteWork();
            }
            case "addWork" -> {
                return doAddWork();
            }
            // fullQueryWork is the only branch where dispatchWork itself touches the init status,
            // and it does so only on success.
            case "fullQueryWork" -> {
                boolean result = doFullQueryWork();
                if (result) {
                    setIndexStatusToSuccess();
                }
                return result;
            }
            case "fastSyncWork" -> {
                return doFastSyncWork();
            }
            case "docTextReviewWork" -> {
                return doDocTextReviewWork();
            }
            case "vectorizeWork" -> {
                return doVectorizeWork();
            }
            case "queryGeneratedWork" -> {
                return doQueryGeneratedWork();
            }
            case "getThumbnail" -> {
                doGetThumbnail();
                return true;
            }
            case "fullDeleteWork" -> {
                return doFullDeleteWork();
            }
            case "onReceiveWork" -> {
                return doOnReceiveWork();
            }
            case "textExtractWork" -> {
                return doTextExtractWork();
            }
            case "chunkTextReviewWork" -> {
                return doChunkTextReviewWork();
            }
            case "customWork" -> {
                return doCustomWork();
            }
            case "completeKeywordIndexWork" -> {
                return doCompleteKeywordIndexWork();
            }
            case "fillOcrLocationWork" -> {
                fillOcrLocationWork();
                return true;
            }
            case "checkIndex" -> {
                return doCheckIndexWork();
            }
            case "statisticsWork" -> {
                return doStatisticsWork();
            }
            case "onChangeWork" -> {
                return doOnChangeWork();
            }
            case "onDeleteWork" -> {
                return doOnDeleteWork();
            }
            case "textTransform" -> {
                doTextTransform();
                return true;
            }
            case "validateVector" -> {
                return doVectorValidation();
            }
            case "textUnfreezeWork" -> {
                return doTextUnfreezeWork();
            }
            case "themeExtractWork" -> {
                themeExtractWork();
                return true;
            }
            case "rearrangeWork" -> {
                return doRearrangeWork();
            }
            case "clearTtlWork" -> {
                return doClearTtlWork();
            }
            case "clearIndexWork" -> {
                return doClearIndexWork();
            }
            case "tryClearIndexWork" -> {
                tryClearIndex();
                return true;
            }
            // Unknown work names fall out of the switch and return true, so onWork treats them as
            // a success.
            default -> {
                DmpLog.error(TAG, "unrecognized work: " + mWork.getWork() + ", method2:" + mMethod + " for resource[" + mResource + "/" + mResourceId + "]");
            }
        }
        return true;
    }

    /**
     * Rearranges the index through the writer handle for at most the configured number of cycles.
     * The worker's status log is then attached to a report event that carries the result.
     */
    public boolean doRearrangeWork() {
        DmpLog.info(TAG, "Trigger rearrange for resource: " + mResourceId);
        boolean ret = execRearrange(IndexWriter.getWriterHandle(mResourceId).build(),
                ConfigManager.getInstance().getWorkConfig(mResourceId).getRearrangeCycles());
        BuriedManager buriedManager = BuriedManager.getInstance();
        buriedManager.addExtraInfo(buriedManager.getWorkStatus(this.getId()));
        buriedManager.submit(BuriedModel.createInfoEvent(100001, "rearrange result:" + ret, mResource, -1, "1", mMethod));
        return ret;
    }

    /**
     * The default hooks that follow return true without doing any work; subclasses override the
     * ones their resource uses.
     */
    public boolean doTextUnfreezeWork() {
        return true;
    }

    public boolean doOnDeleteWork() {
        DmpLog.debug(TAG, "onDelete, resource: " + mResource + ", resourceId: " + mResourceId);
        return true;
    }

    public boolean doOnChangeWork() {
        DmpLog.debug(TAG, "onChange, resource: " + mResource + ", resourceId: " + mResourceId);
        return true;
    }

    /**
     * Builds one statistics event from database counts, search counters, per-field inverted-list
     * counts, subclass additions and the target package version. After submitting it, the counters
     * are zeroed, so each event covers the period since the previous statistics run.
     */
    public boolean doStatisticsWork() {
        long currentTimeMillis = System.currentTimeMillis();
        // The run time is stored under info_statistics before any step can fail.
        mDBPrefs.putValue("info_statistics", currentTimeMillis);
        JSONObject statisticsObj = new JSONObject();
        try {
            DatabaseManager db = DatabaseManager.getInstance();
            statisticsObj.put(INVLIST_COUNT, db.getInvListCount(mResourceId));
            statisticsObj.put(DB_SIZE, db.getDatabaseSize(mResourceId));
            statisticsObj.put(VALID_RESOURCE_COUNT, db.getCountExcluding(mResourceId, true));
            statisticsObj.put(INVALID_RESOURCE_COUNT, db.getCountExcluding(mResourceId, false));
            // The search counters are read here and are reset to 0 after the submission below.
            statisticsObj.put("searchSuccess", mDBPrefs.getInt("searchSuccess", 0L));
            statisticsObj.put("searchFailed", mDBPrefs.getInt("searchFailed", 0L));
            statisticsSearchStrategyCount(statisticsObj);
            // Row 0 holds field ids and row 1 holds the matching counts. The ids are mapped to
            // field names, so the two JSON arrays stay aligned index by index.
            int[][] invListCounts = db.getInvListCountOfFields(mResourceId);
            IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(mResourceId);
            String[] invListFields = Arrays.stream(invListCounts[0]).boxed().map(fieldId -> indexConfig.getFieldConfig(fieldId).getFieldName()).toArray(String[]::new);
            statisticsObj.put(INV_LIST_FIELDS, new JSONArray(invListFields));
            statisticsObj.put(INV_LIST_COUNT_OF_FIELDS, new JSONArray(invListCounts[1]));

            // Subclass hook that can add resource-specific entries before the common entries that
            // follow.
            doStatistics(statisticsObj);

            String packageName = getPackageNameOfTargetComponent(mResource);
            PackageManager packageManager = ContextUtils.getContext().getPackageManager();
            if (!(TextUtils.isEmpty(packageName) || packageManager == null)) {
                try {
                    // Only versionCode and versionName are read from the returned package info.
                    PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                    statisticsObj.put(ORIGIN_VERSION_CODE, info.versionCode);
                    statisticsObj.put(ORIGIN_VERSION_NAME, info.versionName);
                } catch (PackageManager.NameNotFoundException nameNotFound) {
                    DmpLog.error(TAG, "doStatistics failed, NameNotFoundException for package: " + packageName);
                }
            }
            // The status log collected for this worker id is attached to the object and then
            // removed from BuriedManager.
            statisticsObj.put(WORK_INFO, BuriedManager.getInstance().getWorkStatus(this.getId()));
            BuriedManager.getInstance().removeWorkStatus(this.getId());
        } catch (JSONException jsonException) {
            DmpLog.error(TAG, "doStatistics failed, JSONException : " + jsonException);
        }
        BuriedManager.getInstance().submit(BuriedModel.createInfoStatisticsEvent(statisticsObj.toString()));

        // The reset runs even when the submitted content was partial, so counts from this period
        // are not carried into the next event.
        mDBPrefs.putValue("searchSuccess", 0);
        mDBPrefs.putValue("searchFailed", 0);
        mDBPrefs.putValue("customStrategySet", "");

        return true;
    }

    public void doStatistics(JSONObject statisticsObj) {
    }

    /**
     * Resolves a package name in three steps: a configured target component whose name equals the
     * resource, then the text before the first '#', then a fixed package for the two calendar
     * resources. An empty resource, or one that matches none of these, yields null.
     */
    private String getPackageNameOfTargetComponent(String resource) {
        if (TextUtils.isEmpty(resource)) {
            return null;
        }
        for (TargetComponent targetComponent : ConfigManager.getOssConfig().getTargetComponentList()) {
            if (resource.equals(targetComponent.getName())) {
                return targetComponent.getComponent();
            }
        }
        // For example "pkg#notes" yields "pkg", while "#notes" splits into an empty first part and
        // yields null.
        if (resource.contains(PACKAGE_RESOURCE_NAME_SPLIT_SYMBOL)) {
            String[] parts = resource.split(PACKAGE_RESOURCE_NAME_SPLIT_SYMBOL);
            return TextUtils.isEmpty(parts[0]) ? null : parts[0];
        }
        if (TextUtils.equals(resource, "calendar") || TextUtils.equals(resource, "calendarTodo")) {
            return "com.coloros.calendar";
        }
        return null;
    }

    /**
     * Adds a name=count entry for each strategy named in customStrategySet and zeroes each counter
     * as it is read. For "a,b" with counts 3 and 0 the JSON array is ["a=3","b=0"]. An empty or
     * missing set adds nothing.
     */
    private void statisticsSearchStrategyCount(JSONObject statisticsObj) throws JSONException {
        String strategySetStr = mDBPrefs.getString("customStrategySet", null);
        if (TextUtils.isEmpty(strategySetStr)) {
            DmpLog.debug(TAG, "strategySetStr is null");
            return;
        }
        String[] strategySet = strategySetStr.split(",");
        if (strategySet != null && strategySet.length > 0) {
            ArrayList<String> list = new ArrayList<>();
            for (String strategy : strategySet) {
                String countStr = strategy + COUNT_SPLITTER + mDBPrefs.getInt(strategy, 0L);
                list.add(countStr);
                mDBPrefs.putValue(strategy, 0);
                DmpLog.info(TAG, String.format(Locale.US, "%s is %s", strategy, countStr));
            }
            statisticsObj.put("customStrategySet", new JSONArray(list));
        }
    }

    public void fillOcrLocationWork() {
    }

    /**
     * Only internal resources are checked; other resources, and resources without a checker
     * session, succeed at once. The checker runs step by step until it finishes or canMoreBatch
     * refuses, so one check can span several runs.
     */
    public boolean doCheckIndexWork() {
        if (!(ConfigManager.getInstance().isInternalResource(mResource))) {
            return true;
        }
        long startTime = System.currentTimeMillis();
        IndexChecker checker = IndexWriter.getSession(mResourceId);
        if (checker == null) {
            DmpLog.info(TAG, "doCheckIndexWork ignore");
            return true;
        }
        int count = 0;
        do {
            ++count;
            // An invalid index is reported, but the work still returns true, which ends the check
            // for this run without clearing keyIndexCheckFlag.
            if (!checker.check()) {
                String msg = "doCheckIndexWork, index is invalid, resource: " + mResource;
                DmpLog.error(TAG, msg);
                BuriedManager.getInstance().submit(BuriedModel.createTypedEvent(1, 6052, msg, mMethod));
                return true;
            }
        } while (!checker.isFinished() && canMoreBatch());
        // Only a completed check clears keyIndexCheckFlag; an interrupted check leaves the flag
        // for a later run.
        mFinished = checker.isFinished();
        if (mFinished) {
            new ScopedPrefs(mResourceId).putValue("keyIndexCheckFlag", Boolean.FALSE);
        }
        long time = System.currentTimeMillis() - startTime;
        DmpLog.info(TAG, "count:" + count + ", finished:" + mFinished + ", time:" + time);
        BuriedManager.getInstance().addWorkStatus(this.getId(), "end, check index count:" + count + ", time:" + time);
        return true;
    }

    /**
     * Trims an initWork batch in place to the remaining init budget and subtracts the number of
     * records kept; other works pass through unchanged. With a budget of 250 and batches of 100,
     * the third batch is cut to 50, the budget reaches 0, and every later batch is emptied.
     */
    public void preHandleDataRecords(List<DataRecord> dataRecords) {
        if (dataRecords != null && !dataRecords.isEmpty()) {
            DmpLog.debug(TAG, "preHandleDataRecords size:" + dataRecords.size() + ", restInitIndexCount:" + mRestInitIndexCount);
            if ("initWork".equals(mWork.getWork())) {
                if (mRestInitIndexCount <= 0) {
                    dataRecords.clear();
                } else if (dataRecords.size() > mRestInitIndexCount) {
                    // subList().clear() removes the tail from the caller's own list, so the caller
                    // then sees the trimmed list.
                    dataRecords.subList(mRestInitIndexCount, dataRecords.size()).clear();
                }
                // submitDataCache calls this for added records before updated records, so added
                // records use up the budget first.
                mRestInitIndexCount -= dataRecords.size();
            }
        }
    }

    /**
     * Hook run on each batch in doCompleteKeywordIndexWork before the batch is written; the
     * default leaves the list unchanged.
     */
    public void preprocessCacheRecord(List<DataRecord> cacheRecordList) {
    }

    /**
     * Decides whether a batch loop may continue. An internal resource in initWork stops once its
     * init budget is used up; otherwise the work's batch policy decides. A result of 0 continues,
     * 2 also cancels all work through WorkManagerFactory, and any other value just stops the loop.
     */
    public boolean canMoreBatch() {
        if (ConfigManager.getInstance().isInternalResource(mResource)) {
            if ("initWork".equals(mWork.getWork())
                    && mRestInitIndexCount <= 0) {
                return false;
            }
        }
        int batchRet = mWork.canExecMoreBatch(mResource, mMethod);
        DmpLog.debug(TAG, "canWork moreBatch " + batchRet);
        if (2 == batchRet) {
            WorkManagerFactory.cancelAllWork();
            BuriedManager.getInstance().addWorkStatus(this.getId(), "status:do end, battery more cancel work");
        }
        return 0 == batchRet;
    }

    /**
     * Constraints are checked only for resources that OSSConfig says they apply to; all other
     * resources may always run.
     */
    public boolean canDoWork() {
        boolean canWork = true;
        if (OSSConfig.getInstance().shouldApplyConstraints(mResource)) {
            canWork = mWork.canDoWork(mMethod);
        }
        return canWork;
    }

    /**
     * A resource already at init status 0 only resets its keyword total to 0 and succeeds without
     * collecting any data.
     */
    public boolean doInitWork() {
        DmpLog.info(TAG, "doInitWork, resource: " + mResource + ", resourceId: " + mResourceId);
        IndexStatusManager indexStatusManager = IndexStatusManager.getInstance();
        if (indexStatusManager.getInitStatus(mResource) == 0) {
            DmpLog.info(TAG, "resource initialized success");
            IndexProgressHelper.setKeywordTotalCount(mResource, 0);
            return true;
        }

        boolean result;
        // status 3 while collecting, then 0 on success and 1 on failure
        indexStatusManager.setStatus(mResource, 3);
        try {
            result = generalCollectData(true);
        } catch (Exception e) {
            indexStatusManager.setStatus(mResource, 1);
            throw e;
        }
        indexStatusManager.setStatus(mResource, result ? 0 : 1);
        DmpLog.info(TAG, "initWork finished, resource: " + mResource + ((result) ? " succeed" : " failed"));

        return result;
    }

    /**
     * Update, add and full-query works all call generalCollectData without init handling. They
     * differ only in their logging and in the follow-up that dispatchWork runs for fullQueryWork.
     */
    public boolean doUpdateWork() {
        DmpLog.debug(TAG, "doUpdateWork, resource: " + mResource + ", resourceId: " + mResourceId);
        boolean result = generalCollectData(false);
        DmpLog.debug(TAG, "updateWork finished, result: " + (result ? "succeed" : "failed"));
        return result;
    }

    public boolean doAddWork() {
        DmpLog.debug(TAG, "doAddWork, resource: " + mResource + ", resourceId: " + mResourceId);
        boolean result = generalCollectData(false);
        DmpLog.debug(TAG, "addWork finished, result: " + (result ? "succeed" : "failed"));
        return result;
    }

    /**
     * Reads docID, identification, the TTL field and the create-time field for the given docs. Any
     * exception is logged and turned into null, which doClearTtlWork treats as nothing to clear.
     */
    private List<FieldStore> getMetaDatasForTtlDocs(int[] docIds, StoreFieldConfig documentTtlConfig,
                                                     StoreFieldConfig createTimeConfig) {
        String[] columnNames = new String[]{
                "docID",
                "identification",
                documentTtlConfig.getFieldName(),
                createTimeConfig.getFieldName()
        };
        try {
            return MetaInfoTableAdapter.getMetaDatasByDocIdsAndColumns(mResourceId, docIds, columnNames);
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "getMetaDatasForTtlDocs failed, exception: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Collects the identification of every record whose TTL has passed, using one current time for
     * all records. A record that throws while being read is logged and skipped without stopping
     * the scan.
     */
    private List<String> findExpiredRecords(List<FieldStore> fieldStoreList,
                                            StoreFieldConfig documentTtlConfig,
                                            StoreFieldConfig createTimeConfig) {
        List<String> expiredIds = new ArrayList<>();
        long currentTimeMillis = System.currentTimeMillis();

        for (FieldStore fieldStore : fieldStoreList) {
            try {
                long ttl = getLongValue(fieldStore, documentTtlConfig);
                long createTime = getLongValue(fieldStore, createTimeConfig);

                if (isExpired(currentTimeMillis, createTime, ttl)) {
                    // getRecordData supplies the identification; records where it is null are
                    // skipped.
                    Object identification = fieldStore.getRecordData();
                    if (identification != null) {
                        expiredIds.add(identification.toString());
                    }
                }
            } catch (Exception e) {
                DmpLog.error(TAG, "findExpiredRecords: error processing record: " + e.getMessage());
            }
        }

        DmpLog.info(TAG, "findExpiredRecords: found " + expiredIds.size() + " expired records");
        return expiredIds;
    }

    /**
     * Removes expired records in four steps: find the docs whose brief retention policy is 2, read
     * their TTL and create time, pick the expired ones, and delete them by identification. Only a
     * missing IndexConfig returns false; missing fields or missing data end the work as a success.
     */
    public boolean doClearTtlWork() {
        DmpLog.info(TAG, "doClearTtlWork, resource: " + mResource + ", resourceId: " + mResourceId);

        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(mResourceId);
        if (indexConfig == null) {
            DmpLog.error(TAG, "doClearTtlWork failed: IndexConfig is null for resource: " + mResource);
            return false;
        }

        int[] docIdsWithTtlPolicy = getTtlDocIdsFromBrief(indexConfig);
        if (docIdsWithTtlPolicy == null || docIdsWithTtlPolicy.length == 0) {
            DmpLog.info(TAG, "doClearTtlWork: no records with retentionPolicy=2 found");
            return true;
        }

        StoreFieldConfig documentTtlConfig = indexConfig.getStoreFieldConfig("documentTtlMillis");
        StoreFieldConfig createTimeConfig = getCreateTimeConfig(indexConfig);
        // Without either field no expiry can be computed, so the work ends as a success rather
        // than a failure.
        if (documentTtlConfig == null || createTimeConfig == null) {
            DmpLog.report(TAG, "doClearTtlWork: required fields not found for resource: " + mResource);
            return true;
        }

        List<FieldStore> fieldStoreList = getMetaDatasForTtlDocs(docIdsWithTtlPolicy, documentTtlConfig, createTimeConfig);
        if (fieldStoreList == null || fieldStoreList.isEmpty()) {
            DmpLog.info(TAG, "doClearTtlWork: no metainfo data found for ttl docIDs");
            return true;
        }

        List<String> expiredIds = findExpiredRecords(fieldStoreList, documentTtlConfig, createTimeConfig);
        return deleteExpiredRecords(expiredIds);
    }

    /**
     * Prefers the createTime field and falls back to creationTimestampMillis; returns null when
     * the index has neither.
     */
    private StoreFieldConfig getCreateTimeConfig(IndexConfig indexConfig) {
        StoreFieldConfig createTimeConfig = indexConfig.getStoreFieldConfig("createTime");

        if (createTimeConfig == null) {
            createTimeConfig = indexConfig.getStoreFieldConfig("creationTimestampMillis");
        }

        return createTimeConfig;
    }

    /**
     * Scans the whole briefRetentionPolicy column and returns the docIDs whose value is 2. Returns
     * null when the field is missing, no cursor exists, nothing matches, or the iteration throws.
     */
    private int[] getTtlDocIdsFromBrief(IndexConfig indexConfig) {
        int fieldId = indexConfig.getBriefFieldId("briefRetentionPolicy");
        if (fieldId < 0) {
            DmpLog.report(TAG, "getTtlDocIdsFromBrief: briefRetentionPolicy field not found for resource: " + mResource);
            return null;
        }

        RecordCursor cursor = DatabaseManager.getInstance().getRecord(mResourceId, (short) fieldId);
        if (cursor == null) {
            DmpLog.info(TAG, "getTtlDocIdsFromBrief: no briefRetentionPolicy data found");
            return null;
        }

        List<Integer> ttlDocIdList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                int docId = cursor.getCount(); // the brief cursor answers getCount() with the current docID
                try {
                    // A doc with no stored value is logged and skipped. Any other exception aborts
                    // the scan below and discards every id found so far.
                    int policy = cursor.getInt(docId);
                    if (policy == 2) {
                        ttlDocIdList.add(docId);
                    }
                } catch (NotFoundException e) {
                    DmpLog.report(TAG, "getTtlDocIdsFromBrief: value not found for: " + docId);
                }
            }
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "getTtlDocIdsFromBrief: error iterating briefRetentionPolicy: " + e.getMessage(), e);
            return null;
        }

        if (ttlDocIdList.isEmpty()) {
            return null;
        }

        DmpLog.info(TAG, "getTtlDocIdsFromBrief: found " + ttlDocIdList.size() + " records with retentionPolicy=2");
        // Unboxes the list into the int[] that getMetaDatasByDocIdsAndColumns takes.
        int[] docIdsWithTtlPolicy = new int[ttlDocIdList.size()];
        for (int i = 0; i < ttlDocIdList.size(); i++) {
            docIdsWithTtlPolicy[i] = ttlDocIdList.get(i);
        }
        return docIdsWithTtlPolicy;
    }

    /**
     * Expired means strictly more than ttlMs has passed. A record created at 1000 with a ttl of
     * 500 is expired at 1501 but not at 1500. A non-positive create time or TTL, which
     * getLongValue also returns for missing or unparsable values, never expires.
     */
    private boolean isExpired(long currentTimestamp, long createTimestamp, long ttlMs) {
        if (createTimestamp <= 0 || ttlMs <= 0) {
            return false;
        }
        return currentTimestamp - createTimestamp > ttlMs;
    }

    /**
     * Converts a stored field to long: null gives 0, Long and Integer are used directly, and other
     * values are parsed from their string form. A parse failure is logged and gives 0.
     */
    private long getLongValue(FieldStore fieldStore, StoreFieldConfig fieldConfig) {
        Object value = fieldStore.getFieldValue((short) fieldConfig.getField());
        if (value == null) {
            return 0;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            DmpLog.report(TAG, "getLongValue: invalid value: " + value + " for field: " + fieldConfig.getFieldName());
            return 0;
        }
    }

    /**
     * Deletes in slices of DELETE_BATCH_SIZE and keeps going after a failed slice. For example,
     * 250000 ids become slices [0,100000), [100000,200000) and [200000,250000), and the result is
     * false if any slice failed. The final log counts all ids, whether or not their slice
     * succeeded.
     */
    private boolean deleteExpiredRecords(List<String> expiredIds) {
        if (expiredIds == null || expiredIds.isEmpty()) {
            return true;
        }

        boolean success = true;
        IndexWriter writer = new IndexWriter(mResourceId);

        int total = expiredIds.size();
        for (int startIdx = 0; startIdx < total; startIdx += DELETE_BATCH_SIZE) {
            // min keeps the last slice from running past total.
            int endIdx = startIdx + Math.min(DELETE_BATCH_SIZE, total - startIdx);
            List<String> batch = expiredIds.subList(startIdx, endIdx);
            String[] batchArray = batch.toArray(new String[0]);
            if (!writer.deleteByIdentifications(batchArray)) {
                success = false;
                DmpLog.error(TAG, "deleteExpiredRecords: failed to delete batch starting at index " + startIdx);
            }
        }

        DmpLog.info(TAG, "deleteExpiredRecords: deleted " + total + " expired records");
        return success;
    }

    /**
     * Acts only when the rebuild flag is set for the resource. The flag is cleared only after
     * clearIndex succeeds, so a failed clear is tried again on the next run.
     */
    public boolean doClearIndexWork() {
        DmpLog.info(TAG, "Trigger clear index for resource: " + mResourceId);
        if (!ConfigUtils.isNeedRebuildIndex(mResource)) {
            DmpLog.info(TAG, "No need to rebuild index for resource: " + mResource);
            return true;
        }
        if (!IndexWriter.clearIndex(mResourceId)) {
            DmpLog.error(TAG, "recreate index failed for " + mResource);
            return false;
        }
        ConfigUtils.setRebuildIndexFlag(false, mResource);
        // For the gallery resource, the current gallery version code is stored in DmpSettings
        // after the clear.
        if (mResource.equals("gallery")) {
            DmpSettings.setInt("DMP_GALLERY_VERSION_KEY", ContextUtils.getGalleryVersionCode());
        }
        return true;
    }

    public boolean doQueryGeneratedWork() {
        return true;
    }

    public boolean doFastSyncWork() {
        DmpLog.error(TAG, "doFastSyncWork: not supported");
        return true;
    }

    /**
     * Reads the action string from the extras and only logs it.
     */
    public boolean doOnReceiveWork() {
        DmpLog.debug(TAG, "onReceive, resource: " + mResource + ", resourceId: " + mResourceId);
        DmpLog.debug(TAG, "onReceive, action: " + mExtras.getString("action"));
        return true;
    }

    public boolean doFullQueryWork() {
        DmpLog.debug(TAG, "doFullQueryWork, resource: " + mResource + ", resourceId: " + mResourceId);
        boolean result = generalCollectData(false);
        DmpLog.debug(TAG, "full query finished, result: " + (result ? "succeed" : "failed"));
        return result;
    }

    public boolean doGetThumbnail() {
        return true;
    }

    /**
     * Finds local ids that no longer appear in the media store and deletes them from the index. A
     * null id list from the database is a failure; an empty list is a success with nothing to do.
     */
    public boolean doFullDeleteWork() {
        int[] resourceIds = DatabaseManager.getInstance().getLocalIds(mResourceId);
        if (resourceIds == null) {
            DmpLog.error(TAG, "doFullDeleteWork failed: null local ids");
            return false;
        }
        if (resourceIds.length == 0) {
            DmpLog.info(TAG, "doFullDeleteWork ignored: no ids");
            return true;
        }

        WorkConfig workConfig = ConfigManager.getInstance().getWorkConfig(mResource);
        // When the work config lists media types, the query is limited to them with a media_type
        // IN (?, ...) selection; with no config or no types, every row is queried.
        List<String> oldMediaTypes = (workConfig != null) ? workConfig.getMediaTypes() : new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;
        if (!oldMediaTypes.isEmpty()) {
            selection = "media_type" +
                    " IN (" + TableAdapter.buildPlaceholders(oldMediaTypes.size()) + ")";
            selectionArgs = oldMediaTypes.toArray(new String[0]);
        }
        Bundle bundle = ProviderUtils.createQueryArgs(selection, selectionArgs, null);
        // createQueryArgs can return null; a fresh Bundle is then used so that the paging limit
        // can still be set.
        if (bundle == null) {
            bundle = new Bundle();
        }

        DataCollector dataCollector = DataCollectorFactory.getDataCollector(mResource);
        int startIndex = 0;
        int[] mediaStoreIds;
        // page through the media store and keep only local ids that no longer exist there
        do {
            // The limit is written as "offset,count": the first page is "0,1000000" and the next
            // is "1000000,1000000".
            bundle.putString(ContentResolver.QUERY_ARG_SQL_LIMIT, startIndex + "," + READ_MEDIA_STORE_LIMIT);
            startIndex += READ_MEDIA_STORE_LIMIT;
            // A page shorter than READ_MEDIA_STORE_LIMIT is the last one; paging also stops early
            // once no local ids remain.
            mediaStoreIds = dataCollector.getMediaIdFromMediaStore(bundle);
            // Media ids are sorted before subtractArrays, which replaces resourceIds with the
            // local ids not found in this page.
            Arrays.sort(mediaStoreIds);
            resourceIds = ArrayUtils.subtractArrays(resourceIds, mediaStoreIds);
            DmpLog.info(TAG, "doFullDeleteWork remote count:" + mediaStoreIds.length + ", deleted count:" + resourceIds.length);
        } while (mediaStoreIds.length >= READ_MEDIA_STORE_LIMIT && resourceIds.length > 0);

        if (resourceIds.length == 0) {
            DmpLog.info(TAG, "doFullDeleteWork: no deleted ids");
            return true;
        }

        boolean result = true;
        IndexWriter writer = new IndexWriter(mResourceId);
        // delete from the index in batches of DELETE_BATCH_SIZE
        for (int i = 0; i < resourceIds.length; i += DELETE_BATCH_SIZE) {
            // Only the last slice uses the remainder as its length: 250001 ids give slices of
            // 100000, 100000 and 1.
            int len = (i + DELETE_BATCH_SIZE > resourceIds.length)
                    ? (resourceIds.length - i) : DELETE_BATCH_SIZE;
            String[] identifications = new String[len];
            for (int j = 0; j < len; ++j) {
                // Identifications are the decimal strings of the local ids.
                identifications[j] = Integer.toString(resourceIds[i + j]);
            }
            // A failed slice sets the result to false, but later slices are still attempted.
            if (!writer.deleteByIdentifications(identifications)) {
                DmpLog.error(TAG, "doFullDeleteWork failed, i:" + i + ", len:" + len + ", total:" + resourceIds.length);
                result = false;
            }
        }
        return result;
    }

    public boolean doDeleteWork() {
        DmpLog.info(TAG, "doDeleteWork default implementation");
        return true;
    }

    public boolean doVectorValidation() {
        return true;
    }

    public boolean doVectorizeWork() {
        return true;
    }

    public boolean doDocTextReviewWork() {
        return true;
    }

    public boolean doTextExtractWork() {
        return true;
    }

    public boolean doChunkTextReviewWork() {
        return true;
    }

    public boolean doTextTransform() {
        return true;
    }

    public boolean doCustomWork() {
        DmpLog.debug(TAG, "doCustomWork, resource: " + mResource + ", resourceId: " + mResourceId);
        return true;
    }

    /**
     * Subclasses return false when their works can run without extras, which lets onWork run them
     * even after the extras were lost.
     */
    public boolean needExtras() {
        return true;
    }

    /**
     * Resource ids of the last batch seen by canMoreRetry. The set is kept across calls and is not
     * reset when doCompleteKeywordIndexWork starts.
     */
    private Set<Integer> mLastKeySet;

    /**
     * Number of times in a row that canMoreRetry has seen the same id set.
     */
    private int mRetryCount;

    /**
     * Re-indexes stored data records in batches of at most 100, or the work's one-time limit if
     * that is smaller. Each batch is fetched with the same query after the previous batch is
     * written. The work ends when no records remain, the batch policy refuses, canMoreRetry sees
     * the same ids too often, the iteration cap is reached, or a fullUpdate is cancelled.
     */
    public boolean doCompleteKeywordIndexWork() {
        if (fullUpdateWorkIsCancel()) {
            DmpLog.info(TAG, "fullUpdate vector work cancel");
            return true;
        }
        long startTime = System.currentTimeMillis();
        DmpLog.info(TAG, "doCompleteKeywordIndex work for [" + mResource + "]");
        int executeTimes = 0;
        int totalSize = 0;
        int currentWorkLimit;
        // A one-time limit of 0 or less means no limit.
        if (mWork.getWorkOneTimeLimit() <= 0) {
            currentWorkLimit = Integer.MAX_VALUE;
        } else {
            currentWorkLimit = mWork.getWorkOneTimeLimit();
        }
        // For fullUpdate, the total stored record count is given to FullIndexManager before the
        // first batch.
        if ("fullUpdate".equals(mMethod)) {
            int updateDataTotalNum = DataRecordTableAdapter.getDataRecordCount(mResourceId);
            FullIndexManager.setTotalCount(mMethod, mResource, updateDataTotalNum);
        }
        boolean result = false;
        int batchLimit = Math.min(currentWorkLimit, 100);
        List<DataRecord> records = DataRecordTableAdapter.getAllDataRecords(mResourceId, batchLimit);
        if (records == null || records.isEmpty()) {
            DmpLog.info(TAG, "No data need do complete keyword index for [" + mResource + "]");
            return true;
        }
        // upper bound on iterations: three times the batches one work limit needs
        int executeSizeMax = (int) Math.ceil((double) currentWorkLimit / batchLimit) * 3;
        try {
            mFinished = false;
            while (true) {
                // Cancellation is checked before every batch and returns true at once, which skips
                // the final progress update.
                if (fullUpdateWorkIsCancel()) {
                    DmpLog.info(TAG, "fullUpdate vector work cancel");
                    return true;
                }
                if (records == null || records.isEmpty()) {
                    result = true;
                    mFinished = true;
                    DmpLog.info(TAG, "No data need do complete keyword index for [" + mResource + "]");
                    break;
                }
                // The post-increment lets executeSizeMax + 1 batches be written before the cap
                // stops the loop. Hitting the cap is logged as an error but still returns true.
                if (executeTimes++ > executeSizeMax) {
                    DmpLog.error(TAG, "Should not execute times > " + executeSizeMax + " , please check complete keyword index for [" + mResource + "]");
                    mFinished = true;
                    result = true;
                    break;
                }
                DmpLog.debug(TAG, "Do complete keyword index for [" + mResource + "] iterate " + executeTimes + " with size: " + records.size());
                preprocessCacheRecord(records);
                // A new writer is created for each batch, and whether the method is fullUpdate is
                // passed as the last argument.
                IndexWriter indexWriter = IndexWriter.create(mResourceId, false);
                indexWriter.updateRecords(records, false, "fullUpdate".equals(mMethod));
                totalSize += records.size();
                // The batch policy sees the running total of written records. A result of 0
                // continues, and 2 also cancels all work. Any non-zero value is passed to
                // FullIndexManager.setIndexState before the loop stops.
                int batchRet = mWork.canExecMoreBatch(mResource, mMethod, totalSize);
                if (2 == batchRet) {
                    WorkManagerFactory.cancelAllWork();
                    BuriedManager.getInstance().addWorkStatus(this.getId(),
                            "status:do end, battery more cancel work, do complete keyword index for [" + mResource + "]");
                }
                DmpLog.debug(TAG, "do complete keyword index work moreBatch " + batchRet);
                if (batchRet == 0) {
                    records = DataRecordTableAdapter.getAllDataRecords(mResourceId, batchLimit);
                    // An empty refetch means every record has been written.
                    mFinished = records == null || records.isEmpty();
                } else {
                    result = true;
                    FullIndexManager.setIndexState(mMethod, mResource, batchRet);
                    break;
                }
                // canMoreRetry receives the refetched batch, so a repeat of the same ids counts
                // toward its retry limit.
                if (mFinished || !canMoreRetry(records)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            result = false;
            FullIndexManager.setIndexState(mMethod, mResource, 0);
            DmpLog.errorWithThrowable(TAG, "doCompleteKeywordIndexWork for [" + mResource + "] failed, exception:", e);
        }

        // For fullUpdate, progress is finalized on every path that reaches this point, whether it
        // succeeded or not.
        if ("fullUpdate".equals(mMethod)) {
            FullIndexManager.updateProgress(mResource, 0, true);
        }

        long costTime = System.currentTimeMillis() - startTime;
        DmpLog.info(TAG, "doCompleteKeywordIndex for [" + mResource + "] done, executed "
                + executeTimes + " times(total " + totalSize + " items) cost " + costTime + "ms");
        return result;
    }

    /**
     * True only for the fullUpdate method while FullIndexManager reports CANCEL.
     */
    public boolean fullUpdateWorkIsCancel() {
        return "fullUpdate".equals(mMethod)
                && FullIndexManager.getIndexStatus() == FullIndexManager.IndexStatus.CANCEL;
    }

    /**
     * Stops the keyword loop when the same set of resource ids keeps coming back. The first time a
     * set is seen the count is 1, the next identical fetch makes it 2, and the third identical
     * fetch makes it 3 and returns false. A different set starts over at 1. Empty lists, and lists
     * containing any record that is not a ResolvingDataRecord, always allow another round.
     */
    private boolean canMoreRetry(List<DataRecord> dataRecords) {
        if (dataRecords == null || dataRecords.size() == 0) {
            DmpLog.debug(TAG, "when doCompleteKeywordIndexWork in canMoreRetry, dataRecords is null or empty.");
            return true;
        }

        if (!dataRecords.stream().allMatch(dataRecord -> dataRecord instanceof ResolvingDataRecord)) {
            DmpLog.debug(TAG, "when doCompleteKeywordIndexWork in canMoreRetry, all dataRecords is not DataRecordFromDB.");
            return true;
        }

        Set<Integer> currentKeySet = dataRecords.stream().map(dataRecord -> ((ResolvingDataRecord) dataRecord).getResourceId()).collect(Collectors.toSet());

        boolean canRetry = true;
        if (mLastKeySet == null) {
            mLastKeySet = currentKeySet;
            mRetryCount = 1;
            DmpLog.debug(TAG, "lastKeySet is null, let's retry 1 time");
        } else if (currentKeySet.equals(mLastKeySet)) {
            DmpLog.info(TAG, "Some error happened, let's retry " + mRetryCount);
            if (++mRetryCount >= 3) {
                canRetry = false;
            }
        } else {
            mLastKeySet = currentKeySet;
            mRetryCount = 1;
            DmpLog.debug(TAG, "lastKeySet is not the same currentKeySet, let's retry 1 time");
        }

        if (!canRetry) {
            DmpLog.info(TAG, "Already retry 3 times, abort do complete keyword index");
        }
        return canRetry;
    }

    /**
     * Runs rearrange steps until the count budget is used up, the rearranger finishes, or
     * canMoreBatch refuses; each of these returns true. A step that returns false ends with a
     * failure log and returns false. With a count of 3 and three good steps, the third step brings
     * restCount to 0 and reports 3 rearrange times. A count of 0 or less still allows one step.
     */
    public boolean execRearrange(IndexRearranger rearranger, int count) {
        IndexStatusManager indexStatusManager = IndexStatusManager.getInstance();
        // A stored corrupted flag is cleared when the database itself no longer reports
        // corruption, even when there is nothing to rearrange.
        if (indexStatusManager.isCorrupted(mResource) && !DatabaseManager.getInstance().isDatabaseCorrupted(mResourceId)) {
            DmpLog.info(TAG, "doExternalCustomWork clear corruption");
            indexStatusManager.setCorrupted(mResource, false);
        }
        if (rearranger == null) {
            BuriedManager.getInstance().addWorkStatus(this.getId(), "end, not need rearranger");
            return true;
        }
        int restCount = count;
        boolean bool = true;
        // The assignment keeps the last step result in bool, which is false whenever the loop
        // exits through its condition.
        while (bool = rearranger.rearrange()) {
            boolean canWork = canMoreBatch();
            if (--restCount <= 0 || rearranger.isFinished() || !canWork) {
                mFinished = rearranger.isFinished();
                String msg = "execRearrange finished:" + mFinished + ", count:" + count + ", restCount:"
                        + restCount + ", canWork:" + canWork;
                DmpLog.info(TAG, msg);
                BuriedManager.getInstance().addExtraInfo(msg);
                BuriedManager.getInstance().addWorkStatus(this.getId(), "end, rearrange times " + (count - restCount));
                // The rearrange time is recorded on both the success exit and the failure exit.
                ExecTaskConditionManager.recordRearrangeTime();
                return true;
            }
        }
        DmpLog.error(TAG, "rearrange failed for " + mResource);
        BuriedManager.getInstance().addWorkStatus(this.getId(), "end, rearrange failed,rearrange times " + (count - restCount));
        ExecTaskConditionManager.recordRearrangeTime();
        return bool;
    }

    /**
     * Clears the index only when both vector tables hold fewer than VECTOR_COUNT_THRESHOLD
     * vectors. Counts of 4 and 9 give a maximum of 9, so the index is cleared; a count of 10 in
     * either table keeps it.
     */
    public boolean tryClearIndex() {
        if (getVectorMaxCount() >= VECTOR_COUNT_THRESHOLD) {
            DmpLog.info(TAG, "resource:[" + mResource + "] has enough data,no need rebuildIndex");
            return true;
        }
        if (!IndexWriter.clearIndex(mResourceId)) {
            DmpLog.error(TAG, "[clearAndRebuildIndex] clear index failed for " + mResource);
            return false;
        }
        DmpLog.info(TAG, "resource:[" + mResource + "] index has been cleared");
        return true;
    }

    /**
     * Larger of the two countVectors results for this resource, one for each boolean flag value.
     */
    private int getVectorMaxCount() {
        VectorTableAdapter.Companion companion = VectorTableAdapter.Companion;
        return Math.max(companion.countVectors(mResourceId, false),
                companion.countVectors(mResourceId, true));
    }

    /**
     * Adds one to this method's failure count. At FAIL_COUNT_TO_REBUILD or more, it tries to set
     * the rebuild flag, and if the backoff allows it, the counts of every method are cleared.
     * Otherwise the new count is stored. With a stored count of 2, a third failure inside the
     * backoff window stores 3, and each later failure tries the flag again.
     */
    public void onException(Throwable throwable) {
        int failCount = getIndexFailCount();
        ++failCount;
        DmpLog.error(TAG, "onException method:" + mMethod + ", fail cnt:" + failCount + ", e:" + throwable);
        if (failCount >= FAIL_COUNT_TO_REBUILD && setRebuildIndexFlag()) {
            failCount = 0;
        }
        if (failCount == 0) {
            clearAllIndexFailCount();
        } else {
            setIndexFailCount(failCount);
        }
    }

    /**
     * Parses the stored "method=count,..." string and returns the count of the first entry for the
     * current method, or 0 when there is none. With "fullUpdate=2,update=1" and the method update,
     * it returns 1. Entries that do not split into two parts are skipped.
     */
    public final int getIndexFailCount() {
        String all = mDBPrefs.getString(INDEX_FAIL_COUNT, "");
        DmpLog.info(TAG, "getIndexFailCount method:" + mMethod + ", all:" + all);
        if (!TextUtils.isEmpty(all)) {
            String[] methodCounts = all.split(METHOD_SPLITTER);
            for (String methodCount : methodCounts) {
                String[] pair = methodCount.split(COUNT_SPLITTER);
                if (COUNT_STR_SIZE == pair.length && pair[0].equals(mMethod)) {
                    DmpLog.info(TAG, "getIndexFailCount value:" + pair[1]);
                    return Integer.parseInt(pair[1]);
                }
            }
        }
        DmpLog.info(TAG, "getIndexFailCount 0");
        return 0;
    }

    /**
     * Rewrites the stored string with this method's count replaced, or appended when the method is
     * absent. Before the match, malformed entries are dropped and the rest are rebuilt; after the
     * match, entries are copied unchanged. Setting b to 0 turns "a=1,b=2" into "a=1,b=0"; setting
     * c to 1 turns it into "a=1,b=2,c=1".
     */
    public final void setIndexFailCount(int count) {
        boolean result = false;
        StringBuilder sb = new StringBuilder();
        String all = mDBPrefs.getString(INDEX_FAIL_COUNT, "");
        // An oversized string is discarded entirely, so the counts of all other methods are lost
        // and only this method's entry is written.
        if (all != null && all.length() > MAX_INDEX_FAIL_COUNT_STR_SIZE) {
            DmpLog.error(TAG, "setIndexFailCount value[" + all + "] size:" + all.length());
            all = "";
        }
        if (!TextUtils.isEmpty(all)) {
            String[] methodCounts = all.split(METHOD_SPLITTER);
            for (String methodCount : methodCounts) {
                if (result) {
                    sb.append(METHOD_SPLITTER);
                    sb.append(methodCount);
                } else {
                    String[] methodCountStr = methodCount.split(COUNT_SPLITTER);
                    if (COUNT_STR_SIZE != methodCountStr.length) {
                        DmpLog.error(TAG, "setIndexFailCount invalid methodCount:" + Arrays.toString(methodCountStr) + ", countStr:" + methodCount);
                        continue;
                    }
                    if (methodCountStr[INDEX_METHOD].equals(mMethod)) {
                        methodCountStr[INDEX_COUNT] = String.valueOf(count);
                        result = true;
                    }
                    if (sb.length() > 0) {
                        sb.append(METHOD_SPLITTER);
                    }
                    sb.append(methodCountStr[INDEX_METHOD]);
                    sb.append(COUNT_SPLITTER);
                    sb.append(methodCountStr[INDEX_COUNT]);
                }
            }
        }
        if (!result) {
            if (sb.length() > 0) {
                sb.append(METHOD_SPLITTER);
            }
            sb.append(mMethod);
            sb.append(COUNT_SPLITTER);
            sb.append(count);
        }
        String valueStr = sb.toString();
        DmpLog.info(TAG, "setIndexFailCount method:" + mMethod + ", count:" + count + ", all:" + valueStr);
        mDBPrefs.putValue(INDEX_FAIL_COUNT, valueStr);
    }

    /**
     * Replaces the whole fail-count value, which clears the entries of every method at once.
     */
    public final void clearAllIndexFailCount() {
        DmpLog.info(TAG, "clearAllIndexFailCount");
        mDBPrefs.putValue(INDEX_FAIL_COUNT, 0);
    }

    /**
     * Spaces rebuild requests out with a growing interval: with cnt earlier requests, the last one
     * must be older than REBUILD_INTERVALS[cnt], capped at 32 days. With cnt 2 and a request 3
     * days ago, the minimum is 4 days, so it returns false. Once the interval has passed, it sets
     * the flag, stamps the time and bumps the count, or only logs when the flag is already set.
     * Either way it returns true, which lets onException clear the counts.
     */
    public boolean setRebuildIndexFlag() {
        int cnt = getIndexRebuildCount();
        // With no recorded time, the stored 0 makes the interval equal to the current epoch time,
        // so the first request always passes.
        long interval = System.currentTimeMillis() - getIndexRebuildTime();
        long min = cnt >= REBUILD_INTERVALS.length ? REBUILD_INTERVALS[REBUILD_INTERVALS.length - 1]
                : REBUILD_INTERVALS[cnt];
        DmpLog.error(TAG, "setRebuildIndexFlag interval:" + interval + ", min:" + min + ", cnt:" + cnt);
        if (interval > min) {
            if (ConfigUtils.getRebuildIndexFlag(mResource)) {
                DmpLog.error(TAG, "setRebuildIndexFlag already set");
            } else {
                ConfigUtils.setRebuildIndexFlag(true, mResource);
                setIndexRebuildTime(System.currentTimeMillis());
                setIndexRebuildCount(cnt + 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Number of rebuild requests made so far, stored in the scoped preferences and used as the
     * index into REBUILD_INTERVALS.
     */
    public final int getIndexRebuildCount() {
        return mDBPrefs.getInt(INDEX_REBUILD_COUNT, 0L);
    }

    public final void setIndexRebuildCount(int count) {
        mDBPrefs.putValue(INDEX_REBUILD_COUNT, count);
    }

    /**
     * Epoch milliseconds of the last rebuild request, or 0 when there has been none.
     */
    public final long getIndexRebuildTime() {
        return mDBPrefs.getLong(INDEX_REBUILD_TIME, 0L);
    }

    public final void setIndexRebuildTime(long time) {
        mDBPrefs.putValue(INDEX_REBUILD_TIME, time);
    }

    public void themeExtractWork() {
    }

    /**
     * Adds the distinct non-empty location names of non-deleted updated records to the stored
     * address trie by loading the trie, adding the names and saving it back. It runs only for the
     * gallery resource outside init, and only on updated records, not on added ones.
     */
    private void updateGalleryLocationTire(List<DataRecord> updateRecords, boolean isInit) {
        boolean isGallery = Objects.equals(mResource, "gallery");
        if (!isGallery || isInit || updateRecords == null || updateRecords.isEmpty()) {
            return;
        }
        Set<String> locations = new HashSet<>();
        for (DataRecord record : updateRecords) {
            if (!record.isDeleted()) {
                // The location field id is looked up in the gallery index config for each
                // non-deleted record.
                int fieldId = ConfigManager.getInstance().getIndexConfig("gallery").
                        getStoreFieldId("location");
                String locationName = (String) record.getFieldValue((short) fieldId);
                if (locationName != null && !locationName.isEmpty()) {
                    locations.add(locationName);
                }
            }
        }
        if (locations.isEmpty()) {
            return;
        }
        DmpLog.debug(TAG, "updateGalleryLocationTire, locations size:" + locations.size());
        AddressCharTrie trie = AddressTrieStorage.Companion.getOrCreate(ContextUtils.getContext()).loadTrie();
        trie.addAddresses(locations);
        AddressTrieStorage.Companion.getOrCreate(ContextUtils.getContext()).saveTrie(trie);
    }

    /**
     * Writes one collected batch: getRecords gives the records to add and getFilteredRecords the
     * records to update, and each list is trimmed by preHandleDataRecords. Two empty lists succeed
     * without writing. Adds run first, and through && a failed add skips the updates. Exceptions
     * are logged with both sizes and rethrown.
     */
    public boolean submitDataCache(DataSet dataSet, boolean isInit) {
        List<DataRecord> addDataRecords = dataSet.getRecords();
        preHandleDataRecords(addDataRecords);
        int addSize = addDataRecords == null ? 0 : addDataRecords.size();
        DmpLog.info(TAG, "size of addDataRecords: " + addSize);

        List<DataRecord> updateDataRecords = dataSet.getFilteredRecords();
        preHandleDataRecords(updateDataRecords);
        int updateSize = updateDataRecords == null ? 0 : updateDataRecords.size();
        DmpLog.info(TAG, "size of updateDataRecords: " + updateSize);

        // Runs before the empty check, on the update list after it has been trimmed.
        updateGalleryLocationTire(updateDataRecords, isInit);

        if (addSize == 0 && updateSize == 0) {
            return true;
        }

        IndexWriter indexWriter = new IndexWriter(mResourceId);
        try {
            return indexWriter.addRecords(addDataRecords, isInit, false)
                    && indexWriter.updateRecords(updateDataRecords, isInit, false);
        } catch (Exception e) {
            DmpLog.error(TAG, "submitDataCache exception, addSize:" + addSize + ", updateSize:" + updateSize);
            throw e;
        }
    }

    /**
     * Pulls data sets from the collector chosen for this resource, work and extras, and submits
     * each one. The loop ends with success when the collector returns null, reports finished, or
     * canMoreBatch refuses; a failed submit returns false. IndexDataErrorException and
     * IllegalArgumentException end it with false, and any other exception propagates to the
     * caller.
     */
    public boolean generalCollectData(boolean isInit) {
        DataCollector dataCollector = DataCollectorFactory.getDataCollectorForWork(mResource, mWork.getWork(), mExtras);
        boolean result = false;
        int i = 0;
        int originDataCount = 0;
        boolean canWork = false;
        try {
            while (true) {
                i++;
                DataSet dataSet = dataCollector.collect();
                if (dataSet == null) {
                    DmpLog.report(TAG, "generalCollectData no data");
                    // During init, an exhausted collector sets the keyword total to 0.
                    if (isInit) {
                        IndexProgressHelper.setKeywordTotalCount(mResource, 0);
                    }
                    result = true;
                    BuriedManager.getInstance().addWorkStatus(this.getId(), "status:generalCollectData no data");
                    break;
                }
                if (isInit) {
                    // Each batch overwrites the keyword total with its own size rather than adding
                    // to it.
                    IndexProgressHelper.setKeywordTotalCount(mResource, dataSet.size());
                }
                // mCursorSize is an inherited field; each batch appends its size plus its filtered
                // count, followed by a '+'.
                mCursorSize.append(dataSet.size() + dataSet.getFilteredCount()).append("+");
                // Only unfiltered records count toward originDataCount, which decides the
                // empty-data clear below.
                originDataCount += dataSet.size();
                if (!submitDataCache(dataSet, isInit)) {
                    DmpLog.error(TAG, "generalCollectData submitDataCache failed");
                    result = false;
                    BuriedManager.getInstance().addWorkStatus(this.getId(), "status:generalCollectData submitDataCache failed");
                    break;
                }

                mFinished = dataCollector.isFinished();
                canWork = canMoreBatch();
                if (mFinished || !canWork) {
                    result = true;
                    break;
                }
            }
            // Init progress is finalized only when the loop ends without an exception.
            if (isInit) {
                IndexProgressHelper.updateInitProgress(mResource, 0, true);
            }
        } catch (Exception e) {
            DmpLog.error(TAG, "generalCollectData for " + mResource + " failed, exception: " + e + "originDataCount:" + originDataCount);
            if (!(e instanceof IndexDataErrorException || e instanceof IllegalArgumentException)) {
                throw e;
            }
            BuriedManager.getInstance().addWorkStatus(this.getId(), "exception:" + e);
            result = false;
        } finally {
            // The finally block logs the loop count and the last states even when an exception
            // propagates.
            BuriedManager.getInstance().addWorkStatus(this.getId(), "while[" + i + "],finish[" + mFinished + "],canWork[" + canWork + "]");
        }

        // The index is cleared for empty data only when the full query got at least one data set,
        // collected zero records in total, was finished, and canMoreBatch allowed more. A
        // collector that returns null straight away leaves canWork false and never triggers the
        // clear.
        if (originDataCount == 0 && "fullQueryWork".equals(mWork.getWork()) && mFinished && canWork) {
            // The clear also requires execClearWhenDataIsEmpty in the work config, and its result
            // does not change the return value.
            boolean execClear = ConfigManager.getInstance().getWorkConfig(mResourceId).getExecClearWhenDataIsEmpty();
            DmpLog.info(TAG, "full collect data is empty, resource: " + mResource + ", execClear: " + execClear);
            if (execClear) {
                BuriedManager.getInstance().addWorkStatus(this.getId(), "clear index because no data");
                IndexWriter.clearIndex(mResourceId);
            }
        }
        return result;
    }
}
