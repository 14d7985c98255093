/*
 * Splits each pending document of one resource into chunks and writes their index fields in
 * batches. doInitWork first runs the inherited init work for resources that are not external. Each
 * loop round then gets a batch size from getLimit and fetches pending documents after the last
 * processed id. It chunks them with the first chunk config, then appends the results to an
 * IndexBuilder and flushes them. The loop stops, setting mFinished, when the limit is zero,
 * nothing is pending or canExecMoreBatch refuses another batch.
 */
package com.oplus.oss.bussiness.general.work

import android.content.Context
import androidx.work.WorkerParameters
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.InstanceCache
import com.oplus.oss.common.utils.file.ContentType
import com.oplus.oss.common.utils.file.FileContentItem
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.indexengine.field.builder.ChunkFieldBuilder
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.sqlite.IndexBuilder
import com.oplus.oss.enginecore.storageengine.utils.splitter.RecursiveCharacterTextSplitter
import com.oplus.oss.server.config.ExternalConfigManager

/**
 * 一次性chunk工作线程
 * <p>
 * 负责处理第一批chunk数据，在此内部分批处理一个资源下的所有数据
 */

open class ExternalGeneralOneTimeWorker(context: Context, workerParams: WorkerParameters) : TextProcessAbstractWork(context, workerParams) {

    companion object {
        private const val TAG = "ExternalGeneralOneTimeWorker"
    }

    override fun doInitWork(): Boolean {
        DmpLog.info(TAG,"doInitWork work for [$mResource]")
        // A resource of the app's own config (not an SDK one) reads its source first, as every
        // internal resource's init work does; then its documents are chunked.
        if (!ExternalConfigManager.isExternalResourceId(mResourceId) && !super.doInitWork()) {
            return false
        }
        // No chunk config means there is nothing to chunk, which counts as success.
        val config = ConfigManager.getInstance().getChunkconfig(mResourceId) ?: return true
        val chunkConfigs = config.chunkOnConfigs
        var success = true
        var totalProcessedDocs = 0
        if (chunkConfigs == null || chunkConfigs.isEmpty()) {
            DmpLog.debug(TAG, "current resource [$mResource] not support chunk")
            return true
        }
        val fieldsBuilder = ChunkFieldBuilder(config)
        val builder = IndexBuilder(mResourceId)
        try {
            // Only the first chunk config is used, both for its source and for building chunks.
            val source = chunkConfigs[0].source
            var processedDocs: Int
            // -1 starts before any document; after each batch the id of the last fetched pair is
            // handed to the next query.
            var maxProcessedDocId = -1
            do {
                // 1) 计算限额：配置支持上限 + 批次上限
                val limit = getLimit(mResourceId)
                // Zero comes from a missing config or from the support limit already being
                // reached; see getLimit.
                if (limit == 0) {
                    DmpLog.debug(TAG, "the [$mResource] docCount for chunk is max")
                    mFinished = true
                    break
                }
                // 2) 拉取待处理列表
                val fields = ChunkInfoTableAdapter.getPendingDocFields(mResourceId, limit,source,maxProcessedDocId)
                if (fields.isEmpty()) {
                    DmpLog.debug(TAG, "No data need do innitWork for [$mResource]")
                    mFinished = true
                    break
                }
                maxProcessedDocId = fields.last().first
                // 3) 拆分文本为 ChunkInfo
                for (field in fields) {
                    // A document with null text still gets a NULL_TEXT item with an empty string,
                    // so it passes through chunk building like the others.
                    val contentItems = mutableListOf<FileContentItem>(
                        field.second?.let {
                            FileContentItem(ContentType.TEXT, it)
                        }?:FileContentItem(ContentType.NULL_TEXT,"")
                    )
                    val contentChunks = fieldsBuilder.buildChunksFromItems(contentItems, chunkConfigs[0])
                    val chunkInfoList = fieldsBuilder.buildChunkRecords(chunkConfigs[0], contentChunks)
                    for (chunk in chunkInfoList) {
                        val docFields = fieldsBuilder.build(chunk)
                        // Fields are keyed by the document id from the pair together with the
                        // chunk id.
                        builder.appendFieldsRange(field.first, chunk.chunkId, docFields)
                    }
                }

                // Flushing per batch writes it before the battery check, so batches finished
                // before a stop or a later exception are kept.
                builder.flush()
                processedDocs = fields.size
                totalProcessedDocs += processedDocs
                // 4) 电量变化监控：停止工作
                val moreBatch = mWork.canExecMoreBatch(mResource, mMethod)
                // Value 2 also cancels all scheduled work and records the cancellation in the work
                // status before the loop stops.
                if (2 == moreBatch) {
                    WorkManagerFactory.cancelAllWork()
                    BuriedManager.getInstance().addWorkStatus(id, "status:do end, battery more cancel work,  doInitWork for [$mResource]")
                }
                DmpLog.debug(TAG, "doInitWork work moreBatch $moreBatch")
                // 非 0 表示不能继续执行下一批
                if (0 != moreBatch) {
                    mFinished = true
                    break
                }
            } while (!mFinished && processedDocs > 0)
        } catch (e: Exception) {
            success = false
            DmpLog.error(TAG, "doInitWork for [$mResource] failed, exception:  $e")
        } finally {
            // Runs on every exit path, dropping the cached splitter instance once this run is
            // over.
            InstanceCache.removeInstance(RecursiveCharacterTextSplitter::class.java)
        }
        DmpLog.info(TAG, "doInitWork for [$mResource] done,total:$totalProcessedDocs")
        return success
    }

     /**
      * Batch size for the next round. With supportLimit -1 it is workLimit capped by
      * recordBatchSize. Otherwise it is also capped by the room left, supportLimit minus the
      * getDocCount result, and never goes below 0. Example: workLimit 200 and recordBatchSize 100
      * give 100. Then supportLimit 1000 with a count of 950 gives 50, and a count of 1200 gives 0,
      * ending the loop. A missing config gives 0.
      */
     fun getLimit(resID: Int): Int {
        val config = ConfigManager.getInstance().getChunkconfig(resID)
        val chunkCount = ChunkInfoTableAdapter.getDocCount(resID)
        var docLimit = 0
        if (config != null) {
            val supportLimit = config.getSupportContentLimit()
            val workLimit = Math.min(workLimit, VectorizeAbstractWork.recordBatchSize)
            docLimit = if (supportLimit == -1) workLimit else Math.max(Math.min(workLimit, supportLimit - chunkCount), 0)
        }
        return docLimit
    }
}
