/*
 * Turns a source record into per-chunk records and then into indexable fields. buildChunks splits
 * the first chunk-on field's source into TextChunks and wraps each in its own ChunkDock, which
 * gets an id from SequenceCounters. It then copies the first chunk of every other chunk-on field
 * into each dock. build runs on one such dock: it emits a ChunkStoreField per chunk-on field and,
 * when the chunk has a real id, tokenizes each chunk-level searchable field into ChunkSearchField
 * postings. Chunk ids and asset ids come from counters keyed by resourceId, so every chunking call
 * consumes sequence numbers.
 */
package com.oplus.oss.enginecore.indexengine.field.builder

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.file.ContentType
import com.oplus.oss.common.utils.file.FileContentItem
import com.oplus.oss.common.utils.file.FileReader
import com.oplus.oss.config.ChunkConfig
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.config.index.DocSizeConfig
import com.oplus.oss.config.index.IFieldConfig
import com.oplus.oss.enginecore.base.ChunkDock
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.base.FieldProvider
import com.oplus.oss.enginecore.indexengine.field.ChunkSearchField
import com.oplus.oss.enginecore.indexengine.field.ChunkStoreField
import com.oplus.oss.enginecore.searchengine.utils.BitArrayUtils
import com.oplus.oss.enginecore.storageengine.CounterCache
import com.oplus.oss.enginecore.storageengine.SequenceCounters
import com.oplus.oss.enginecore.storageengine.utils.splitter.TextChunk
import com.search.queryparser.textparser.IIndexTokenizer
import com.search.queryparser.textparser.TextParserFactory
import java.lang.reflect.InvocationTargetException

class ChunkFieldBuilder(config: ChunkConfig) : FieldBuilder {

    val chunkConfig = config

    /**
     * Expects a dock from buildChunks or buildChunkRecords; any other record type is logged and
     * yields an empty list.
     */
    override fun build(record: DataRecord): List<FieldProvider> {
        val list = arrayListOf<FieldProvider>()
        if (record !is ChunkDock) {
            DmpLog.error(TAG, "unsupported type for chunk build")
            return list
        }

        // for chunk store fields
        val chunkOn = chunkConfig.chunkOnConfigs
        val searchOn = chunkConfig.searchOnConfigs

        chunkOn?.forEach { c ->
            val field = c.field.toShort()
            // A chunk-on field with no TextChunk in this dock is skipped without logging.
            val textChunk = record.getFieldValue(field) as? TextChunk
            if (textChunk == null) {
                return@forEach
            }

            // For "blob" fields, text chunks store only their offsets, and other content types
            // store the text's bytes; any other type stores the text string. For example, a text
            // chunk spanning 0..120 is stored as shortsToBytes(0, 120). toShort keeps only the low
            // 16 bits of each offset.
            val value: Any? = if (c.type == "blob") {
                if (textChunk.type == ContentType.TEXT) { // 文档
                    // A text chunk that fails isNonEmpty produces no store field at all, so no
                    // offset pair is written for it.
                    if (!textChunk.isNonEmpty()) {
                        DmpLog.error(TAG, "this textChunk's startIndex[${textChunk.startIndex}] " +
                                "or endIndex[${textChunk.endIndex}] is invalid")
                        return@forEach
                    }
                    val startBytes = BitArrayUtils.shortsToBytes(
                        textChunk.startIndex.toShort(), textChunk.endIndex.toShort()
                    )
                    startBytes
                } else {
                    textChunk.text.toByteArray()
                }
            } else {
                textChunk.text
            }

            val storeField = ChunkStoreField(field, value, textChunk.extras)
            list.add(storeField)
        }

        // current chunk has no store field or not parsed success, next parsing stage won't go on
        if (list.isEmpty() || record.chunkId == -1) {
            // A chunkId of -1 is what buildRecords gives unparsed images, so those chunks keep
            // their store fields but get no postings.
            DmpLog.debug(TAG, "current chunk:${record.chunkId} store field is empty or not parsed,no need write invList")
            return list
        }

        // for chunk search fields
        searchOn?.forEach { s ->
            if (s.isDocLevel() || !s.needIndex()) return@forEach

            // Document-level and non-indexed search configs were already skipped above; a config
            // whose source names no chunk-on config is skipped here too.
            val sourceConfig = chunkConfig.getChunkOnFieldConfig(s.source) ?: return@forEach
            // A parser is created for each search config on every build call, from that config's
            // tokenizer list.
            val parser = TextParserFactory.getIndexTextParser(s.getTokenizers(), null)
            val sourceContent = record.getFieldValue(sourceConfig.field.toShort())
            if (sourceContent == null) {
                DmpLog.report(TAG, "sourceContent is empty")
                return@forEach
            }

            // The source value is cast without a check, so the source field must hold a TextChunk.
            val text = (sourceContent as TextChunk).text
            val sField = tokenize(parser, s.field.toShort(), text)
            list.addAll(sField)
        }

        return list
    }

