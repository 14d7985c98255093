/*
 * Reads gallery images that the theme table lists as unthemed and keeps only those with OCR text,
 * a similar-group id, a valid topic and labels. scanBuckets splits them into calendar-day batches,
 * newest first, caps the total by the configured scanBatch, and passes each batch to
 * saveScanResults, which runs the scanner and writes a hit or non-hit ThemeRecord per image.
 * restoreThemes turns the same images into gallery keys and restores them with their doc ids. Both
 * read through queryImageMetaInfos and poll moreBatch so the caller can stop between chunks.
 */
package com.oplus.oss.bussiness.gallery.bucket

import android.content.Context
import android.database.Cursor
import com.oplus.oss.backup.IndexRestoreFactory
import com.oplus.oss.common.utils.DebugFlags
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.MarkdownUtils
import com.oplus.oss.common.utils.processor.RestoreGalleryGetter
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.storageengine.adapter.ThemeTableAdapter
import android.database.SQLException
import java.util.Calendar

object AiBucketApi {

    /**
     * Resolved once, when the object is first used; the same id selects the storage adapter and
     * the restore resource.
     */
    private val galleryResourceId = OSSConfig.getInstance().getResourceId("gallery")
    private val imageStorage = ThemeTableAdapter.getInstanceWithId(galleryResourceId)

    /**
     * Returns early, without logging a scan cost, when no unthemed images are found.
     */
    @JvmStatic
    fun scanBuckets(context: Context, moreBatch: () -> Boolean) {
        var countScanImages = 0

        val configStartTime = System.currentTimeMillis()
        val galleryThemeConfig = ConfigManager.getInstance().themeConfig.getGalleryThemeConfig()
        val bucketScanner = EnhancedBucketScanner(context, galleryThemeConfig)
        val imageMetaInfos = queryImageMetaInfos()
        DmpLog.debugLazy("AIBucketApi") { "ImageMetaInfo objects :${imageMetaInfos.size},ready cost:${(System.currentTimeMillis() - configStartTime)}ms" }
        if (imageMetaInfos.isEmpty()) {
            return
        }
        val scanStartTime = System.currentTimeMillis()
        // Batches are whole calendar days from newest to oldest, so the cap keeps the most recent
        // images.
        val batchList = groupByDay(imageMetaInfos, 24 * 60 * 60 * 1000L)
        DmpLog.debugLazy("AIBucketApi") { "Split into ${batchList.size} batches by time gap" }
        // With no theme config this falls back to 0; then the check below breaks at the first
        // batch with any ready image, so nothing is saved unless the debug import flag is on.
        val maxCount = galleryThemeConfig?.scanBatch ?: 0
        var sumSize = 0
        for ((index, batchImages) in batchList.withIndex()) {
            DmpLog.debugLazy("AIBucketApi") { "Processing batch $index with ${batchImages.size} images" }
            // Asked before every batch, including the first.
            if (!moreBatch()) {
                DmpLog.debugLazy("AIBucketApi") { "More batch is false, break" }
                break
            }
            val readyImages = batchImages.filter {
                !it.ocr.isNullOrEmpty() && it.similarGroupId != null && it.isTopicValid() && !it.labels.isNullOrEmpty()
            }
            // Trims the batch to the remaining budget: with scanBatch 100, 80 used and 30 ready
            // images, the first 20 are taken and the total reaches exactly 100. Once the budget is
            // spent the full list is taken and the check below ends the loop; the debug import
            // flag lifts the cap.
            val inputImages = if (maxCount > 0 && maxCount - sumSize > 0 && readyImages.size >= maxCount - sumSize && !DebugFlags.isGalleryAiImport()) {
                readyImages.subList(0, maxCount - sumSize)
            } else {
                readyImages
            }
            DmpLog.debugLazy("AIBucketApi") { "batchImages=${batchImages.size},readyImages=${readyImages.size},inputImages=${inputImages.size}" }
            sumSize += inputImages.size
            // An empty ready list leaves the total unchanged, so the loop continues; a batch that
            // pushes the total past the cap is not saved.
            if (sumSize > maxCount && !DebugFlags.isGalleryAiImport()) {
                DmpLog.debugLazy("AIBucketApi") { "exceed total count ${maxCount}, break" }
                break
            }
            countScanImages += saveScanResults(context, bucketScanner, inputImages)
        }

        DmpLog.info("AIBucketApi", "Ai bucket scan cost:" + (System.currentTimeMillis() - scanStartTime) + ", hit count = " + countScanImages + ", ")
    }

