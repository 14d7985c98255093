/*
 * Runs a configurable recall pipeline over gallery images. `recall` resets the statistics,
 * attaches OCR embeddings, and keeps images that pass the OCR content filter. It then runs the
 * enabled primary strategies, applies the blacklist filters and runs the expansion stages over the
 * images not yet hit, then merges and filters the result again. Settings come from a theme config
 * whose version is compared with a persisted setting. Dictionaries and keyword matchers are loaded
 * from assets (matchers are cached per version), and the strategy lists are rebuilt from them.
 * `loadDictionaries` must run before `rebuildStrategies`, because strategies capture the matcher
 * and set references that exist when they are built.
 */
package com.oplus.oss.bussiness.gallery.bucket

import android.content.Context
import com.oplus.oss.common.ai.ability.SearchClientHolder
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DebugFlags
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.config.theme.ThemeConfig
import com.oplus.oss.enginecore.storageengine.DatabaseHelper
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.adapter.ThemeTableAdapter
import com.oplus.oss.enginecore.storageengine.utils.VectorUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * AI 聚合扫描器（EnhancedBucketScanner），以策略管线实现配置驱动的召回-扩展-过滤-统计流程。
 */
class EnhancedBucketScanner(
  private val context: Context,
  private val initialTheme: ThemeConfig?,
  private val initialRecallConfig: RecallConfig = RecallConfig()
) : TwoPassRecallStrategy {
  private val TAG: String = "AIBucketScannerEnhanced"
  
  /**
   * Stays null until a theme is adopted; its version keys every dictionary cache read and write,
   * and `getPriority` returns it, falling back to 1.
   */
  private var activeThemeConfig: ThemeConfig? = null
  /**
   * `loadDictionaries` builds these matchers. The first (OCR keywords) feeds OCR keyword recall
   * and template expansion, the second (caption keywords) feeds caption recall and template
   * expansion, and the third (blacklist keywords) feeds both filters. The fourth and fifth hold
   * the experience OCR and caption keywords for `ExperiencePostRecall`.
   */
  private var firstMatcher: KeywordGroupMatcher? = null
  private var secondMatcher: KeywordGroupMatcher? = null
  private var thirdMatcher: KeywordGroupMatcher? = null
  private var fourthMatcher: KeywordGroupMatcher? = null
  private var fifthMatcher: KeywordGroupMatcher? = null
  private var keywordSet: Set<String> = emptySet()
  private var excludeSet: Set<String> = emptySet()
  private var labelSet: Set<String> = emptySet()
  private var stopwordSet: Set<String> = emptySet()
  private var fieldSet: Set<String> = emptySet()
  private var keywordGroups: List<List<String>> = emptyList()
  /**
   * Strategies copy values out of this config when they are built, so replacing it has no effect
   * on them until `rebuildStrategies` runs again.
   */
  private var recallConfig: RecallConfig = initialRecallConfig
  /**
   * List order is execution order: primary strategies accumulate hits, and filters are chained,
   * each on the previous output.
   */
  private var pickStrategies: List<RecallStrategy> = emptyList()
  private var expandStrategies: List<RecallStage> = emptyList()
  private var filterStrategies: List<FilterStage> = emptyList()
  /**
   * Replaced through `copy` by each pipeline step and reset to a fresh instance at the start of
   * every `recall` call.
   */
  private var scanStatistics = RecallStats()
  /**
   * Lazy so that the theme table adapter is only obtained when records must be cleared or flushed.
   */
  private val themeRecordStore: Lazy<ThemeTableAdapter> = lazy { createThemeRecordStore() }
  
  init {
    refreshThemeConfig()
  }
  
  /**
   * Returns true only when a theme with a higher version than the stored one was applied. Example:
   * stored "1" and theme version 3 means clear the old cache, reload, flush and store "3". A later
   * instance seeing version 3 takes the unchanged path and loads the dictionaries once without
   * clearing the cache.
   */
  private fun refreshThemeConfig(): Boolean {
    // A theme passed to the constructor takes precedence over the globally configured gallery
    // theme.
    val theme = initialTheme ?: ConfigManager.getInstance().themeConfig.getGalleryThemeConfig()
    if (theme == null) {
      // The fallback only runs while no strategies exist; during `init` the lists are still empty,
      // so a missing theme always yields default dictionaries.
      if (pickStrategies.isEmpty() && filterStrategies.isEmpty()) {
        DmpLog.debug(TAG, "ThemeConfig file not found, using default config")
        loadDictionaries(DictionaryPaths())
        rebuildStrategies()
      }
      return false
    }
    // A missing or non-numeric stored value counts as 1, so a theme of version 1 is never treated
    // as an update.
    val lastVersion = DmpSettings.getString("AIBucketThemeConfigVersion", "1").toIntOrNull() ?: 1
    val currentVersion = theme.version
    DmpLog.debug(TAG, "ThemeConfig version check: lastVersion=$lastVersion, currentVersion=$currentVersion")
    if (currentVersion > lastVersion) {
      DmpLog.debug(TAG, "ThemeConfig version updated, loading new config")
      // The active config is set before `loadDictionaries`, so the reads and cache writes that
      // follow use the new version, not `lastVersion`.
      activeThemeConfig = theme
      recallConfig = theme.recallConfig
      if (theme.clearThemeTable || DebugFlags.isGalleryAiImport()) {
        DmpLog.debug(TAG, "clearThemeTable is true, clearing all theme records")
        getThemeRecordStore().clearRecords()
      }
      // Only the cache of the previously stored version is removed; caches of older versions are
      // left as they are.
      DictionaryCacheStore.clearCacheByVersion(context, lastVersion)
      DmpLog.debug(TAG, "Cleared dictionary cache for old version: $lastVersion")
      loadDictionaries(theme.dictionaryPaths)
      rebuildStrategies()
      // Runs after the rebuild and deletes stored type-zero theme records, if there are any.
      flushThemeRecordStore()
      // The version is persisted last, so an exception in any earlier step leaves the old version
      // stored and the update is retried by the next instance.
      DmpSettings.setString("AIBucketThemeConfigVersion", currentVersion.toString())
      DmpLog.debug(TAG, "ThemeConfig updated successfully, version: $currentVersion")
      return true
    }
    DmpLog.debug(TAG, "ThemeConfig version unchanged, using existing config")
    // With an unchanged version, dictionaries are loaded only on the first call for this instance;
    // later calls with an active config change nothing.
    if (activeThemeConfig == null) {
      activeThemeConfig = theme
      recallConfig = theme.recallConfig
      if (theme.clearThemeTable || DebugFlags.isGalleryAiImport()) {
        DmpLog.debug(TAG, "clearThemeTable is true, clearing all theme records")
        getThemeRecordStore().clearRecords()
      }
      loadDictionaries(theme.dictionaryPaths)
      rebuildStrategies()
    }
    return false
  }

  /**
   * Returns null when the trimmed OCR text is shorter than `ocrMinLength` (for example, length 5
   * and "  ab  " gives length 2) or when the search service returns no embedding.
   */
  private fun computeEmbedding(image: ImageMetaInfo, searchService: AiSearchService): FloatArray? {
    val content = image.ocr.takeIf { it.trim().length >= recallConfig.ocrMinLength }
    if (content == null) return null
    return searchService.embedding(content.trim())?.vector
  }

  /**
   * Picks the index of the first vector field whose name contains "content"; it yields null if the
   * chunk config or its vector field list is absent.
   */
  private fun findContentVectorFieldId(chunkId: Int): Int? {
    val chunkConf = ConfigManager.getInstance().getChunkconfig(chunkId) ?: return null
    val vectorFields = chunkConf.vectorOnConfigs ?: return null
    val contentField = vectorFields.firstOrNull { it.fieldName.contains("content") } ?: return null
    return contentField.fieldIndex
  }
  
  private fun getThemeRecordStore(): ThemeTableAdapter = themeRecordStore.value
  
  /**
   * The delete is issued only when at least one type-zero record exists.
   */
  private fun flushThemeRecordStore() {
    val chunks = getThemeRecordStore().getThemeRecordsWithTypeIdZero()
    if (chunks.isEmpty()) return
    getThemeRecordStore().deleteValidTypeZeroRecords()
  }
  
  private fun rebuildStrategies() {
    // `LabelRecall` receives the recall-list set and the filter length, while the study and
    // similar-group recalls share the study blacklist labels. The keyword recalls use
    // `keywordThreshold` and `ocrMinLength`.
    pickStrategies = listOfNotNull(
      StudyAlbumRecall(
        ocrMinLength = recallConfig.ocrMinLength,
        studyBlackLabels = labelSet,
        enabled = recallConfig.enableStudyAlbumRecall
      ),
      LabelRecall(
        recallLabels = excludeSet,
        ocrMinLength = recallConfig.ocrFilterLength,
        enabled = recallConfig.enableLabelRecall
      ),
      SimilarGroupRecall(
        ocrMinLength = recallConfig.ocrFilterLength,
        studyBlackLabels = labelSet,
        enabled = recallConfig.enableSimilarGroupRecall
      ),
      OcrKeywordRecallStrategy(
        matcher = firstMatcher,
        matchThreshold = recallConfig.keywordThreshold,
        minLength = recallConfig.ocrMinLength,
        keywordBlacklistLabels = stopwordSet,
        enabled = recallConfig.enableKeywordRecall
      ),
      CaptionKeywordRecall(
        matcher = secondMatcher,
        matchThreshold = recallConfig.keywordThreshold,
        minLength = recallConfig.ocrMinLength,
        blacklistLabels = stopwordSet,
        enabled = recallConfig.enableCaptionKeywordRecall
      ),
      ExperiencePostRecall(
        ocrScorer = fourthMatcher,
        captionScorer = fifthMatcher,
        experienceLabels = fieldSet,
        minLength = recallConfig.ocrFilterLength,
        enabled = recallConfig.enableExperiencePostRecall
      )
    )
    // `keywordThreshold` is reused here as the maximum number of keyword ids for template
    // expansion.
    expandStrategies = listOfNotNull(
      TemplateExpandStrategy(
        primaryMatcher = firstMatcher,
        secondaryMatcher = secondMatcher,
        maxKeywordIds = recallConfig.keywordThreshold,
        similarityThreshold = recallConfig.templateSimilarityThreshold,
        passedSimCount = recallConfig.minTemplateMatches,
        maxPerGroup = recallConfig.maxTemplatesPerGroup,
        minTextLength = recallConfig.ocrMinLength
      ),
      OcrEmbeddingExpandStrategy(
        ocrSimilarityThreshold = recallConfig.ocrSimilarityThreshold,
        minGroupMembers = recallConfig.minGroupMembers,
        studyBlackLabels = labelSet,
        enabled = recallConfig.enableOcrEmbeddingExpand,
        minLength = recallConfig.ocrMinLength
      ),
      TimeWindowExpandRecall(
        timeWindowMinutes = recallConfig.timeWindowMinutes,
        studyBlackLabels = labelSet,
        enabled = recallConfig.enableTimeWindowExpand,
        ocrMinLength = recallConfig.ocrMinLength
      )
    )
    // Both filters share the blacklist matcher but use separate thresholds and enable switches.
    filterStrategies = listOfNotNull(
      BlacklistKeywordFilter(
        matcher = thirdMatcher,
        matchThreshold = recallConfig.blacklistKeywordThreshold,
        enabled = recallConfig.enableBlacklistKeywordFilter
      ),
      CaptionBlacklistKeywordFilter(
        matcher = thirdMatcher,
        matchThreshold = recallConfig.captionBlacklistKeywordThreshold,
        enabled = recallConfig.enableCaptionBlacklistKeywordFilter
      )
    )
  }
  
  /**
   * A missing asset gives an empty set, because `readAssetLines` logs the IOException and returns
   * only what was read. Label lists are always read from assets, while matchers try the version
   * cache first.
   */
  private fun loadDictionaries(paths: DictionaryPaths) {
    keywordSet = readAssetLines(paths.whiteList).toSet()
    excludeSet = readAssetLines(paths.recallList).toSet()
    labelSet = readAssetLines(paths.studyBlackList).toSet()
    // `stopwordSet` refers to the same set as `labelSet`, both loaded from the study blacklist
    // file.
    stopwordSet = labelSet
    fieldSet = readAssetLines(paths.experienceLabels).toSet()
    // The lambda only reads and parses the keyword file when no cached automaton exists for this
    // path and version.
    firstMatcher = buildKeywordMatcher(paths.ocrKeywords) { readKeywordGroups(paths.ocrKeywords) }
    secondMatcher = buildKeywordMatcher(paths.captionKeywords) { readKeywordGroups(paths.captionKeywords) }
    thirdMatcher = buildKeywordMatcher(paths.blacklistKeywords) { readKeywordGroups(paths.blacklistKeywords) }
    fourthMatcher = buildKeywordMatcher(paths.experienceOcrKeywords) { readKeywordGroups(paths.experienceOcrKeywords) }
    fifthMatcher = buildKeywordMatcher(paths.experienceCaptionKeywords) { readKeywordGroups(paths.experienceCaptionKeywords) }
  }
  
  /**
   * Blank lines separate groups, lines starting with "#" after trimming are skipped, and "/"
   * splits a line into several keywords. Example: lines "a / b", "c", "", "# x", "d" give [[a, b,
   * c], [d]]. Duplicates within a group are removed, keeping first-seen order.
   */
  private fun readKeywordGroups(filePath: String): List<List<String>> {
    val version = activeThemeConfig?.version ?: 1
    DmpLog.debugLazy(TAG) { "Loading keyword groups from assets: $filePath" }
    val allGroups = mutableListOf<MutableList<String>>()
    val currentGroup = mutableListOf<String>()
    val assetManager = ContextUtils.getAssets()
    try {
      assetManager.open(filePath).use { inputStream ->
        InputStreamReader(inputStream, StandardCharsets.UTF_8).use { inputStreamReader ->
          BufferedReader(inputStreamReader).use { bufferedReader ->
            bufferedReader.forEachLine { line ->
              val trimmed = line.trim()
              // Consecutive blank lines close only one group, because an empty current group is
              // not added.
              if (trimmed.isEmpty()) {
                if (currentGroup.isNotEmpty()) {
                  // A copy is stored because `currentGroup` is reused and cleared for the next
                  // group.
                  allGroups.add(currentGroup.toMutableList())
                  currentGroup.clear()
                }
              } else if (!trimmed.startsWith("#")) {
                val keywords = trimmed.split("/").map { it.trim() }.filter { it.isNotEmpty() }
                currentGroup.addAll(keywords)
              }
            }
          }
        }
      }
    } catch (e: IOException) {
      // On a read failure, the groups collected so far are still returned and cached.
      DmpLog.error(TAG, "readKeywordGroupsFromAssets failed, filePath=$filePath, exception: ${e.message}")
    }
    // Closes the final group when the file does not end with a blank line.
    if (currentGroup.isNotEmpty()) {
      allGroups.add(currentGroup.toMutableList())
    }
    val result = allGroups.map { it.distinct() }.filter { it.isNotEmpty() }
    if (result.isNotEmpty()) {
      // Only a non-empty result is cached, keyed by file path and theme version.
      DictionaryCacheStore.saveKeywordGroups(context, filePath, version, result)
    }
    return result
  }
  
  /**
   * Lines are not trimmed, so a whitespace-only line or " # note" is kept, while "" and lines
   * beginning exactly with "#" are dropped.
   */
  private fun readAssetLines(filePath: String): List<String> {
    val version = activeThemeConfig?.version ?: 1
    DmpLog.debugLazy(TAG) { "Loading labels from assets: $filePath" }
    val lines = mutableListOf<String>()
    val assetManager = ContextUtils.getAssets()
    try {
      assetManager.open(filePath).use { inputStream ->
        InputStreamReader(inputStream, StandardCharsets.UTF_8).use { inputStreamReader ->
          BufferedReader(inputStreamReader).use { bufferedReader ->
            lines.addAll(bufferedReader.readLines())
          }
        }
      }
    } catch (e: IOException) {
      DmpLog.error(TAG, "readAssetsFile failed, filePath=$filePath, exception: ${e.message}")
    }
    val result = lines.filter { it.isNotEmpty() && !it.startsWith("#") }
    if (result.isNotEmpty()) {
      DictionaryCacheStore.saveLabels(context, filePath, version, result)
    }
    return result
  }
  
  private fun buildKeywordMatcher(
    filePath: String,
    legacyLoader: () -> List<List<String>>
  ): KeywordGroupMatcher {
    // The version defaults to 1 when no theme is active, which is the default-config path.
    val version = activeThemeConfig?.version ?: 1
    val cached = DictionaryCacheStore.loadAutomatonGroups(context, filePath, version)
    if (cached != null) {
      DmpLog.debugLazy(TAG) { "Loaded KeywordGroupMatcher from cache: $filePath" }
      return KeywordGroupMatcher.fromSerializedData(cached)
    }
    DmpLog.debugLazy(TAG) { "Building KeywordGroupMatcher from keywords: $filePath" }
    val groups = legacyLoader()
    val matcher = KeywordGroupMatcher(groups)
    val cacheData = matcher.serialize()
    // Empty serialized data is not cached, so the next load rebuilds the matcher from the keyword
    // file.
    if (cacheData.isNotEmpty()) {
      DictionaryCacheStore.saveAutomatonGroups(context, filePath, version, cacheData)
    }
    return matcher
  }

  /**
   * The first element tells whether a row was found, and the second holds the vector. (true, null)
   * means the row exists but its blob is null or empty, and (false, null) means no row or a failed
   * query. Doc and chunk lookups differ only in table and id column, and only the first matching
   * row is read.
   */
  private fun loadStoredEmbedding(chunkId: Int, fieldId: Int, isDoc: Boolean): Pair<Boolean, FloatArray?> {
    val context = OSSConfig.getInstance().getResourceId("gallery")
    val tableName = if (isDoc) "docvector" else "chunkvector"
    val columnName = if (isDoc) "docID" else "chunkID"
    val columns = arrayOf("embedding")
    val selection = "$columnName=? AND field=?"
    val selectionArgs = arrayOf(chunkId.toString(), fieldId.toString())
    try {
      DatabaseHelper.getHelper(context).getDatabase()
          .query(tableName, columns, selection, selectionArgs, null, null, null)
          .use { cursor ->
            if (cursor.moveToFirst()) {
              val blob = cursor.getBlob(cursor.getColumnIndex("embedding"))
              if (blob == null || blob.isEmpty()) return Pair(true, null)
              return Pair(true, VectorUtils.bytesToFloats(blob))
            }
            return Pair(false, null)
          }
    } catch (t: Throwable) {
      // Any throwable is logged and treated as "no row", so the caller falls back to computing the
      // embedding.
      DmpLog.errorWithThrowable(TAG, "[onPrepare] failed to load vector for chunkId=$chunkId, fieldId=$fieldId", t)
    }
    return Pair(false, null)
  }
  
  /**
   * Each enabled strategy sees the full source plus a snapshot of what earlier strategies
   * recalled. Results are unioned in an insertion-ordered set. Example: strategy A returns {1, 2}
   * and B returns {2, 3}, giving contributions A=2 and B=2 with `totalRecalled` 3.
   */
  override fun recallPrimary(source: List<ImageMetaInfo>): List<ImageMetaInfo> {
    val allRecalled = mutableSetOf<ImageMetaInfo>()
    val strategyResults = mutableListOf<RecallResult>()
    val contributionMap = mutableMapOf<String, Int>()
    pickStrategies.forEach { strategy ->
      if (!strategy.isEnabled()) {
        DmpLog.debugLazy(TAG) { "[onPick] strategy ${strategy.name} is disabled, skipping" }
        return@forEach
      }
      val strategyResult = strategy.recall(source, allRecalled.toList())
      if (strategyResult.isNotEmpty()) {
        allRecalled.addAll(strategyResult)
        strategyResults.add(RecallResult(strategyResult, strategy.name))
        contributionMap[strategy.name] = strategyResult.size
        DmpLog.debugLazy(TAG) { "[onPick] ${strategy.name}: ${strategyResult.size} images" }
      }
    }
    // The strategy map is replaced, not merged; strategies with empty results have no entry.
    scanStatistics = scanStatistics.copy(
      strategyResults = contributionMap,
      totalRecalled = allRecalled.size
    )
    val picked = allRecalled.toList()
    DmpLog.debugLazy(TAG) { "[onPick] completed, ${source.size}->${picked.size}, strategies: ${strategyResults.size}" }
    return picked
  }
  
  override fun filterCandidates(origin: List<ImageMetaInfo>): List<ImageMetaInfo> {
    // A new content filter is created on each call, using `ocrFilterLength` and the current enable
    // switch.
    val contentRecall = OcrContentRecallStrategy(
      ocrMinLength = recallConfig.ocrFilterLength,
      enabled = recallConfig.enableOcrContentRecall
    )
    val candidates = contentRecall.filter(origin)
    DmpLog.debugLazy(TAG) { "[onFilter] completed,${origin.size}->${candidates.size}" }
    return candidates
  }
  
  /**
   * Expansion stages receive only source images that are not already picked, with `picked` as
   * reference. Nothing is expanded when either list is empty, and then the statistics keep their
   * current values.
   */
  override fun recallSecondary(
    source: List<ImageMetaInfo>,
    picked: List<ImageMetaInfo>
  ): List<ImageMetaInfo> {
    // `contains` on a list compares with `equals`, so the cost grows with source size times picked
    // size.
    val noHitImages = source.filterNot { picked.contains(it) }
    if (picked.isEmpty() || noHitImages.isEmpty()) return emptyList()
    val allExpanded = mutableSetOf<ImageMetaInfo>()
    val expandedResults = mutableListOf<RecallResult>()
    val contributionMap = mutableMapOf<String, Int>()
    expandStrategies.forEach { stage ->
      if (!stage.isEnabled()) {
        DmpLog.debugLazy(TAG) { "[onExpand] strategy ${stage.name} is disabled, skipping" }
        return@forEach
      }
      val strategyExpanded = stage.recall(noHitImages, picked)
      if (strategyExpanded.isNotEmpty()) {
        allExpanded.addAll(strategyExpanded)
        expandedResults.add(RecallResult(strategyExpanded, stage.name))
        contributionMap[stage.name] = strategyExpanded.size
        DmpLog.debugLazy(TAG) { "[onExpand] ${stage.name}: ${strategyExpanded.size} images" }
      }
    }
    DmpLog.debugLazy(TAG) { "[onExpand] completed, ${picked.size}->${allExpanded.size},noHitImages size: ${noHitImages.size}" }
    // `+` keeps the primary contributions and adds the expansion ones; for equal names, the
    // expansion count replaces the earlier one.
    scanStatistics = scanStatistics.copy(
      strategyResults = scanStatistics.strategyResults + contributionMap,
      totalExpanded = allExpanded.size
    )
    return allExpanded.toList()
  }
  
  override fun getPriority(): Int = activeThemeConfig?.version ?: 1
  
  /**
   * When no content vector field is configured, the input is returned without embeddings.
   * Otherwise every input item is added to the output, so the output keeps the input size. The
   * stored vector of an image's first chunk is used, and a vector is computed when the stored blob
   * is empty.
   */
  override fun prepareOrigin(origin: List<ImageMetaInfo>): List<ImageMetaInfo> {
    val context = OSSConfig.getInstance().getResourceId("gallery")
    val fieldId = findContentVectorFieldId(context)
    if (fieldId == null) {
      DmpLog.report(TAG, "[onPrepare] failed to get OCR vector fieldId, ignore embedding")
      return origin
    }
    val prepared = mutableListOf<ImageMetaInfo>()
    var nullEmbeddingCount = 0
    var computedEmbeddingCount = 0
    val docIds = origin.map { it.docId.toInt() }.toIntArray()
    // Rows are grouped by doc id into sets of chunk ids, and the set keeps row order so
    // `firstOrNull` picks the first row's chunk.
    val docToChunks = ChunkInfoTableAdapter.getColumnPairsByDocIds(context, docIds, arrayOf("chunkID", "docID"))
      .groupBy({ it.second }, { it.first })
      .mapValues { it.value.toMutableSet() }
    val searchService = SearchClientHolder.getSearchClient()
    origin.forEach { item ->
      val chunkIds = docToChunks[item.docId.toInt()]
      val chunkId = chunkIds?.firstOrNull()
      // An image without any chunk is handled like one whose chunk has no stored row.
      val stored = if (chunkId != null) loadStoredEmbedding(chunkId, fieldId, false) else Pair(false, null)
      if (stored.first) {
        val embedding = stored.second
        if (embedding != null) {
          item.ocrEmbedding = embedding
          prepared.add(item)
        } else {
          val computed = computeEmbedding(item, searchService)
          when {
            computed != null -> {
              item.ocrEmbedding = computed
              prepared.add(item)
              computedEmbeddingCount++
            }
            else -> {
              nullEmbeddingCount++
              prepared.add(item)
            }
          }
        }
      } else {
        // In this branch the embedding is overwritten even when computation returns null, and the
        // computed counter is incremented either way.
        item.ocrEmbedding = computeEmbedding(item, searchService)
        prepared.add(item)
        computedEmbeddingCount++
      }
    }
    DmpLog.debugLazy(TAG) { "[onPrepare] completed, ${origin.size}->${prepared.size}, null embedding: $nullEmbeddingCount, computed embedding: $computedEmbeddingCount" }
    return prepared
  }
  
  /**
   * Order matters: embeddings must exist before filtering and recall, and blacklist filters apply
   * only to primary hits. Images removed by the blacklist are absent from `hitImage`, so they stay
   * in the expansion pool and can be returned again by an expansion stage.
   */
  override fun recall(origin: List<ImageMetaInfo>): List<ImageMetaInfo> {
    scanStatistics = RecallStats()
    val prepared = prepareOrigin(origin)
    val filtered = filterCandidates(prepared)
    val picked = recallPrimary(filtered)
    val hitImage = applyBlacklistFilter(picked)
    val expanded = recallSecondary(filtered, hitImage)
    // `distinct` keeps first occurrences, so primary hits precede expanded images in the result.
    val finalImages = (hitImage + expanded).distinct()
    val filteredFinal = filterCandidates(finalImages)
    scanStatistics = scanStatistics.copy(
      strategyResults = scanStatistics.strategyResults + mapOf("final_recalled" to filteredFinal.size)
    )
    DmpLog.debugLazy(TAG) { "[scan] completed, origin: ${origin.size}, filtered: ${filtered.size}, picked: ${picked.size}, after blacklist: ${hitImage.size}, expanded: ${expanded.size}, hitImage:${finalImages.size},final: ${filteredFinal.size}" }
    DmpLog.debugLazy(TAG) { "[scan] statistics: $scanStatistics" }
    return filteredFinal
  }
  
  /**
   * Enabled filters run in list order, each on the previous output. Example: 10 images reduced to
   * 7 and then 6 gives `totalFiltered` 4.
   */
  private fun applyBlacklistFilter(images: List<ImageMetaInfo>): List<ImageMetaInfo> {
    var current = images
    var totalFiltered = 0
    filterStrategies.filter { it.isEnabled() }.forEach { filterStage ->
      val before = current.size
      current = filterStage.filter(current)
      val filtered = before - current.size
      totalFiltered += filtered
      DmpLog.debugLazy(TAG) { "[applyBlacklistFilter] ${filterStage.name}: $before ->${current.size},filtered:$filtered" }
    }
    DmpLog.debugLazy(TAG) { "[applyBlacklistFilter] completed, ${images.size}->${current.size}, filtered:$totalFiltered" }
    // Only `totalFiltered` changes here; the recall counts from `recallPrimary` are kept.
    scanStatistics = scanStatistics.copy(totalFiltered = totalFiltered)
    return current
  }
  
  companion object {
    /**
     * Uses the resource id registered under "gallery" to get the theme table adapter instance.
     */
    private fun createThemeRecordStore(): ThemeTableAdapter {
      val context = OSSConfig.getInstance().getResourceId("gallery")
      return ThemeTableAdapter.getInstanceWithId(context)
    }
  }
}
