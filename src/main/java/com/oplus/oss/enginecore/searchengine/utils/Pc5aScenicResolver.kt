/*
 * Turns a free-text keyword into an ordered, de-duplicated list of at most 300 place and scenic
 * names. The data comes from two bundled JSON assets: a country → province → city → county →
 * scenic hierarchy and a dictionary of aliases. Both are read and indexed on first use through
 * lazy properties, and every index is derived from the same parsed hierarchy. A query first has
 * any dictionary keys inside it expanded, with the matched keys and their values appended to the
 * text. The expanded text is then matched by substring against scenic names, cities and counties,
 * provinces and countries, in that order, and the first level with any hit decides the result. The
 * expansion values are appended after the matched names.
 */
package com.oplus.oss.enginecore.searchengine.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.JsonFileReader

/**
 * Resolves scenic/location labels from a keyword using bundled location data.
 *
 * Data sources:
 *   - pc-5a.json — location hierarchy (country → province → city → county → scenic)
 *   - multi_address_abbr.json — alias expansion dictionary
 */
object Pc5aScenicResolver {

    // ──────────────────────────────────────────────
    // Lazy initialization of data and indices
    // ──────────────────────────────────────────────

    private val pc5aData: Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>> by lazy {
        // If the asset is blank, missing or unparsable, this is an empty map, every index built
        // from it is empty too, and only alias expansion values can ever be returned.
        loadPc5aJson()
    }

    /**
     * Keyed by trimmed province name, and each value is a list because the same province name can
     * appear under more than one country.
     */
    private val provinceIndex: Map<String, List<ProvinceEntry>> by lazy {
        buildProvinceIndex(pc5aData)
    }

    /**
     * Each (city, county) entry is stored under its trimmed city key and also under its trimmed
     * county key, so one entry object can sit in two lists.
     */
    private val cityIndex: Map<String, List<CityEntry>> by lazy {
        buildCityIndex(pc5aData)
    }

    private val queryAliasIndex: Map<String, List<String>> by lazy {
        loadQueryAliasData()
    }

    /**
     * Maps each trimmed scenic name to itself, so it works as an ordered set whose order is the
     * order in which names first appear in the data.
     */
    private val scenicAliasIndex: Map<String, String> by lazy {
        buildScenicAliasIndex(pc5aData)
    }

    // ──────────────────────────────────────────────
    // Public API
    // ──────────────────────────────────────────────

    /**
     * Resolve scenic/location labels from a keyword query.
     *
     * Keyword matching is case-insensitive and the order of matched names is preserved, but the
     * output list is de-duplicated.
     *
     * Returns an empty list if nothing can be matched or inputs are invalid.
     * Output is capped at [MAX_LABEL_SIZE] labels.
     */
    fun resolveScenicLabelsFromKeyword(keyword: String): List<String> {
        // The expanded keyword carries the appended alias values, so they can themselves hit the
        // indices; for a dictionary entry "K" → ["A", "B"], the query "go K" becomes "go K K A B".
        val expansion = expandKeyword(keyword, queryAliasIndex)
        val names = resolveLabels(expansion.keyword, pc5aData, provinceIndex, cityIndex, scenicAliasIndex)
        // The set keeps the matched names first and the expansion values after them, dropping any
        // value that already appears among the names.
        val merged = if (expansion.values.isNotEmpty()) {
            buildSet(names.size + expansion.values.size) {
                names.forEach { add(it) }
                expansion.values.forEach { add(it) }
            }.toList()
        } else {
            names
        }
        // Hit or miss is judged on the matched names only, so a "miss" line can be logged while
        // expansion values are still returned.
        if (names.isNotEmpty()) {
            DmpLog.debug(TAG, "resolveScenicLabelsFromKeyword hit, keyword=${expansion.keyword}, labelSize=${merged.size}")
        } else {
            DmpLog.debug(TAG, "resolveScenicLabelsFromKeyword miss, keyword=${expansion.keyword}")
        }
        // The cap is applied again because the appended expansion values can push a result of 300
        // names past the limit.
        return merged.take(MAX_LABEL_SIZE)
    }