    @JvmStatic
    fun restoreThemes(moreBatch: () -> Boolean) {
        DmpLog.debugLazy("AIBucketApi") { "aIbucket start restore theme" }
        val restoreGallery = IndexRestoreFactory.getInstance().create(ConfigManager.getInstance().getResource(galleryResourceId))

        if (restoreGallery == null) {
            DmpLog.debugLazy("AIBucketApi") { "aIbucket start restore theme cannot get restore info" }
            return
        }
        val imageMetaInfos = queryImageMetaInfos()
        val inputImages = ArrayList<ImageMetaInfo>()
        for (item in imageMetaInfos) {
            if (item.ocr.isNullOrEmpty() || item.similarGroupId == null || !item.isTopicValid() || item.labels.isNullOrEmpty()) {
                continue
            }
            inputImages.add(item)
        }
        if (inputImages.isNotEmpty()) {
            val galleyKeyList = mutableListOf<String>()
            val docIdList = mutableListOf<Long>()

            for ((index, item) in inputImages.withIndex()) {
                // Checked every 200 images starting at the first; stopping returns before
                // restoreTheme, so nothing gathered so far is restored.
                if (index % 200 == 0) {
                    if (!moreBatch()) {
                        return
                    }
                }
                // Keys and doc ids are appended together, so index i of both lists refers to the
                // same image.
                val galleryKey = RestoreGalleryGetter.generateGalleryKey(item.size, item.timeStamp / 1000, item.data)

                val docId = item.docId
                galleyKeyList.add(galleryKey)
                docIdList.add(docId)
            }
            restoreGallery.restoreTheme(galleyKeyList, docIdList)
        }
    }

    /**
     * Maps the current row by column name. Only docID is required; without it the row is reported
     * and skipped. Missing optional columns become "" for location and caption, the doc id as text
     * for the path, -1 for media id and size, and 0 for the time.
     */
    private fun readImageMetaInfo(cursor: Cursor): ImageMetaInfo? {
        val docIdIndex = cursor.getColumnIndex("docID")
        val locationIndex = cursor.getColumnIndex("locationCom")
        val tagsIndex = cursor.getColumnIndex("tagsCom")
        val dateModifiedIndex = cursor.getColumnIndex("date_modifiedCom")
        val absolutePathIndex = cursor.getColumnIndex("absolutePathCom")
        val captionContentIndex = cursor.getColumnIndex("caption_contentCom")
        val mediaIdIndex = cursor.getColumnIndex("media_idCom")
        val ocrIndex = cursor.getColumnIndex("ocrCom")
        val topicNameIndex = cursor.getColumnIndex("topic_nameCom")
        val clusterIdIndex = cursor.getColumnIndex("similar_group_idCom")
        val sizeIndex = cursor.getColumnIndex("sizeCom")

        if (docIdIndex == -1) {
            DmpLog.report("AIBucketApi", "docID column not found, skipping record")
            return null
        }
        val docId = cursor.getLong(docIdIndex)
        val location = readStringOr(cursor, locationIndex)
        val tags = readStringOr(cursor, tagsIndex)
        val labels = mutableListOf<String>()
        if (tags.isNotEmpty()) {
            // Empty pieces are dropped, so "a||b|" yields labels a and b.
            val tempLabels = tags.split(Regex("\\|")).filter {
                it.isNotEmpty()
            }
            labels.addAll(tempLabels)
        }
        val dataModified = if (dateModifiedIndex != -1) {
            cursor.getLong(dateModifiedIndex)
        } else {
            0L
        }
        val data = readStringOr(cursor, absolutePathIndex, docId.toString())
        val captionContent = readStringOr(cursor, captionContentIndex)
        val mediaId = if (mediaIdIndex != -1) {
            cursor.getLong(mediaIdIndex)
        } else {
            -1L
        }
        val ocr = cursor.getString(ocrIndex) ?: ""
        val topicName = cursor.getString(topicNameIndex)
        // A NULL cluster id stays null rather than 0, which is what the readiness filters test.
        val similarGroup = if (cursor.isNull(clusterIdIndex)) {
            null
        } else {
            cursor.getInt(clusterIdIndex)
        }
        val size = if (sizeIndex != -1) {
            cursor.getInt(sizeIndex)
        } else {
            -1
        }
        // Multiplied by 1000, e.g. 1000 becomes 1,000,000, to match the millisecond values
        // groupByDay gives Calendar.
        val dateModifiedTs = dataModified * 1000
        return ImageMetaInfo(
            docId,
            mediaId,
            location,
            captionContent,
            labels,
            dateModifiedTs,
            data,
            ocr,
            topicName,
            similarGroup,
            size = size
        )
    }

    /**
     * The default applies only when the column is absent; a present column holding NULL gives "".
     */
    private fun readStringOr(cursor: Cursor, index: Int, default: String = ""): String {
        return if (index == -1) default else cursor.getString(index) ?: ""
    }

