/*
 * Decides, from per-resource keyword-index status and vector counts, whether the user must be
 * offered index creation and whether an index or indexing task already exists. checkIndexState and
 * checkAiAskIndexState follow the same order. First they build the resource list, then they test
 * keyword indexes, and only when those exist do they test vector indexes, asking WorkStatusMonitor
 * about running tasks at each stage. Both read indexCreateComplete and the one-shot toast flags
 * kept in DmpSettings. checkVectorVersionUpgrade compares stored vector versions and may clear
 * indexCreateComplete, and later checks then see the cleared value.
 */
package com.oplus.oss

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.oplus.oss.bussiness.framework.IndexStatusManager
import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.common.ai.AIEnvHelper
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.eventtrack.BuriedModel
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.common.utils.SearchQueryPrefs
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.storageengine.adapter.VectorTableAdapter
import com.oplus.oss.initialization.AppInitializer
import com.oplus.oss.util.DebugLogger

object IndexCheckManager {
    private const val TAG = "IndexCheckManager"

    data class IndexState(
        val showActivity: Boolean,
        val isUpgrade: Boolean,
        val hasIndexOrTask: Boolean
    )

    data class AiAskIndexState(
        val hasIndex: Boolean,
        val isUpgrade: Boolean,
        val hasRunningTask: Boolean
    )

    /**
     * Loaded from DmpSettings when the object is first used. checkVectorVersionUpgrade clears both
     * this field and the stored setting, so the two stay in step only while writers update both.
     */
    var indexCreateComplete = DmpSettings.getBoolean("DmpIndexCreateComplete", false)

    /**
     * Waits for the app to be ready and reports nothing found if that fails. showActivity is true
     * when no keyword index exists and no task runs, when no vector index exists and no task runs,
     * or when vector storage is empty after a vector version change. Example: keyword index
     * present, vector count zero, stored version "v2" against shown "v1" returns (true, true,
     * false), and with needToast set "v2" is recorded as shown.
     */
    @JvmStatic
    fun checkIndexState(needToast: Boolean): IndexState {
        if (!AppInitializer.getInstance().waitForAppReady()) {
            return IndexState(false, false, false)
        }

        var hasIndexOrRunningTask = false
        val resourceList = getAiSearchResourceList()
        if (!hasKeywordIndex(resourceList)) {
            if (WorkStatusMonitor.hasRunningTask()) {
                DmpLog.info(TAG, "no keyword index has running task")
                hasIndexOrRunningTask = true
                // The in-progress toast is skipped once indexing is recorded complete. Its flag is
                // written false before posting, so later calls stay silent.
                if (!indexCreateComplete && needToast && isInProgressToastEnabled()) {
                    DmpSettings.setBoolean("DmpIndexToastInProgress", false)
                    showToastOnMain(R.string.create_index_toast_in_progress)
                    BuriedManager.getInstance()
                        .submit(BuriedModel.createIndexFailEvent(900004, null))
                }
            } else {
                DmpLog.info(TAG, "no keyword index no running task")
                return IndexState(true, false, false)
            }
        } else if (!hasVectorIndex(resourceList)) {
            val isUpgrade = checkVectorVersionUpgrade(needToast, true)
            DmpLog.info(TAG, "no vector index isUpgrade = $isUpgrade")
            if (isUpgrade) {
                return IndexState(true, true, false)
            } else {
                if (WorkStatusMonitor.hasRunningTask()) {
                    DmpLog.info(TAG, "no vector index has running task")
                    hasIndexOrRunningTask = true
                    if (!indexCreateComplete && needToast && isInProgressToastEnabled()) {
                        DmpSettings.setBoolean("DmpIndexToastInProgress", false)
                        showToastOnMain(R.string.create_index_toast_in_progress)
                        BuriedManager.getInstance()
                            .submit(BuriedModel.createIndexFailEvent(900004, null))
                    }
                } else {
                    DmpLog.info(TAG, "no vector index no running task")
                    return IndexState(true, false, false)
                }
            }
        } else {
            // Both indexes exist, so the creation screen is not needed. A running task here only
            // selects the incomplete toast and does not change the result.
            hasIndexOrRunningTask = true
            if (WorkStatusMonitor.hasRunningTask()) {
                if (!indexCreateComplete && needToast && isIncompleteToastEnabled()) {
                    DmpSettings.setBoolean("DmpIndexToastIncomplete", false)
                    showToastOnMain(R.string.create_index_toast_incomplete)
                    BuriedManager.getInstance()
                        .submit(BuriedModel.createIndexFailEvent(900003, null))
                    DmpLog.info(TAG, "has vector index has running task")
                }
            }
        }
        return IndexState(false, false, hasIndexOrRunningTask)
    }