    // ──────────────────────────────────────────────
    // Core matching logic
    // ──────────────────────────────────────────────

    /**
     * Core matching logic.
     * Priority: scenic aliases → cities → provinces → countries.
     */
    fun resolveLabels(
        keyword: String,
        data: Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>>,
        provinceAliasMap: Map<String, List<ProvinceEntry>>,
        cityAliasMap: Map<String, List<CityEntry>>,
        scenicAliasMap: Map<String, String>,
    ): List<String> {
        if (keyword.isBlank()) return emptyList()

        // Keeps names in first-seen order and drops names that repeat, for example a county that
        // shares its name with its city.
        val labels = LinkedHashSet<String>()

        // ── Priority 1: scenic aliases ──
        val scenicMatches = matchScenicAliases(keyword, scenicAliasMap)
        // A scenic hit returns straight away, so cities, provinces or countries also named in the
        // keyword add nothing.
        if (scenicMatches.isNotEmpty()) {
            scenicMatches.forEach { labels.add(it) }
            logMatches("scenic", scenicMatches, labels.size)
            return labels.take(MAX_LABEL_SIZE)
        }

        // ── Priority 2: cities ──
        val cityMatches = matchCities(keyword, cityAliasMap)
        if (cityMatches.isNotEmpty()) {
            cityMatches.forEach { addCityNames(labels, it) }
            // Several entries can share a city, so the log lists each city name once.
            logMatches("cities", cityMatches.map { it.city }.distinct(), labels.size)
            return labels.take(MAX_LABEL_SIZE)
        }

        // ── Priority 3: provinces ──
        val provinceMatches = matchProvinces(keyword, provinceAliasMap)
        if (provinceMatches.isNotEmpty()) {
            provinceMatches.forEach { addProvinceNames(labels, it) }
            logMatches("provinces", provinceMatches.map { it.province }.distinct(), labels.size)
            return labels.take(MAX_LABEL_SIZE)
        }

        // ── Priority 4: countries ──
        val countryMatches = matchCountries(keyword, data)
        if (countryMatches.isNotEmpty()) {
            addCountryNames(labels, countryMatches, data)
            logMatches("countries", countryMatches, labels.size)
        }

        // This is empty when no level matched.
        return labels.take(MAX_LABEL_SIZE)
    }

    private fun logMatches(category: String, matches: List<String>, labelSize: Int) {
        val sample = matches.joinToString(",")
        DmpLog.debug(TAG, "resolveLabels matched $category=${matches.size}, names=[$sample], labelSize=$labelSize")
    }

    /**
     * A county is added only when it is non-blank, and entries parsed from the array form have a
     * null county.
     */
    private fun addCityNames(labels: LinkedHashSet<String>, city: CityEntry) {
        labels.add(city.city)
        if (!city.county.isNullOrBlank()) labels.add(city.county)
        labels.addAll(city.scenic)
    }

    /**
     * Adds the whole subtree of the province: every city, every non-blank county and every scenic
     * name.
     */
    private fun addProvinceNames(labels: LinkedHashSet<String>, province: ProvinceEntry) {
        labels.add(province.province)
        for ((cityName, cityList) in province.cities) {
            labels.add(cityName)
            for ((countyName, scenicList) in cityList) {
                if (!countyName.isNullOrBlank()) labels.add(countyName)
                labels.addAll(scenicList)
            }
        }
    }

    private fun addCountryNames(
        labels: LinkedHashSet<String>,
        countries: List<String>,
        data: Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>>,
    ) {
        for (countryName in countries) {
            labels.add(countryName)
            val provinces = data[countryName] ?: continue
            for ((provinceName, cities) in provinces) {
                labels.add(provinceName)
                // Unlike the province level, city and county names are not added here; only the
                // country, its provinces and their scenic names are.
                for ((_, counties) in cities) {
                    for ((_, scenicList) in counties) {
                        labels.addAll(scenicList)
                    }
                }
            }
        }
    }

