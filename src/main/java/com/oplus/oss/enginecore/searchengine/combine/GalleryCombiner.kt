/*
 * Narrows sorted gallery results using place names found in the query. resolveLocationFilter looks
 * the query up in an address trie and keeps the first place that fits the level rule and one of
 * the query templates. filterResults passes that place's address list to filterPictures, which
 * reads locationCom and ocr_locationCom from metainfo in batches of docIDs. filterByLocation and
 * filterByOcrLocation fill a shared set with docIDs that have no overlapping address.
 * filterPictures returns all docIDs outside that set, and filterResults picks entries by them
 * while keeping their sorted order.
 */
package com.oplus.oss.enginecore.searchengine.combine

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.oss.bussiness.gallery.location.AddressTrieStorage
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.storageengine.DatabaseManager

class GalleryCombiner(private val searchContext: SearchContext) : Combiner {

    /**
     * Created on first use, which only happens when an OCR address string has to be parsed.
     */
    private val gson by lazy { Gson() }

    override fun combine(resultList: MutableList<out ResultList>?): MutableIterable<CombineDocInfo>? {
        return null
    }

    /**
     * 图库特定需求
     * 地名过滤，排除掉query与图片地址命中的图片
     */
    override fun filterResults(sortedDocInfoList: MutableList<out CombineDocInfo>?): List<CombineDocInfo> {
        val finalResult = mutableListOf<CombineDocInfo>()
        if (sortedDocInfoList.isNullOrEmpty()) {
            DmpLog.debug("GalleryCombiner", "filterAfterSort, recall picture is empty")
            return emptyList()
        }
        // The request keyword must be non-null here; the !! throws otherwise.
        val query = searchContext.getSyntaxRequest().keyword!!
        val queryLocations = resolveLocationFilter(query)
        DmpLog.report("GalleryCombiner", "filterAfterSort, query = $query, origin size = ${sortedDocInfoList.size}")
        // With no usable place in the query, the input is returned as a plain copy, unfiltered.
        if (queryLocations.isNullOrEmpty()) {
            DmpLog.report("GalleryCombiner", "filterAfterSort, don't execute filter")
            return sortedDocInfoList.toList()
        }
        val startTime = System.currentTimeMillis()
        val finalFilterList = filterPictures(queryLocations, sortedDocInfoList)
        // An entry is kept when its effectiveRank, which serves as the metainfo docID, is in the
        // returned set; e.g. ranks 7, 3, 9 with a set {3, 9} give [3, 9] in input order.
        sortedDocInfoList.forEach { docInfo ->
            if (finalFilterList.contains(docInfo.effectiveRank)) {
                finalResult.add(docInfo)
            }
        }

        DmpLog.report("GalleryCombiner", "filterAfterSort, result size = ${finalResult.size}, cost time = ${System.currentTimeMillis() - startTime}")
        return finalResult
    }

    /**
     * 命中检查，querylist中的一个地址命中物理地址，则需要过滤掉
     */
    private fun filterByLocation(docID: Int, locationStr: String, queryLocations: List<String>, finalFilterList: HashSet<Int>): Boolean {
        // 当物理地址为空时，则保留
        if (locationStr == "") {
            // A row with an empty locationCom counts as not overlapping: its docID goes into the
            // set, and the caller still runs the OCR check.
            finalFilterList.add(docID)
            return true
        }
        // Both sides drop the "|" separators and join the trimmed parts, then each is tested for
        // containing the other; e.g. "A | B | C" becomes "ABC", which overlaps a query location
        // "B".
        val locationCom = locationStr.split("|").joinToString("") { it.trim() }
        queryLocations.forEach { location ->
            val queryList = location.split("|")
            val queryLocation = queryList.joinToString("") { it.trim() }
            // On overlap the method returns false without adding docID, so the caller skips the
            // OCR check.
            if (locationCom.contains(queryLocation) || queryLocation.contains(locationCom)) {
                // 匹配上，后续需要过滤掉
                return false
            }
        }
        // 未命中地址，添加到finalFilterList中
        finalFilterList.add(docID)
        return true
    }

    /**
     * OCR地址命中检查，querylist中的一个地址命中OCR地址，则需要过滤掉
     */
    private fun filterByOcrLocation(docID: Int, ocrLocationStr: String?, queryLocations: List<String>, finalFilterList: HashSet<Int>): Boolean {
        // A null or empty OCR value counts as not overlapping and leaves the docID in the set.
        if (ocrLocationStr == null || ocrLocationStr == "") {
            // 当OCR地址为空时，则保留
            finalFilterList.add(docID)
            return true
        }

        val type = object : TypeToken<Map<String, List<String>>>() {}
        // The column is read as a JSON object of string lists, and the lists under every key are
        // flattened into one list of OCR addresses.
        val ocrLocationsMap = gson.fromJson<Map<String, List<String>>>(ocrLocationStr, type)
        val ocrLocations = mutableListOf<String>()
        ocrLocationsMap.values.forEach { ocrLocations.addAll(it) }
        queryLocations.forEach { queryLocationItem ->
            val queryLocation = queryLocationItem.split("|").joinToString("") { it.trim() }
            ocrLocations.forEach { ocrLocationItem ->
                val ocrLocation = ocrLocationItem.split("|").joinToString("") { it.trim() }
                if (queryLocation.contains(ocrLocation) || ocrLocation.contains(queryLocation)) {
                    // 匹配上，后续需要过滤掉
                    finalFilterList.remove(docID)
                    return false
                }
            }
        }
        // 未命中地址，添加到finalFilterList中
        finalFilterList.add(docID)
        return true
    }