    /**
     * Uses the same stages as checkIndexState but shows no toast and never clears the toast flags;
     * it only submits tracking events, so with notify set, each call while a task runs can submit
     * again. hasIndex falls back to indexCreateComplete unless both indexes were found. Because it
     * passes false as resetIndexFlag, an upgrade found here leaves indexCreateComplete untouched.
     */
    @JvmStatic
    fun checkAiAskIndexState(notify: Boolean): AiAskIndexState {
        if (!AppInitializer.getInstance().waitForAppReady()) {
            return AiAskIndexState(indexCreateComplete, false, false)
        }

        var hasRunningTask = false
        val resourceList = getAiSearchResourceList()

        // Record the query time for every internal resource
        resourceList.forEach { resource ->
            try {
                // A failure for one resource is logged and the loop continues, so it does not stop
                // the other timestamps or the index check.
                if (ConfigManager.getInstance().isInternalResource(resource)) {
                    SearchQueryPrefs.setLastSearchQueryTime(resource, System.currentTimeMillis())
                }
            } catch (e: Exception) {
                DmpLog.reportWithThrowable(TAG, "$resource update query time failed", e)
            }
        }

        if (!hasKeywordIndex(resourceList)) {
            if (WorkStatusMonitor.hasRunningTask()) {
                DmpLog.info(TAG, "no keyword index has running task")
                hasRunningTask = true
                if (!indexCreateComplete && notify && isInProgressToastEnabled()) {
                    BuriedManager.getInstance()
                        .submit(BuriedModel.createIndexFailEvent(900004, null))
                }
            } else {
                DmpLog.info(TAG, "no keyword index no running task")
                return AiAskIndexState(indexCreateComplete, false, false)
            }
        } else if (!hasVectorIndex(resourceList)) {
            val isUpgrade = checkVectorVersionUpgrade(notify, false)
            DebugLogger.log(TAG, "no vector index isUpgrade = $isUpgrade")
            if (isUpgrade) {
                return AiAskIndexState(false, true, false)
            } else {
                if (WorkStatusMonitor.hasRunningTask()) {
                    DmpLog.info(TAG, "no vector index has running task")
                    hasRunningTask = true
                    if (!indexCreateComplete && notify && isInProgressToastEnabled()) {
                        BuriedManager.getInstance()
                            .submit(BuriedModel.createIndexFailEvent(900004, null))
                    }
                } else {
                    DmpLog.info(TAG, "no vector index no running task")
                    return AiAskIndexState(indexCreateComplete, false, false)
                }
            }
        } else {
            // With both indexes present hasIndex is true. hasRunningTask is reported true only
            // when a task runs and the incomplete event is actually submitted.
            if (WorkStatusMonitor.hasRunningTask()) {
                if (!indexCreateComplete && notify && isIncompleteToastEnabled()) {
                    BuriedManager.getInstance()
                        .submit(BuriedModel.createIndexFailEvent(900003, null))
                    DmpLog.info(TAG, "has vector index has running task")
                    return AiAskIndexState(true, false, true)
                }
            }
            return AiAskIndexState(true, false, false)
        }
        return AiAskIndexState(indexCreateComplete, false, hasRunningTask)
    }

    /**
     * Returns true at the first internal resource whose init status is 0 and skips resources that
     * are not internal. A Throwable from IndexStatusManager becomes -1 and counts as no index. An
     * empty list yields false.
     */
    @JvmStatic
    fun hasKeywordIndex(resourceList: List<String>): Boolean {
        resourceList.forEach { resource ->
            if (ConfigManager.getInstance().isInternalResource(resource)) {
                val status = try {
                    IndexStatusManager.getInstance().getInitStatus(resource)
                } catch (e: Throwable) {
                    DmpLog.info(TAG, "IndexStatusManager getStatus error")
                    -1
                }
                if (status == 0) {
                    DmpLog.info(TAG, "checkIndexStatus has keyword index $resource")
                    return true
                }
            }
        }
        DebugLogger.log(TAG, "checkIndexStatus no keyword index")
        return false
    }