    // ──────────────────────────────────────────────
    // Index builders
    // ──────────────────────────────────────────────

    private fun buildProvinceIndex(
        data: Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>>,
    ): Map<String, List<ProvinceEntry>> {
        val index = LinkedHashMap<String, MutableList<ProvinceEntry>>()
        for ((_, provinces) in data) {
            for ((provinceName, cities) in provinces) {
                // The key is trimmed, but the entry keeps the raw name, and that raw name is what
                // ends up in the labels.
                val normalizedName = provinceName.trim()
                if (normalizedName.isNotEmpty()) {
                    index.getOrPut(normalizedName) { mutableListOf() }
                        .add(ProvinceEntry(provinceName, cities))
                }
            }
        }
        return index
    }

    private fun buildCityIndex(
        data: Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>>,
    ): Map<String, List<CityEntry>> {
        val index = LinkedHashMap<String, MutableList<CityEntry>>()
        for ((_, provinces) in data) {
            for ((_, cities) in provinces) {
                for ((cityName, counties) in cities) {
                    for ((countyName, scenicList) in counties) {
                        // One entry is made per county pair, and a city in array form yields a
                        // single entry with a null county.
                        val entry = CityEntry(cityName, countyName, scenicList)
                        val normalizedCity = cityName.trim()
                        if (normalizedCity.isNotEmpty()) {
                            index.getOrPut(normalizedCity) { mutableListOf() }.add(entry)
                        }
                        // Null or blank counties get no key of their own, and such an entry is
                        // reachable only through its city.
                        if (!countyName.isNullOrBlank()) {
                            val normalized = countyName.trim()
                            index.getOrPut(normalized) { mutableListOf() }.add(entry)
                        }
                    }
                }
            }
        }
        return index
    }

    private fun buildScenicAliasIndex(
        data: Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>>,
    ): Map<String, String> {
        val index = LinkedHashMap<String, String>()
        for ((_, provinces) in data) {
            for ((_, cities) in provinces) {
                for ((_, counties) in cities) {
                    for ((_, scenicList) in counties) {
                        for (scenicName in scenicList) {
                            val normalized = scenicName.trim()
                            if (normalized.isNotEmpty()) {
                                // A scenic name repeated elsewhere in the data rewrites the same
                                // value and keeps its first position, because reassigning a key
                                // does not reorder a LinkedHashMap.
                                index[normalized] = normalized
                            }
                        }
                    }
                }
            }
        }
        return index
    }

    // ──────────────────────────────────────────────
    // Keyword expansion
    // ──────────────────────────────────────────────

    /**
     * Expands alias keys found inside the keyword using the alias dictionary.
     * Returns the keyword with the matched keys and their values appended, together with
     * those unique, trimmed keys and values.
     */
    private fun expandKeyword(keyword: String, aliasMap: Map<String, List<String>>): ExpansionResult {
        // A blank keyword, or a dictionary that failed to load, passes through unchanged with no
        // values.
        if (keyword.isBlank() || aliasMap.isEmpty()) return ExpansionResult(keyword, emptyList())

        // Keys match as case-insensitive substrings in dictionary order, so several keys,
        // including overlapping ones, can match one keyword.
        val matchedKeys = aliasMap.keys.filter { alias ->
            keyword.contains(alias, ignoreCase = true)
        }
        if (matchedKeys.isEmpty()) {
            return ExpansionResult(keyword, emptyList())
        }

        val values = LinkedHashSet<String>()
        matchedKeys.forEach { acronym ->
            val trimmedKey = acronym.trim()
            if (trimmedKey.isNotEmpty()) {
                values.add(trimmedKey)
            }
            // The lookup uses the untrimmed key, because that is how it is stored in the
            // dictionary.
            aliasMap[acronym].orEmpty().forEach { value ->
                val trimmed = value.trim()
                if (trimmed.isNotEmpty()) {
                    values.add(trimmed)
                }
            }
        }
        // This happens only when every matched key and value is blank once trimmed.
        if (values.isEmpty()) {
            return ExpansionResult(keyword, emptyList())
        }
        val valueList = values.toList()
        DmpLog.debug(TAG, "expandKeyword hit, keys=[${matchedKeys.joinToString(",")}], values=[${valueList.joinToString(",")}]")
        return ExpansionResult(
            keyword = "$keyword ${valueList.joinToString(" ")}",
            values = valueList,
        )
    }

