/*
 * Serves index requests that arrive as Bundles carrying a method, a resource name, a calling
 * package and a nested data Bundle. call passes each request to handleRequest, which checks the
 * method against the resource kind and routes it to one handler, and then logs an
 * ExternalIndexEvent with the resulting errorCode. The write handlers (add, update and delete)
 * check accessibility, turn the data into DataRecords through IndexDataHelper, write them with
 * IndexWriter and map failures to numeric codes. The other handlers read or change configuration
 * and status, or hand work to the Dispatcher. Each reply is a Bundle with errorCode, an optional
 * errorMessage, and data, and 0 means success.
 */
package com.oplus.oss.server;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.bussiness.file.MediaUris;
import com.oplus.oss.bussiness.framework.Dispatcher;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.common.exception.IndexLimitedException;
import com.oplus.oss.common.system.SystemProps;
import com.oplus.oss.common.utils.ArrayUtils;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.dynamicpermission.utils.PermissionUtil;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.ResourceInfo;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.indexengine.event.ExternalIndexEvent;
import com.oplus.oss.enginecore.indexengine.event.IndexEventManager;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.adapter.InvListWriter;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.initialization.AppInitializer;
import com.oplus.oss.server.config.CountConfig;
import com.oplus.oss.server.index.IndexDataHelper;
import com.oplus.oss.server.index.IndexMessages;
import com.oplus.oss.server.impl.BundleHandler;
import com.oplus.oss.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides TAG, so every handler works only through the shared singletons it
 * consults: ConfigManager, DatabaseManager, IndexStatusManager and Dispatcher.
 */
public class IndexService implements BundleHandler {
    private static final String TAG = "IndexService";

    /**
     * A success reply carries errorCode 0 and no errorMessage, and the given Bundle, possibly
     * null, becomes its data entry.
     */
    private Bundle buildSuccessBundle(Bundle bundle) {
        Bundle response = new Bundle();
        response.putInt("errorCode", 0);
        response.putBundle("data", bundle);
        return response;
    }

    /**
     * Passes a null log prefix, so buildResponse builds the coded reply with its looked-up message
     * but writes no error log.
     */
    private Bundle buildErrorBundle(int i, Bundle bundle) {
        return buildResponse(i, bundle, null);
    }

    private String getMethod(Bundle bundle) {
        return bundle.getString("method");
    }

    /**
     * Checking runs before the method switch because a switch on a null String throws, and
     * isSupportedRequest has already rejected an empty or missing method, so method is non-null by
     * the time it is switched on.
     */
    private Bundle handleRequest(String str, Bundle bundle) {
        // Only in debug builds can the system property debug.dmp.index.disable turn the service
        // off, and then every request is answered with code 5 before any other check.
        if (DmpLog.isApkInDebug()) {
            DmpLog.info(TAG, "handleRequest, arg: " + str + ", extras: " + DmpLog.sanitize(bundle));
            if (SystemProps.getBoolean("debug.dmp.index.disable", false)) {
                DmpLog.warn(TAG, "index work is disabled, can't handle request");
                return buildErrorBundle(5, bundle);
            }
        }
        if (!isSupportedRequest(bundle)) {
            return buildErrorBundle(1, bundle);
        }
        String method = getMethod(bundle);
        String resource = getResource(bundle);
        String callingPackage = getCallingPackage(bundle);
        DebugLogger.log(TAG, "handleRequest, method: " + method + ", resource: " + resource + ", callingPackage: " + callingPackage);
        // Records resource, method and package as the context for the event-tracking submissions
        // that the write handlers make when they fail.
        BuriedManager.getInstance().setTaskContext(resource, method, callingPackage);
        // The name is first mapped to a small integer and then dispatched. An external method that
        // passed isSupportedRequest but matches no name here, such as "foo", lands in the default
        // branch and gets code 1.
        int c;
        switch (method) {
            case "delete":
                c = 0;
                break;
            case "dailyTask":
                c = 1;
                break;
            case "update":
                c = 2;
                break;
            case "rearrange":
                c = 3;
                break;
            case "getInfo":
                c = 4;
                break;
            case "add":
                c = 5;
                break;
            case "clear":
                c = 6;
                break;
            case "setConfig":
                c = 7;
                break;
            case "getConfig":
                c = 8;
                break;
            case "getIndexState":
                c = 9;
                break;
            case "onChanged":
                c = 10;
                break;
            default:
                c = -1;
                break;
        }
        switch (c) {
            case 0:
                return delete(bundle);
            case 1:
                return dailyTask(bundle);
            case 2:
                return update(bundle);
            case 3:
                return rearrange(bundle);
            case 4:
                return getInfo(bundle);
            case 5:
                return add(bundle);
            case 6:
                return clear(bundle);
            case 7:
                return setConfig(bundle);
            case 8:
                return getConfig(bundle);
            case 9:
                return getIndexState(bundle);
            case 10:
                return onChanged(bundle);
            default:
                DmpLog.error(TAG, "unsupported method:" + method);
                return buildErrorBundle(1, bundle);
        }
    }