    /**
     * Returns the input docIDs that end up outside the shared set: those whose location or OCR
     * location overlaps a query location, plus any for which the query returned no row.
     */
    fun filterPictures(queryLocations: List<String>, sortedList: MutableList<out CombineDocInfo>): HashSet<Int> {
        // 分批查询图片地址，返回地址未与query命中的docID
        val startTime = System.currentTimeMillis()
        val indexName = searchContext.getSyntaxRequest().index
        val resourceId = ConfigManager.getInstance().getResourceId(indexName)
        val allDocIds = sortedList.mapTo(HashSet()) { it.effectiveRank }
        // Each IN list holds at most 999 ids; e.g. 2,500 ids give three queries of 999, 999 and
        // 502.
        val subLists = allDocIds.chunked(999)
        val wherePartition = subLists.map { "(" + it.joinToString(",") + ")" }
        val finalFilterList = hashSetOf<Int>()
        // Only rows with a non-empty locationCom or OCR value are selected, so documents with
        // neither never reach the two checks.
        wherePartition.forEach { part ->
            val sql =
                "SELECT docID,locationCom,ocr_locationCom FROM metainfo WHERE docID IN $part AND (locationCom <> '' OR (ocr_locationCom IS NOT NULL AND ocr_locationCom <> ''))"
            DatabaseManager.getInstance().queryMetaByName(resourceId, sql)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val docID = cursor.getInt(0)
                    val locationStr = cursor.getString(1)
                    val ocrLocationStr = cursor.getString(2)
                    // The OCR check runs only when the location check found no overlap;
                    // locationStr must be non-null for the !!.
                    if (filterByLocation(docID, locationStr!!, queryLocations, finalFilterList)) {
                        filterByOcrLocation(docID, ocrLocationStr, queryLocations, finalFilterList)
                    }
                }
            }
        }
        // The set difference gives the returned docIDs; it is copied into a HashSet only when it
        // is not one already.
        val resultList = allDocIds.minus(finalFilterList)
        DmpLog.debug("GalleryCombiner", "filterPicture, cost time = ${System.currentTimeMillis() - startTime}")
        return if (resultList.isEmpty()) {
            hashSetOf()
        } else {
            if (resultList is HashSet<Int>) {
                resultList
            } else {
                HashSet(resultList)
            }
        }
    }

    /**
     * Returns true when the whole query fits one template with index as the place. The place may
     * stand alone, follow a word such as "在" or "去", or precede a word such as "拍的". It may also
     * be followed by optional activity words and a photo or video word. index is inserted
     * unescaped into each regex.
     */
    private fun isMatchTemplate(index: String, query: String): Boolean {
        val startTime = System.currentTimeMillis()
        val matchList =
            listOf(
                Regex("^$index${'$'}"),
                Regex(".*?(在|去|来|拍的)($index).*?"),
                Regex(".*?($index)(拍的|吃的|买的|看的|住的).*?"),
                Regex(".*?($index)(的)?(吃饭|美食|旅行|旅游|游玩|玩|美景|风景|景点|景区|露营|沙滩)?(的)?(照片|图片|图|视频|合影)"),
            )
        val isMatch = matchList.any { it.matches(query) }
        DmpLog.debug("GalleryCombiner", "isMatchTemplate, isMatch = $isMatch, location = $index, query = $query, cost time = ${System.currentTimeMillis() - startTime}")
        return isMatch
    }

    /**
     * Returns the full address list of the first trie hit that passes, or null when the trie finds
     * nothing or no hit passes.
     */
    fun resolveLocationFilter(query: String): List<String>? {
        val startTime = System.currentTimeMillis()
        val trie = AddressTrieStorage.getOrCreate(ContextUtils.getContext()).loadTrie()
        val locations = trie.searchParagraph(query)
        if (locations.isEmpty()) {
            DmpLog.debug("GalleryCombiner", "isNeedLocationFilter result is empty")
            return null
        }
        // An entry passes when any one of its indices passes. "A|B|C|D" has three "|" and is
        // rejected for a key not ending in 区 or 县, while "A|B|C" goes on to the template check.
        // The whole value list is then returned.
        val locationsList = locations.entries.firstOrNull { (key, value) ->
            value.any { index ->
                // 地址超过三级且不以区县结尾时不匹配，否则按模板匹配query
                if (index.count { it == '|' } > 2 && !key.endsWith("区") && !key.endsWith("县")) {
                    DmpLog.debug("GalleryCombiner", "isNeedLocationFilter, not match")
                    false
                } else {
                    isMatchTemplate(key, query)
                }
            }
        }?.value
        DmpLog.debug("GalleryCombiner", "isNeedLocationFilter, size = ${locationsList?.size}, cost time = ${System.currentTimeMillis() - startTime}")
        return locationsList
    }
}