    /**
     * Returns null when the resource has no chunk-on configs. Otherwise it returns one dock per
     * chunk of configs[0], or an empty list if that field produced no chunks. configs[0] alone
     * decides how many docks exist; the remaining configs only add fields to them.
     */
    fun buildChunks(record: DataRecord): List<ChunkDock>? {
        val configs = chunkConfig.chunkOnConfigs
        if (configs.isNullOrEmpty()) {
            DmpLog.debug(TAG, "current resource [${chunkConfig.resource}] not support chunk")
            return null
        }

        val chunkRecords = buildRecords(record, configs[0])

        if (chunkRecords.isNotEmpty()) {
            // Each remaining config is chunked again from the source record for every dock, so
            // that work repeats once per chunk.
            chunkRecords.forEach { buildRecord ->
                fillRemainingFields(buildRecord, record, configs)
            }
        }
        return chunkRecords
    }

    /**
     * Ids are assigned in chunk order. A parsed chunk takes the next primary sequence and becomes
     * the predecessor. An unparsed image gets id -1 and records the last assigned id as
     * preChunkID, or -1 if none was assigned yet. Example with the sequence returning 7 then 8:
     * text, unparsed image, text gives ids 7, -1 (preChunkID 7), 8.
     */
    private fun buildRecords(record: DataRecord, chunkOn: ChunkOnFieldConfig): List<ChunkDock> {
        // text, blob
        val chunks = buildTextChunks(record, chunkOn)

        val chunkRecords = arrayListOf<ChunkDock>()
        var preChunkID: Int = -1

        chunks?.forEach { chunk ->
            val isParsed = chunk.extras?.getBoolean("parsed", false) ?: true
            val isBackUpRestoreData = chunk.extras?.getBoolean("isBackupRestoreData", false) ?: false
            var chunkID: Int
            //未下载的图片chunkID设为-1，并记录前置chunkID
            if(chunk.type == ContentType.IMAGE && !isParsed){
                chunkID = -1
                chunk.extras?.putInt("preChunkID", preChunkID)
            } else {
                //备份恢复场景下，已下载的图片chunk也记录前置chunkID
                if(chunk.type == ContentType.IMAGE && isBackUpRestoreData)
                    // A restored, already-downloaded image records its predecessor before it takes
                    // its own new id.
                    chunk.extras?.putInt("preChunkID", preChunkID)
                //获取新的chunkId
                chunkID = SequenceCounters.nextPrimarySequence(chunkConfig.resourceId)
                preChunkID = chunkID
            }
            val cd = ChunkDock(chunkID)
            // At this stage each dock holds only the configs[0] chunk.
            cd.putField(chunkOn.field.toShort(), chunk)
            chunkRecords.add(cd)
        }

        return chunkRecords
    }

    /**
     * Unlike buildRecords, every chunk gets a fresh sequence id whatever its type or parsed state,
     * and no preChunkID is written.
     */
    fun buildChunkRecords(chunkOn: ChunkOnFieldConfig, chunks: List<TextChunk>) : List<ChunkDock> {
        val chunkRecords = arrayListOf<ChunkDock>()

        chunks.forEach {  chunk ->
            val chunkID = SequenceCounters.nextPrimarySequence(chunkConfig.resourceId)
            val cd = ChunkDock(chunkID)
            cd.putField(chunkOn.field.toShort(), chunk)
            chunkRecords.add(cd)
        }

        return chunkRecords
    }