    /**
     * A request passes only with a non-empty resource and a non-empty method. Internal resources
     * accept only the five methods in isInternalMethodSupported, and external resources accept any
     * method name except onChanged.
     */
    private boolean isSupportedRequest(Bundle bundle) {
        String resource = getResource(bundle);
        if (TextUtils.isEmpty(resource)) {
            DmpLog.error(TAG, "isSupportedRequest: empty resource");
            return false;
        }
        String method = getMethod(bundle);
        if (TextUtils.isEmpty(method)) {
            DmpLog.error(TAG, "isSupportedRequest: empty method");
            return false;
        } else if (ConfigManager.getInstance().isInternalResource(resource)) {
            if (!isInternalMethodSupported(method)) {
                DmpLog.error(TAG, "isSupportedRequest, unsupported internal:" + method);
                return false;
            }
        } else if (!isExternalMethodSupported(method)) {
            DmpLog.error(TAG, "isSupportedRequest, unsupported external:" + method);
            return false;
        } else {
            // An accepted external resource is registered with ConfigManager before its method
            // runs, even when the method name later turns out to match no handler.
            ConfigManager.getInstance().addExternalResource(resource);
        }
        return true;
    }

    /**
     * Stores a caller-supplied JSON config for a resource. A nonzero status from setExternalConfig
     * becomes the reply's errorCode. For an enabled config whose index is empty, the index is
     * recreated, and a failed recreate returns 1004.
     */
    public final Bundle setConfig(Bundle bundle) {
        String resource = getResource(bundle);
        Bundle data = getData(bundle);
        String string = data.getString("data", null);
        DmpLog.info(TAG, "setConfig:" + bundle);
        if (TextUtils.isEmpty(string)) {
            DmpLog.error(TAG, "setConfig failed: empty config");
            return buildErrorBundle(1001, data);
        }
        try {
            JSONObject jSONObject = new JSONObject(string);
            // The indexerVersion key is always overwritten with 65537, so the stored config
            // carries the version that isIndexAccessible and getIndexState compare against,
            // whatever the caller sent.
            jSONObject.put("indexerVersion", 65537);
            string = jSONObject.toString();
            CountConfig externalConfig = ConfigManager.getInstance().setExternalConfig(resource, string);
            if (!externalConfig.isZero()) {
                DmpLog.error(TAG, "setConfig failed");
                return buildErrorBundle(externalConfig.getCount(), data);
            }
            int resourceId = ConfigManager.getInstance().getResourceId(resource);
            if (externalConfig.getEnabled() && DatabaseManager.getInstance().isIndexEmpty(resourceId)) {
                DmpLog.info(TAG, "setConfig: no index, recreate");
                if (!IndexWriter.recreate(resourceId)) {
                    DmpLog.error(TAG, "setConfig: recreate failed");
                    return buildErrorBundle(1004, data);
                }
            }
            // Removes the InvListWriter instance held for this resource on every successful path,
            // whether or not the index was recreated.
            InvListWriter.removeInstance(resourceId);
            DmpLog.info(TAG, "setConfig success");
            return buildSuccessBundle(null);
        } catch (JSONException e) {
            DmpLog.error(TAG, "setConfig failed when add indexer info, config:" + string);
            return buildErrorBundle(1001, data);
        }
    }