    /**
     * Sorts newest first and starts a new group whenever an image's year, month or day of month,
     * in the default time zone, differs from the previous one. Because of the sort, each day forms
     * one group: two images on one day and one on the day before give groups of 2 and 1, in that
     * order.
     */
    fun groupByDay(images: List<ImageMetaInfo>, maxTimeGap: Long): List<List<ImageMetaInfo>> {
        if (images.isEmpty()) return emptyList()
        val sortedList = images.sortedByDescending { it.timeStamp }

        val result = mutableListOf<List<ImageMetaInfo>>()
        val currentBatch = mutableListOf<ImageMetaInfo>()

        val calendar = Calendar.getInstance()

        for (image in sortedList) {
            if (currentBatch.isEmpty()) {
                currentBatch.add(image)
            } else {
                val lastTime = currentBatch.last().timeStamp
                val currentTime = image.timeStamp

                // 按天分组（忽略时间部分）
                calendar.timeInMillis = lastTime
                val lastYear = calendar.get(Calendar.YEAR)
                val lastMonth = calendar.get(Calendar.MONTH)
                val lastDay = calendar.get(Calendar.DAY_OF_MONTH)

                calendar.timeInMillis = currentTime
                val currentYear = calendar.get(Calendar.YEAR)
                val currentMonth = calendar.get(Calendar.MONTH)
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

                // 如果不是同一天，开始新的分组
                if (currentYear != lastYear || currentMonth != lastMonth || currentDay != lastDay) {
                    // Copied because currentBatch is cleared and reused for the next day.
                    result.add(currentBatch.toList())
                    currentBatch.clear()
                }

                currentBatch.add(image)
            }
        }

        // 添加最后一个分组
        if (currentBatch.isNotEmpty()) {
            result.add(currentBatch)
        }

        return result
    }

    /**
     * Writes a record for every input image: hits get type id 1, the rest 0, all valid with score
     * 0, one creation time in seconds, the OCR text's MD5 (or "" when null) and the strategy's
     * priority as model version. Returns the hit count.
     */
    private fun saveScanResults(
        context: Context,
        strategy: TwoPassRecallStrategy,
        inputImages: List<ImageMetaInfo>
    ): Int {
        val scanResult = strategy.recall(inputImages)

        val unhit = inputImages.filter { it !in scanResult }

        // 日志统计
        DmpLog.debug("AIBucketApi", "Scanned hit images: ${scanResult.size}")

        // 获取模型版本
        val modelVersion = strategy.getPriority()
        DmpLog.debug("AIBucketApi", "Using model version: $modelVersion")

        // 准备更新记录
        val currentTimestamp = System.currentTimeMillis() / 1000
        
        // 保存命中图片
        val updatesHit = scanResult.map { image ->
            val md5 = image.ocr?.let { with(MarkdownUtils) { it.md5Hex() } } ?: ""
            ThemeTableAdapter.ThemeRecord(
                docId = image.docId.toInt(),
                valid = 1,
                typeIds = listOf(1),
                score = 0,
                createTime = currentTimestamp,
                hash = md5,
                modelVersion = modelVersion
            )
        }
        imageStorage.saveRecords(updatesHit)
        
        // 保存未命中图片
        val updatesUnhit = unhit.map { image ->
            val md5 = image.ocr?.let { with(MarkdownUtils) { it.md5Hex() } } ?: ""
            ThemeTableAdapter.ThemeRecord(
                docId = image.docId.toInt(),
                valid = 1,
                typeIds = listOf(0),
                score = 0,
                createTime = currentTimestamp,
                hash = md5,
                modelVersion = modelVersion
            )
        }
        imageStorage.saveRecords(updatesUnhit)

        return scanResult.size
    }

    /**
     * A null cursor is reported and yields an empty list; an SQLException or IllegalStateException
     * is logged and rows read before it are still returned. The cursor is closed in finally either
     * way.
     */
    private fun queryImageMetaInfos(): List<ImageMetaInfo> {
        val docIdToMetaInfo = mutableListOf<ImageMetaInfo>()
        val cursor: Cursor? = imageStorage.queryUnthemedMetaInfo()

        try {
            cursor?.let {
                while (it.moveToNext()) {
                    readImageMetaInfo(it)?.also { meta ->
                        docIdToMetaInfo.add(meta)
                    }
                }
            } ?: DmpLog.report("AIBucketApi", "queryImageMetaInfoFromDatabase returned null cursor")
        } catch (e: SQLException) {
            DmpLog.errorWithThrowable("AIBucketApi", "SQL error in queryImageMetaInfoFromDatabase: ${e.message}", e)
        } catch (e: IllegalStateException) {
            DmpLog.errorWithThrowable("AIBucketApi", "Illegal state in queryImageMetaInfoFromDatabase: ${e.message}", e)
        } finally {
            cursor?.close()
        }

        return docIdToMetaInfo
    }

}