    /**
     * Checks each resource's vector table with both flag values of countVectors and returns at the
     * first positive count. Unlike hasKeywordIndex, it does not restrict the check to internal
     * resources.
     */
    @JvmStatic
    fun hasVectorIndex(resourceList: List<String>): Boolean {
        // If detectData is null or not available, vector storage is never counted and the
        // index is reported as present.
        val detectData = AIEnvHelper.getDetectDataOrNull(200L, "ai_text_embedding")
        if (detectData?.available == true) {
            resourceList.forEach { resource ->
                val configManager = ConfigManager.getInstance()
                val resourceId = configManager.getResourceId(resource)
                if (VectorTableAdapter.countVectors(resourceId, false) > 0) {
                    DmpLog.info(TAG, "checkIndexStatus has vector index $resource")
                    return true
                }
                if (VectorTableAdapter.countVectors(resourceId, true) > 0) {
                    DmpLog.info(TAG, "checkIndexStatus has vector index $resource")
                    return true
                }
            }
            DebugLogger.log(TAG, "checkIndexStatus no vector index")
            return false
        }
        return true
    }

    /**
     * Takes the AI search resource keys from the RUS config and drops one fixed demo resource. It
     * also drops any resource for which ConfigManager returns id -1. It then moves "settings" to
     * the front so the index checks test it first. Example: keys [a, settings, b] become
     * [settings, a, b].
     */
    @JvmStatic
    fun getAiSearchResourceList(): List<String> {
        val aiSearchResourceSet = RUSManager.getInstance().getRUSConfig().getAISearchConfig().getAiSearchResource().keys
        DebugLogger.log(TAG, "rus aisearch resourceset: $aiSearchResourceSet")
        return aiSearchResourceSet
            .filter { it != "com.neutron.dmp.demo#photos" && ConfigManager.getInstance().getResourceId(it) != -1 }
            .toMutableList()
            .apply {
                if (contains("settings")) {
                    remove("settings")
                    add(0, "settings")
                }
            }
    }

    /**
     * Reports an upgrade when a non-empty DmpVectorVersion differs from the last shown version.
     * showUpgradeActivity records the current version as shown, so the next call with that version
     * returns false; without it the upgrade keeps being reported. resetIndexFlag clears
     * indexCreateComplete in memory and in settings, which lets the in-progress toasts fire again.
     */
    @JvmStatic
    fun checkVectorVersionUpgrade(showUpgradeActivity: Boolean, resetIndexFlag: Boolean): Boolean {
        val currentVectorVer = DmpSettings.getString("DmpVectorVersion", "")
        if (currentVectorVer.isNullOrEmpty()) {
            return false
        }
        val lastShowVectorVer = DmpSettings.getString("DmpVectorShowVersion", "")
        if (lastShowVectorVer == currentVectorVer) {
            return false
        }
        if (resetIndexFlag) {
            indexCreateComplete = false
            DmpSettings.setBoolean("DmpIndexCreateComplete", false)
        }
        if (showUpgradeActivity) {
            DmpSettings.setString("DmpVectorShowVersion", currentVectorVer)
        }
        return true
    }

    /**
     * Posts to the main looper so callers on worker threads can show a toast. The context is
     * fetched on the calling thread before posting.
     */
    @JvmStatic
    fun showToastOnMain(messageResId: Int) {
        val context = ContextUtils.getContext()
        Handler(Looper.getMainLooper()).post {
            makeToast(context, messageResId)
        }
    }

    private fun makeToast(context: Context, messageResId: Int) {
        Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show()
    }

    /**
     * Defaults to true, so the toast is allowed until checkIndexState first shows it and writes
     * false.
     */
    fun isInProgressToastEnabled(): Boolean {
        return DmpSettings.getBoolean("DmpIndexToastInProgress", true)
    }

    /**
     * Follows the same one-shot scheme for the toast shown when both indexes exist but a task is
     * still running.
     */
    fun isIncompleteToastEnabled(): Boolean {
        return DmpSettings.getBoolean("DmpIndexToastIncomplete", true)
    }
}