    /**
     * Replaces records in the resource's index, with checks in this order: accessibility (5), low
     * storage (1000), record conversion (3000), then the write. An exception becomes a code from
     * mapExceptionToErrorCode plus a tracked event tagged 13012, and a false result from the
     * writer becomes 3001.
     */
    public final Bundle update(Bundle bundle) {
        String resource = getResource(bundle);
        DmpLog.info(TAG, resource + " update");
        if (!isIndexAccessible(resource)) {
            return buildResponse(5, null, resource + " update error1:");
        }
        // Storage is checked before records are built, so a low-storage device rejects the request
        // without converting any data.
        if (StorageUtils.isLowStorageNow()) {
            return buildResponse(1000, null, resource + " update error3:");
        }
        int resourceId = ConfigManager.getInstance().getResourceId(resource);
        List<DataRecord> buildDataRecords = IndexDataHelper.buildDataRecords(ConfigManager.getInstance().getIndexConfig(resourceId), getData(bundle));
        // A null list from IndexDataHelper means the data could not be converted, and it is
        // reported as 3000, the same code an IndexDataErrorException maps to.
        if (buildDataRecords == null) {
            return buildResponse(3000, null, resource + " update error2:");
        }
        boolean updated;
        try {
            updated = IndexWriter.create(resourceId, false).updateRecords(buildDataRecords, false, false);
        } catch (Exception e) {
            DmpLog.reportThrowable(TAG, e);
            int mapExceptionToErrorCode = mapExceptionToErrorCode(e);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 13012), IndexMessages.getErrorMessage(mapExceptionToErrorCode)));
            return buildResponse(mapExceptionToErrorCode, null, resource + " update error3:");
        }
        if (!updated) {
            return buildResponse(3001, null, resource + " update error4:");
        }
        // Status 0 is set only after a successful write, whereas clear sets 1 for the same
        // resource.
        IndexStatusManager.getInstance().setStatus(resource, 0);
        DmpLog.info(TAG, resource + " update success");
        // Notification comes last, after the status update, and it uses the records' own resource
        // ids rather than this resource's id.
        notifyChangedIds(bundle, buildDataRecords);
        return buildSuccessBundle(null);
    }

    /**
     * Uses the same checks, codes and notification order as update, but calls addRecords and tags
     * tracked exceptions with 13011.
     */
    public final Bundle add(Bundle bundle) {
        String resource = getResource(bundle);
        DmpLog.info(TAG, resource + " add");
        if (!isIndexAccessible(resource)) {
            return buildResponse(5, null, resource + " add error1:");
        }
        if (StorageUtils.isLowStorageNow()) {
            return buildResponse(1000, null, resource + " add error3:");
        }
        int resourceId = ConfigManager.getInstance().getResourceId(resource);
        List<DataRecord> buildDataRecords = IndexDataHelper.buildDataRecords(ConfigManager.getInstance().getIndexConfig(resourceId), getData(bundle));
        if (buildDataRecords == null) {
            return buildResponse(3000, null, resource + " add error2:");
        }
        boolean added;
        try {
            added = IndexWriter.create(resourceId, false).addRecords(buildDataRecords, false, false);
        } catch (Exception e) {
            DmpLog.reportThrowable(TAG, e);
            int mapExceptionToErrorCode = mapExceptionToErrorCode(e);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 13011), IndexMessages.getErrorMessage(mapExceptionToErrorCode)));
            return buildResponse(mapExceptionToErrorCode, null, resource + " add error3:");
        }
        if (!added) {
            return buildResponse(3001, null, resource + " add error4:");
        }
        IndexStatusManager.getInstance().setStatus(resource, 0);
        DmpLog.info(TAG, resource + " add success");
        notifyChangedIds(bundle, buildDataRecords);
        return buildSuccessBundle(null);
    }

    /**
     * Treats a resource with no index config in the database as already cleared and answers
     * success. Otherwise the index is cleared first and the external config second. If clearing
     * the config fails, its nonzero code is returned while the index stays cleared. Unlike the
     * write handlers, clear does not call isIndexAccessible.
     */
    public final Bundle clear(Bundle bundle) {
        ConfigManager instance = ConfigManager.getInstance();
        String resource = getResource(bundle);
        int resourceId = instance.getResourceId(resource);
        DmpLog.info(TAG, "clear resource:" + resource + ", id1:" + resourceId);
        if (!DatabaseManager.getInstance().hasIndexConfig(resourceId)) {
            return buildSuccessBundle(null);
        }
        if (!IndexWriter.clearIndex(resourceId)) {
            DmpLog.error(TAG, "clear index failed");
            return buildErrorBundle(2000, null);
        }
        int clearExternalConfig = instance.clearExternalConfig(resource);
        if (clearExternalConfig != 0) {
            DmpLog.error(TAG, "clear config failed");
            return buildErrorBundle(clearExternalConfig, null);
        }
        // Status 1 marks the resource as cleared, and add and update set it back to 0.
        IndexStatusManager.getInstance().setStatus(resource, 1);
        DmpLog.info(TAG, "clear finished" + resource);
        return buildSuccessBundle(null);
    }

    /**
     * Queues the daily task through the Dispatcher and answers success at once. The dispatch
     * result is not read, and the resource id is only logged.
     */
    public final Bundle dailyTask(Bundle bundle) {
        ConfigManager instance = ConfigManager.getInstance();
        String resource = getResource(bundle);
        DmpLog.info(TAG, "dailyTask resource:" + resource + ", id3:" + instance.getResourceId(resource));
        Dispatcher.getInstance().dispatchWork("dailyTask", resource, new Bundle());
        return buildSuccessBundle(null);
    }

    /**
     * Deletes records by their identification strings. It skips the low-storage check, the status
     * update and the change notification that add and update perform. A missing identification
     * array returns 3000, and an exception is tracked with tag 13013.
     */
    public final Bundle delete(Bundle bundle) {
        String resource = getResource(bundle);
        DmpLog.info(TAG, resource + " delete");
        if (!isIndexAccessible(resource)) {
            return buildResponse(5, null, resource + " delete error1:");
        }
        int resourceId = ConfigManager.getInstance().getResourceId(resource);
        String[] stringArray = getData(bundle).getStringArray("identification");
        if (stringArray == null) {
            return buildResponse(3000, null, resource + " delete error2:");
        }
        boolean deleted;
        try {
            IndexWriter create = IndexWriter.create(resourceId, false);
            deleted = create.deleteByIdentifications(stringArray);
        } catch (Exception e) {
            DmpLog.reportThrowable(TAG, e);
            int mapExceptionToErrorCode = mapExceptionToErrorCode(e);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 13013), IndexMessages.getErrorMessage(mapExceptionToErrorCode)));
            return buildResponse(mapExceptionToErrorCode, null, resource + " delete error3:");
        }
        if (!deleted) {
            return buildResponse(3001, null, resource + " delete error4:");
        }
        DmpLog.info(TAG, resource + " delete success");
        return buildSuccessBundle(null);
    }

    /**
     * Collects the distinct resource ids of the written records, skipping -1, and asks
     * ExternalResourceWorkService for work on them. Records with ids 4, 4, -1 and 7 give the set
     * {4, 7}, and if every id is -1 an empty set is still passed on.
     */
    public final void notifyChangedIds(Bundle bundle, List<DataRecord> list) {
        Set<Integer> hashSet = new HashSet<>();
        for (DataRecord record : list) {
            if (record.getResourceId() != -1) {
                hashSet.add(Integer.valueOf(record.getResourceId()));
            }
        }
        ExternalResourceWorkService.requestWork(bundle, hashSet);
    }

    /**
     * Builds a coded reply with errorCode, the message IndexMessages gives for that code, and an
     * optional data Bundle. A non-empty str is used as a log prefix, so "x update error1:"
     * followed by the message is written as one error line.
     */
    public final Bundle buildResponse(int i, Bundle bundle, String str) {
        Bundle bundle2 = new Bundle();
        String errorMessage = IndexMessages.getErrorMessage(i);
        bundle2.putInt("errorCode", i);
        bundle2.putString("errorMessage", errorMessage);
        bundle2.putBundle("data", bundle);
        if (!TextUtils.isEmpty(str)) {
            DmpLog.error(TAG, str + errorMessage);
        }
        return bundle2;
    }

    public final String getCallingPackage(Bundle bundle) {
        return bundle.getString("callingPackage");
    }

    /**
     * Returns the stored external config string as the data entry, always with code 0 and without
     * an accessibility check.
     */
    public final Bundle getConfig(Bundle bundle) {
        String resource = getResource(bundle);
        String externalConfig = ConfigManager.getInstance().getExternalConfig(resource);
        Bundle bundle2 = new Bundle();
        DmpLog.info(TAG, "getConfig resource:" + resource + ", config:" + externalConfig);
        bundle2.putString("data", externalConfig);
        return buildSuccessBundle(bundle2);
    }

    public final Bundle getData(Bundle bundle) {
        return bundle.getBundle("data");
    }

    /**
     * The checks run in this order, so an exception that is an instance of more than one of these
     * types gets the first matching code, and any other exception yields -1.
     */
    public final int mapExceptionToErrorCode(Exception exception) {
        if (exception instanceof IndexLimitedException) {
            return 3002;
        }
        if (exception instanceof DatabaseReadWriteException) {
            return 3001;
        }
        return exception instanceof IndexDataErrorException ? 3000 : -1;
    }

    /**
     * Reports a state string as data with errorCode 0 even when the state is not OK, so callers
     * must read the data entry. App readiness is checked first, then blocking, then checks that
     * depend on the resource kind. For an internal resource with a nonzero init status,
     * initResource work is dispatched, so asking for the state can start initialisation.
     */
    public final Bundle getIndexState(Bundle bundle) {
        String str;
        String resource = getResource(bundle);
        ConfigManager instance = ConfigManager.getInstance();
        boolean isInternalResource = instance.isInternalResource(resource);
        if (!AppInitializer.getInstance().waitForAppReady()) {
            str = "OUT_OF_SERVICE";
        } else if (instance.isResourceBlocked(resource)) {
            str = "BLOCKED";
        } else if (isInternalResource) {
            if (!PermissionUtil.isBasicPermissionGranted(ContextUtils.getContext(), resource)) {
                str = "NO_PERMISSION";
            } else if (IndexStatusManager.getInstance().getInitStatus(resource) != 0) {
                Dispatcher.getInstance().dispatchWork("initResource", resource, null);
                str = "INDEX_NOT_READY";
            } else {
                str = "OK";
            }
        } else {
            // External resources compare the halves of the stored version with those of 65537,
            // which are client 1 and structure 1. A stored 131073 has client 2 and gives
            // CLIENT_NOT_MATCH, while a stored 65538 keeps client 1 but has structure 2 and gives
            // STRUCTURE_CHANGED.
            int indexerVersion = instance.getIndexerVersion(resource);
            if (getClientVersion(indexerVersion) != getClientVersion(65537)) {
                str = "CLIENT_NOT_MATCH";
            } else if (getStructureVersion(indexerVersion) != getStructureVersion(65537)) {
                str = "STRUCTURE_CHANGED";
            } else if (IndexStatusManager.getInstance().isCorrupted(resource)) {
                DmpLog.info(TAG, "getIndexState corruption time:" + IndexStatusManager.getInstance().getCorruptionTime(resource));
                str = "CORRUPTED";
            } else {
                str = "OK";
            }
        }
        Bundle bundle2 = new Bundle();
        bundle2.putString("data", str);
        DmpLog.info(TAG, "getIndexState resource:" + resource + ", getIndexState:" + str);
        return buildSuccessBundle(bundle2);
    }

    /**
     * Builds a JSON summary of an accessible index. An inaccessible index answers 5, a database
     * read failure answers 3 and a JSON failure answers 4.
     */
    public final Bundle getInfo(Bundle bundle) {
        String resource = getResource(bundle);
        DmpLog.info(TAG, "getInfo resource:" + resource);
        if (isIndexAccessible(resource)) {
            JSONObject jSONObject = new JSONObject();
            ConfigManager instance = ConfigManager.getInstance();
            int resourceId = instance.getResourceId(resource);
            IndexConfig indexConfig = instance.getIndexConfig(resourceId);
            try {
                DatabaseManager instance2 = DatabaseManager.getInstance();
                ResourceInfo recordInfo = instance2.getRecordInfo(resourceId);
                // createTime is left out when the database has no record info for this resource.
                if (recordInfo != null) {
                    jSONObject.put("createTime", recordInfo.getTimestamp());
                }
                jSONObject.put("version", instance.getIndexerVersion(resource));
                jSONObject.put("size", instance2.getDatabaseSize(resourceId));
                // The boolean selects which count getCountExcluding returns: true feeds docCount
                // and false feeds invalidDocCount.
                jSONObject.put("docCount", instance2.getCountExcluding(resourceId, true));
                jSONObject.put("invalidDocCount", instance2.getCountExcluding(resourceId, false));
                Map<Integer, List<Integer>> invertedListMap = instance2.getInvertedListMap(resourceId);
                JSONObject jSONObject2 = new JSONObject();
                JSONObject jSONObject3 = new JSONObject();
                // For each field id in the inverted-list map, termCount gets the list's length and
                // weightTermCount the sum of its entries, so a field with the list [2, 3, 5] gets
                // 3 and 10. Field ids are resolved to names through the resource's IndexConfig.
                for (Integer num : invertedListMap.keySet()) {
                    String fieldName = indexConfig.getFieldConfig(num).getFieldName();
                    List<Integer> list = invertedListMap.get(num);
                    int i = 0;
                    for (Integer intValue : list) {
                        i += intValue.intValue();
                    }
                    jSONObject2.put(fieldName, list.size());
                    jSONObject3.put(fieldName, i);
                }
                jSONObject.put("termCount", jSONObject2);
                jSONObject.put("weightTermCount", jSONObject3);
                // Reuses the parameter variable for the reply payload, since the request Bundle is
                // no longer read after this point.
                bundle = new Bundle();
                bundle.putString("data", jSONObject.toString());
                DmpLog.info(TAG, "getInfo success:" + jSONObject);
                return buildSuccessBundle(bundle);
            } catch (DatabaseReadWriteException e) {
                DmpLog.error(TAG, "getInfo rw error:" + DmpLog.formatThrowable(e));
                return buildErrorBundle(3, null);
            } catch (JSONException e2) {
                DmpLog.error(TAG, "getInfo json error:" + DmpLog.formatThrowable(e2));
                return buildErrorBundle(4, null);
            }
        }
        DmpLog.error(TAG, "getInfo error:forbid");
        return buildErrorBundle(5, null);
    }

    // Upper 16 bits of the indexer version.
    public final int getClientVersion(int i) {
        // For 65537 this yields 1, and for 131073 it yields 2.
        return (i >> 16) & 65535;
    }

    public final String getResource(Bundle bundle) {
        return bundle.getString("resource");
    }

    // Lower 16 bits of the indexer version.
    public final int getStructureVersion(int i) {
        // For 65537 this yields 1, and for 65538 it yields 2.
        return i & 65535;
    }

    /**
     * Internal resources are always accessible. An external resource needs the exact stored
     * indexer version 65537, not just matching halves as in getIndexState, and an index config in
     * the database for its resource id.
     */
    public final boolean isIndexAccessible(String str) {
        if (ConfigManager.getInstance().isInternalResource(str)) {
            DmpLog.debug(TAG, "isIndexAccessible: true for internal resource");
            return true;
        }
        int indexerVersion = ConfigManager.getInstance().getIndexerVersion(str);
        if (65537 != indexerVersion) {
            DmpLog.error(TAG, "isIndexAccessible false, version:" + indexerVersion + ", supported index version:65537");
            return false;
        } else if (DatabaseManager.getInstance().hasIndexConfig(ConfigManager.getInstance().getResourceId(str))) {
            return true;
        } else {
            DmpLog.error(TAG, "isIndexAccessible false: db not accessible");
            return false;
        }
    }

    /**
     * External resources may call every method name except onChanged, and names that match no
     * handler are refused later by handleRequest.
     */
    public final boolean isExternalMethodSupported(String str) {
        return !"onChanged".equals(str);
    }

    /**
     * Internal resources are limited to these five methods, so add, update, delete, clear,
     * setConfig and getConfig are refused for them.
     */
    public final boolean isInternalMethodSupported(String str) {
        switch (str) {
            case "dailyTask":
            case "rearrange":
            case "getInfo":
            case "getIndexState":
            case "onChanged":
                return true;
            default:
                DmpLog.error(TAG, "unsupported internal method:" + str);
                return false;
        }
    }

    /**
     * Handles only the file resource. Integer ids from identification become decimal strings and
     * are dispatched as onChange work with the files media URI. An empty id array answers success
     * without dispatching, and the dispatch code is only logged, so the reply is success either
     * way.
     */
    public final Bundle onChanged(Bundle bundle) {
        String resource = getResource(bundle);
        if ("file".equals(resource)) {
            int[] intArray = getData(bundle).getIntArray("identification");
            DmpLog.info(TAG, "onChanged list:" + Arrays.toString(intArray));
            if (ArrayUtils.isEmptyIntArray(intArray)) {
                return buildSuccessBundle(null);
            }
            ArrayList<String> arrayList = new ArrayList<>();
            for (int valueOf : intArray) {
                arrayList.add(String.valueOf(valueOf));
            }
            Bundle bundle2 = new Bundle();
            bundle2.putString("uri", MediaUris.filesUriString);
            bundle2.putStringArrayList("values", arrayList);
            int dispatchWork = Dispatcher.getInstance().dispatchWork("onChange", resource, bundle2);
            DmpLog.info(TAG, "onChanged code:" + dispatchWork);
            return buildSuccessBundle(null);
        }
        DmpLog.error(TAG, "onChanged, unsupported resource:" + resource);
        return buildErrorBundle(1, null);
    }

    /**
     * Logs an ExternalIndexEvent for every request, including one that throws. On return the event
     * carries the reply's errorCode, or -1 when it is absent, and on a throw it carries -1 before
     * the Throwable is rethrown unchanged.
     */
    @Override
    public Bundle call(String str, Bundle bundle) {
        Bundle handleRequest;
        int i;
        try {
            handleRequest = handleRequest(str, bundle);
            i = handleRequest.getInt("errorCode", -1);
        } catch (Throwable th) {
            IndexEventManager.getInstance().addEvent(new ExternalIndexEvent(getCallingPackage(bundle), getResource(bundle), getMethod(bundle), -1));
            throw th;
        }
        IndexEventManager.getInstance().addEvent(new ExternalIndexEvent(getCallingPackage(bundle), getResource(bundle), getMethod(bundle), i));
        return handleRequest;
    }

    /**
     * Like dailyTask, queues rearrange work and answers success without waiting for or checking
     * the dispatch.
     */
    public final Bundle rearrange(Bundle bundle) {
        ConfigManager instance = ConfigManager.getInstance();
        String resource = getResource(bundle);
        DmpLog.info(TAG, "rearrange resource:" + resource + ", id2:" + instance.getResourceId(resource));
        Dispatcher.getInstance().dispatchWork("rearrange", resource, new Bundle());
        return buildSuccessBundle(null);
    }
}