    // ──────────────────────────────────────────────
    // Match functions
    // ──────────────────────────────────────────────

    private fun matchCities(keyword: String, cityAliasMap: Map<String, List<CityEntry>>): List<CityEntry> {
        val matchedEntries = cityAliasMap
            .filterKeys { cityKey -> keyword.contains(cityKey, ignoreCase = true) }
            .values
            .flatten()

        // De-dup by (cityName, countyName)
        val seen = HashSet<String>()
        // HashSet.add returns false for a repeated key, so the filter keeps only the first
        // occurrence; a keyword naming both a city and one of its counties therefore yields that
        // entry once.
        return matchedEntries.filter { entry ->
            val key = "${entry.city}_${entry.county ?: ""}"
            seen.add(key)
        }
    }

    private fun matchCountries(
        keyword: String,
        data: Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>>,
    ): List<String> {
        // Country names are matched untrimmed and in the data's order, not in the order they
        // appear in the keyword.
        return data.keys.filter { countryName ->
            keyword.contains(countryName, ignoreCase = true)
        }
    }

    private fun matchProvinces(keyword: String, provinceAliasMap: Map<String, List<ProvinceEntry>>): List<ProvinceEntry> {
        val matchedEntries = provinceAliasMap
            .filterKeys { provinceKey ->
                // "吉林省" also matches a bare "吉林", unless the keyword names "吉林市"
                keyword.contains(provinceKey, ignoreCase = true) ||
                    (provinceKey == "吉林省" && keyword.contains("吉林", ignoreCase = true) && !keyword.contains("吉林市", ignoreCase = true))
            }
            .values
            .flatten()

        // De-dup by province name
        val seen = HashSet<String>()
        // Because de-duplication uses the province name, an equally named province under a later
        // country is dropped, and its cities are not added.
        return matchedEntries.filter { entry ->
            seen.add(entry.province)
        }
    }

    private fun matchScenicAliases(
        keyword: String,
        scenicAliasMap: Map<String, String>,
    ): List<String> {
        // Results follow index order rather than their position in the keyword.
        return scenicAliasMap
            .filterKeys { key -> keyword.contains(key, ignoreCase = true) }
            .values
            .distinct()
    }

    private fun extractStrings(array: JsonArray): List<String> {
        // Keeps only JSON primitives with non-blank text, so numbers and booleans become their
        // string form, while nulls, nested arrays and nested objects are skipped.
        return array.mapNotNull { element ->
            element.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.takeIf { it.isNotBlank() }
        }
    }

    // ──────────────────────────────────────────────
    // JSON loading and parsing
    // ──────────────────────────────────────────────