    /**
     * Reads the config's source field from the record and normalises it through resolveFieldValue.
     * A string or null value goes through the config's set processor; an item list goes through
     * buildChunksFromItems. Returns null when the setter is invalid, when null content falls
     * outside the two listed resource/source pairs, when the processor returns a non-list, or when
     * either reflection exception is thrown.
     */
    private fun buildTextChunks(data: DataRecord, chunkOn: ChunkOnFieldConfig) : List<TextChunk>? {
        if (!chunkOn.isSetterValid()) {
            return null
        }
        val indexConfig = ConfigManager.getInstance().getIndexConfig(chunkConfig.resourceId)
        val fieldId = indexConfig.getStoreFieldId(chunkOn.source)
        val content = data.getFieldValue(fieldId.toShort())
        // A missing checksum falls back to 0L and a missing identification to an empty string; a
        // present checksum must already be a Long for the cast below.
        val checksum = data.getFieldValue(
            indexConfig.getStoreFieldId("checksum").toShort()
        ) ?: 0L
        val identification = data.getFieldValue(
            indexConfig.getStoreFieldId("identification").toShort()
        ) ?: ""

        val config: IFieldConfig = indexConfig.getFieldConfig(fieldId)
        val fieldValue = resolveFieldValue(content, config,
            identification.toString(), checksum as Long
        )

        return try {
            // fieldValue is null for missing content, a non-string text value, a file field whose
            // size cap is -1, or any other field type.
            val result = if (fieldValue == null || fieldValue is String) {
                // Only these two resource/source pairs hand null content to the set processor;
                // every other empty source returns null straight away.
                if (fieldValue == null) {
                    // 内容为空时，仅AIMemory捐赠的dataText字段需要切片
                    if (chunkConfig.resource == "com.oplus.aimemory#donate_AIMemory" &&
                        chunkOn.source == "dataText") {
                        chunkOn.getSetProcessor().setValue(fieldValue as String?, data)
                    } else if (chunkConfig.resource == "com.oplus.aimemory#billsDonate_Bills" &&
                        chunkOn.source == "detail") { // 仅账单捐赠的detail字段需要chunk
                        chunkOn.getSetProcessor().setValue(fieldValue as String?, data)
                    } else {
                        return null
                    }
                } else {
                    chunkOn.getSetProcessor().setValue(fieldValue as String?, data)
                }
            } else {
                // Any non-string value is taken to be the item list from FileReader.
                buildChunksFromItems(fieldValue as List<FileContentItem>, chunkOn)
            }

            // Whatever the processor returns other than a List counts as no chunks.
            if (result is List<*>) {

                result as List<TextChunk>
            } else {
                null
            }
        } catch (e: IllegalAccessException) {
            DmpLog.error(TAG, "buildTextChunks error:${e.message}")
            null
        } catch (e: InvocationTargetException) {
            DmpLog.error(TAG, "buildTextChunks error:${e.message}")
            null
        }
    }

    /**
     * Text longer than the configured maximum is cut to that many characters; with a limit of
     * 1000, characters 0..999 are kept. A file value is a path read by FileReader under a
     * per-document size cap, and a cap of -1 means nothing is read.
     */
    private fun resolveFieldValue(
        value: Any?, config: IFieldConfig, identification: String, checksum: Long
    ): Any? {
        if (value == null) return null
        return when (config.getFieldType()) {
            // 文本类型字段
            0 -> {
                val sValue = value as? String
                val aiSearchMaxTextSize = OSSConfig.getInstance().getAiSearchMaxTextSize()
                //max size control
                if (sValue != null && sValue.length > aiSearchMaxTextSize) {
                    sValue.substring(0, aiSearchMaxTextSize)
                } else {
                    sValue
                }
            }
            // 文件类型字段，按文件路径读取内容列表
            12 -> {
                val filePath = value as String
                val maxFileSize = DocSizeConfig.getMaxContentSize(chunkConfig.resourceId, filePath)
                if (maxFileSize != -1) FileReader.readFile(
                    chunkConfig.resourceId, filePath, maxFileSize, identification, checksum
                )
                else null
            }
            else -> null
        }
    }