    fun parsePc5aJson(jsonStr: String): Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>> {
        // A syntax error, or a root that is not an object (asJsonObject throws), is reported and
        // yields an empty map.
        val root = try {
            JsonParser.parseString(jsonStr).asJsonObject
        } catch (e: Exception) {
            DmpLog.report(TAG, "parsePc5aJson parse error: ${e.message}")
            return emptyMap()
        }
        // Empty levels are pruned from the bottom up: cities with no entries go first, then
        // provinces left with no cities, then countries left with no provinces.
        return root.entrySet().associate { (countryName, countryElement) ->
            val provinces = countryElement.takeIf { it.isJsonObject }?.asJsonObject
                ?: return@associate countryName to emptyMap()

            countryName to provinces.entrySet().associate { (provinceName, provinceElement) ->
                val cities = provinceElement.takeIf { it.isJsonObject }?.asJsonObject
                    ?: return@associate provinceName to emptyMap<String, List<Pair<String?, List<String>>>>()

                provinceName to cities.entrySet().associate { (cityName, cityElement) ->
                    val entries = parseJsonEntry(cityElement)
                        .ifEmpty { return@associate cityName to emptyList() }
                    cityName to entries.toMutableList()
                }.filterValues { it.isNotEmpty() }
            }.filterValues { it.isNotEmpty() }
        }.filterValues { it.isNotEmpty() }
    }

    /**
     * Parses a single JsonElement entry.
     * Returns list of (countyName, scenicList) pairs.
     *   - JsonArray: list of scenic names → [(null, scenicList)]
     *   - JsonObject: each county key with a non-empty array → (countyName, scenicNames); other counties are skipped
     */
    private fun parseJsonEntry(element: JsonElement): List<Pair<String?, List<String>>> {
        return when {
            // An array whose items are all blank still yields one pair (null, []), so its city
            // survives the pruning with no scenic names.
            element.isJsonArray -> {
                val scenic = extractStrings(element.asJsonArray)
                listOf(null to scenic)
            }

            element.isJsonObject -> {
                // Counties whose value is not an array, or whose array has no usable names, are
                // dropped.
                element.asJsonObject.entrySet().mapNotNull { (countyName, countyEntry) ->
                    if (!countyEntry.isJsonArray) {
                        null
                    } else {
                        val names = extractStrings(countyEntry.asJsonArray)
                        if (names.isNotEmpty()) countyName to names else null
                    }
                }
            }

            else -> emptyList()
        }
    }

    private fun loadPc5aJson(): Map<String, Map<String, Map<String, List<Pair<String?, List<String>>>>>> {
        val jsonContent = JsonFileReader.readAssetFile("pc-5a.json")
        if (jsonContent.isBlank()) {
            DmpLog.report(TAG, "pc-5a.json is empty or missing")
            return emptyMap()
        }
        return parsePc5aJson(jsonContent)
    }

    private fun loadQueryAliasData(): Map<String, List<String>> {
        val jsonContent = JsonFileReader.readAssetFile("multi_address_abbr.json")
        if (jsonContent.isBlank()) {
            DmpLog.report(TAG, "multi_address_abbr.json is empty or missing")
            return emptyMap()
        }
        // TypeToken keeps the generic Map<String, List<String>> type so it is available at runtime
        // for deserialisation.
        val type = object : TypeToken<Map<String, List<String>>>() {}.type
        // A null parse result is replaced with an empty map, which turns keyword expansion off.
        return GsonHelper.fromJsonType(jsonContent, type) ?: emptyMap()
    }

    // ──────────────────────────────────────────────
    // Data structures
    // ──────────────────────────────────────────────

    /**
     * Parsed PC hierarchy:
     *   country → province → city → [(countyName, scenicList)]
     * countyName is null when the value is a JsonArray rather than JsonObject.
     */
    data class CityEntry(
        val city: String,
        val county: String?,
        val scenic: List<String>,
    )

    /**
     * Holds the raw province name together with its parsed city map, so addProvinceNames can walk
     * the subtree without another lookup.
     */
    data class ProvinceEntry(
        val province: String,
        val cities: Map<String, List<Pair<String?, List<String>>>>,
    )

    /**
     * The keyword is the expanded text sent on to matching, and the values are the trimmed, unique
     * keys and values that are appended to the result.
     */
    data class ExpansionResult(
        val keyword: String,
        val values: List<String>,
    )

    // ──────────────────────────────────────────────
    // Constants
    // ──────────────────────────────────────────────

    private const val MAX_LABEL_SIZE = 300
    private const val TAG = "Pc5aScenicResolver"
}