    /**
     * Flattens file items into chunks in item order. Text chunk offsets are shifted by a running
     * base so that they index the concatenated text. If one item's last chunk ends at 50, the next
     * item's chunk 0..30 becomes 50..80. Non-text items keep the processor's offsets and never
     * move the base.
     */
    @Throws(IllegalAccessException::class)
    fun buildChunksFromItems(
        items: List<FileContentItem>, chunkOn: ChunkOnFieldConfig
    ): List<TextChunk> {
        val result = arrayListOf<TextChunk>()
        var startIndex = 0
        items.forEach { item ->
            if (item.type == ContentType.TEXT && item.text.isNullOrEmpty()) {
                return@forEach // 跳过空文本
            }
            // Items without extras count as parsed and are always chunked.
            var parsed = true
            val extra = item.extra
            var chunkCount: List<TextChunk>
            if(extra != null){
                parsed = extra.getBoolean("parsed", false)
                // The item's existing assetID is kept if it has one; otherwise one is drawn from
                // CounterCache. Either way it is written back along with fileType, so every chunk
                // of the item shares them.
                var assetId = extra.getInt("assetID", -1)
                //未设置assetId时分配新的assetId
                if (assetId == -1) {
                    assetId = CounterCache.nextValue(chunkConfig.resourceId)
                }
                extra.putInt("assetID", assetId)
                extra.putInt("fileType", item.type.value)
                if(!parsed)
                    extra.putBoolean("parsed", false)
            }
            //引入图片已下载与未下载两种场景判断 只有未下载图片不切片
            if (item.type == ContentType.IMAGE && !parsed){
                // An undownloaded image becomes a single placeholder chunk with empty text and
                // offsets -1, which buildRecords then gives chunk id -1.
                chunkCount = mutableListOf(TextChunk("", -1, -1, item.type, extra))
            } else {
                // Here the processor gets a null record, whereas buildTextChunks passes the source
                // record.
                chunkCount = chunkOn.getSetProcessor().setValue(item.text, null) as List<TextChunk>
            }
            chunkCount.forEach { chunk ->
                if (item.type == ContentType.TEXT) {
                    chunk.startIndex += startIndex
                    chunk.endIndex += startIndex
                }
                // Every chunk of an item is given the same extras Bundle instance, so the
                // preChunkID that buildRecords writes lands in that shared Bundle.
                chunk.type = item.type
                //将对应chunk的extra也设置一下
                chunk.extras = item.extra
            }
            if (chunkCount.isNotEmpty() && item.type == ContentType.TEXT) {
                startIndex = chunkCount.last().endIndex
            }
            result.addAll(chunkCount)
        }

        return result
    }
    /**
     * Each config after the first adds only the first chunk of its own chunking, and only if the
     * chunking produced anything; configs[0] was already placed by buildRecords.
     */
    private fun fillRemainingFields(
        chunkRecord: ChunkDock,
        sourceRecord: DataRecord,
        configs: List<ChunkOnFieldConfig>
    ) {
        for (i in 1 until configs.size) {
            val config = configs[i]

            //过滤掉内容为空的字段
            val result = buildTextChunks(sourceRecord, config)
            if (!result.isNullOrEmpty()) {
                chunkRecord.putField(config.field.toShort(), result!![0])
            }
        }
    }

    /**
     * Emits one ChunkSearchField per term that the parser returns, carrying the parser's frequency
     * for that term. Null or empty text and an empty term list yield an empty list, and a term id
     * with no term is logged and skipped.
     */
    private fun tokenize(
        iTokenizer: IIndexTokenizer, field: Short, text: String?
    ): List<ChunkSearchField> {
        val searchFields = arrayListOf<ChunkSearchField>()
        if (text.isNullOrEmpty()) {
            DmpLog.report(TAG, "parse empty value, field:$field")
            return searchFields
        }

        val termList = iTokenizer.parse(text, 0)
        if (termList == null || termList.length() == 0) {
            DmpLog.debug(TAG, "parse termList is empty")
            return searchFields
        }

        val termLen = termList.length()
        for (i in 0 until termLen) {
            val term = termList.getTermByID(i)
            if (term == null) {
                DmpLog.error(TAG, "termID:$i, get term fail")
                continue
            }

            val termFeq = term.getFreq()

            val indexField = ChunkSearchField(term.getWord(), field, termFeq)
            searchFields.add(indexField)
        }

        return searchFields
    }

    companion object {
        private const val TAG = "ChunkFieldBuilder"
    }
}
