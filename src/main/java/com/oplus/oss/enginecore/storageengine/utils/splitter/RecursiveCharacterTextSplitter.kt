/*
 * Splits text into chunks whose estimated token count stays under chunkSize, and reports where
 * each chunk sits in the source text. splitText drives the process: splitRecursive picks the first
 * separator found in the text and splits with splitBySeparator or splitKeepingSeparator. It packs
 * small pieces together through mergeSplits and recurses with the remaining separators on pieces
 * that are still too large. Sizes come from tokenCounter, which runs countTokens; countTokens
 * breaks text into words and scores each with countWordTokens using the rank tables. Compiled
 * patterns and word estimates are cached per instance, and the regex mode that splitText sets
 * stays in force for later calls.
 */
package com.oplus.oss.enginecore.storageengine.utils.splitter

import com.oplus.oss.common.utils.DmpLog
import java.util.regex.Pattern

/**
 * 文本分块器
 * @param separators 文本分块时使用的分隔符列表（按优先级排序）
 * @param disallowedChars 禁止作为独立块的字符集合（如空格、标点等，这些字符不会单独成块）
 */
class RecursiveCharacterTextSplitter(
    private var separators: List<String> = listOf("\n\n", "\n", "。", ".", "，", ",", " ", "、", "।", "¡", "¿", "?", "!", ""),
    private val disallowedChars: Set<Char> = setOf(' ', '.', '\n', '?', '!', '¡', '¿', '।', '、'),
    private var isSeparatorRegex: Boolean = false,
    private var chunkSize: Int = 512,
    private var chunkOverlap: Int = 0,
    private var keepSeparator: Boolean = true,
    private var estimateRank: Int = 6,
    private var isBilingual: Boolean = true
) {

    fun getChunkSize(): Int {
        return chunkSize
    }

    /**
     * 计算英文单词的 token 数
     * 使用启发式规则基于字符频率和位置估算 token
     *
     * 算法：
     * - 将每个字符编码为数字（a=1, b=2, ..., z=26）
     * - 根据编码规则将单词拆分为多个 token
     * - 某些字符序列会触发拆分（基于预定义的排名集合）
     */
    fun countWordTokens(word: String): Int {
        // 检查缓存
        lengthCache[word]?.let { return it }

        // Estimates tokens for one word by scanning forward and backward over the first and last
        // estimateRank characters, adding letter values (a=1 to z=26, anything else clamped to 0).
        // A running sum found in the rank set for that position resets the count to 1, and the
        // split point with the lowest combined count decides the result. For "cat", tokens becomes
        // [1,2,1] and rTokens [2,1,1,0], so the best split is index 2 and the method returns 1.
        val wordLen = word.length
        var ret = wordLen

        // 检查是否只包含英文字母
        val hasOnlyLetters = word.all { it in 'a'..'z' || it in 'A'..'Z' }

        // Only in bilingual mode does a word containing any non-ASCII-letter character fall back
        // to its length; otherwise uppercase and other characters still go through the estimate
        // with letter value 0.
        if (isBilingual && !hasOnlyLetters) {
            // 中文或其它非英文单词按字符数计算
            lengthCache[word] = ret
            return ret
        }

        // 前向搜索：从左到右
        val tokens = IntArray(wordLen) { i -> i + 1 }
        // Initialised to i + 1, so without any rank hit tokens[i] counts the characters from the
        // start up to i.
        var sum = 0
        for (i in 0 until wordLen) {
            if (i < estimateRank) {
                sum += (word[i].code - 96).coerceIn(0, 26)  // a=1, b=2, ..., z=26
                // forwardRanks and backwardRanks each hold six sets, so these lookups rely on
                // estimateRank staying at most six.
                if (forwardRanks[i].contains(sum)) {
                    tokens[i] = 1
                    continue
                }
            }
            if (i >= 1) {
                tokens[i] = tokens[i - 1] + 1
            }
        }

        // 后向搜索：从右到左
        val rTokens = IntArray(wordLen) { i -> wordLen - i } + 0
        // rTokens carries one extra trailing 0, so rTokens[i + 1] stays valid at i = wordLen - 1
        // and stands for an empty right part.
        sum = 0
        val lastIndex = wordLen - 1
        for (i in lastIndex downTo 0) {
            if (i >= wordLen - estimateRank) {
                sum += (word[i].code - 96).coerceIn(0, 26)
                if (backwardRanks[lastIndex - i].contains(sum)) {
                    rTokens[i] = 1
                    continue
                }
            }
            if (i < lastIndex) {
                rTokens[i] = rTokens[i + 1] + 1
            }
        }

        // 找到最优分割点
        var bestSplit = -1
        // Starting from rTokens[0] means "no split" (bestSplit -1) wins unless some split gives
        // strictly fewer tokens. On an empty word nothing loops and the result is 0.
        var minTokens = rTokens[0]
        for (i in 0 until wordLen) {
            val sliceTokens = tokens[i] + rTokens[i + 1]
            if (sliceTokens < minTokens) {
                minTokens = sliceTokens
                bestSplit = i
            }
        }

        // 计算前后左右字部分的 token 数
        ret = 0
        // The result counts 1 for a left part only when the split lies past index 0. A right part
        // adds 1 when its backward count is below its length, plus (rTokens - 1) / 3 using integer
        // division.
        if (bestSplit > 0) ret++
        if (bestSplit + 1 < wordLen) {
            if (rTokens[bestSplit + 1] < wordLen - bestSplit - 1) ret++
            ret += (rTokens[bestSplit + 1] - 1) / 3
        }

        lengthCache[word] = ret
        return ret
    }

    /** 编译正则表达式模式（带缓存） */
    fun compilePattern(pattern: String): Pattern {
        // Patterns are cached by their raw text, while the compiled form wraps that text in a
        // capturing group.
        patternCache[pattern]?.let { return it }
        val compiled = Pattern.compile("($pattern)")
        patternCache[pattern] = compiled
        return compiled
    }

    /** 连接 text 列表为单个字符串 */
    fun joinChunks(docs: List<String>, separator: String): String {
        return docs.joinToString(separator)
    }

    /** 计算字符串的 token 数 */
    fun countTokens(text: String): Int {
        var totalTokens = 0
        val words: List<String>
        // The word-splitting mode depends on isSeparatorRegex, which is left over from the last
        // splitText call. When it is set, text is split on whitespace runs; otherwise it goes
        // through bilingual or plain whitespace scanning.
        if (isSeparatorRegex) {
            words = text.split("\\s+".toRegex()).filter { it.isNotEmpty() }
        } else if (isBilingual) {
            // 双语模式：在空白处以及英文字母与其它字符的交界处切分（空白字符不计入任何段）
            val parts = mutableListOf<String>()
            val builder = StringBuilder()
            var lastIsLetter = false
            for (ch in text) {
                val isLetter = ch in 'a'..'z' || ch in 'A'..'Z'
                if (ch.isWhitespace()) {
                    if (builder.isNotEmpty()) {
                        parts.add(builder.toString())
                        builder.clear()
                    }
                    lastIsLetter = false
                    continue
                } else if (isLetter != lastIsLetter) {
                    if (builder.isNotEmpty()) {
                        parts.add(builder.toString())
                        builder.clear()
                    }
                    lastIsLetter = isLetter
                }
                builder.append(ch)
            }
            if (builder.isNotEmpty()) {
                parts.add(builder.toString())
            }
            words = parts
        } else {
            // 默认按空格分割
            val parts = mutableListOf<String>()
            val builder = StringBuilder()
            for (ch in text) {
                if (ch.isWhitespace()) {
                    if (builder.isNotEmpty()) {
                        parts.add(builder.toString())
                        builder.clear()
                    }
                } else {
                    builder.append(ch)
                }
            }
            if (builder.isNotEmpty()) {
                parts.add(builder.toString())
            }
            words = parts
        }

        // 计算总 token 数：各单词 token 之和，且不少于单词数的 1.33 倍
        for (word in words) {
            totalTokens += countWordTokens(word)
        }
        // Applies a floor of 1.33 tokens per word: any single-letter word scores 0, yet ten of
        // them still give (10 * 1.33).toInt() = 13.
        return maxOf(totalTokens, (words.size * 1.33).toInt())
    }

    /** 合并分割为有重叠的块 */
    fun mergeSplits(splits: List<String>, separator: String): List<String> {
        // The separator's cost is added between pieces, never before the first piece in a chunk.
        val separatorLen = countTokens(separator)
        val docs = mutableListOf<String>()
        var currentDoc = mutableListOf<String>()
        var total = 0

        for (d in splits) {
            val len = tokenCounter(d)
            // Emits the current chunk when adding this piece would exceed chunkSize. Example: with
            // chunkSize 5, overlap 0, an empty separator and 2-token pieces a, b, c, the pieces a
            // and b total 4 and c would make 6. So "ab" is emitted, both pieces are dropped, and c
            // starts the next chunk, giving ["ab", "c"].
            if (total + len + (if (currentDoc.isNotEmpty()) separatorLen else 0) > chunkSize) {
                if (currentDoc.isNotEmpty()) {
                    docs.add(joinChunks(currentDoc, separator))
                    // 处理重叠：移除前面的 token 直到满足重叠要求
                    while (total > chunkOverlap || (total + len + (if (currentDoc.isNotEmpty()) separatorLen else 0) > chunkSize && total > 0)) {
                        // Drops leading pieces until the kept tail is within chunkOverlap and
                        // leaves room for the incoming piece. The separator cost is subtracted
                        // only while another piece remains, which mirrors how it was added.
                        total -= tokenCounter(currentDoc[0]) + (if (currentDoc.size > 1) separatorLen else 0)
                        currentDoc.removeAt(0)
                    }
                }
            }
            currentDoc.add(d)
            total += len + (if (currentDoc.size > 1) separatorLen else 0)
        }
        // The last chunk is always emitted, so an empty splits list yields one empty string.
        docs.add(joinChunks(currentDoc, separator))
        return docs
    }

    /** 递归使用分隔符分割文本 */
    fun splitRecursive(text: String, separators: List<String>): List<String> {
        val finalChunks = mutableListOf<String>()
        // If no candidate is found and none is empty, the last separator is used and no further
        // separators are left.
        var separator = separators.last()
        var newSeparators = listOf<String>()
        // 找到文本中实际存在的分隔符
        for ((index, candidate) in separators.withIndex()) {
            val escapedSeparator = candidate
            // An empty candidate ends the search and splits the text per code point. It leaves
            // newSeparators empty, so those single characters are never split again.
            if (candidate.isEmpty()) {
                separator = candidate
                break
            }
            val found = if (isSeparatorRegex) {
                Regex(escapedSeparator).containsMatchIn(text)
            } else {
                text.indexOf(escapedSeparator) != -1
            }
            if (found) {
                separator = candidate
                // Only the separators after the chosen one are passed down, so deeper levels try
                // only lower-priority separators.
                newSeparators = separators.subList(index + 1, separators.size)
                break
            }
        }

        val finalSeparator = separator
        // 根据分隔符和配置分割文本
        val splits = if (isSeparatorRegex) {
            splitKeepingSeparator(text, finalSeparator, keepSeparator)
        } else {
            splitBySeparator(text, finalSeparator, keepSeparator)
        }

        // 递归处理每个 split
        val goodSplits = mutableListOf<String>()
        // With keepSeparator the separator is already attached to each piece, so pieces are joined
        // with nothing.
        val mergeChar = if (keepSeparator) "" else separator
        for (s in splits) {
            // A piece exactly chunkSize tokens long counts as too large, so it goes to recursion
            // or straight to the output.
            if (tokenCounter(s) < chunkSize) {
                // split 在 chunk_size 内，添加到 goodSplits 待合并
                goodSplits.add(s)
            } else {
                // split 超过 chunk_size
                if (goodSplits.isNotEmpty()) {
                    // 合并 goodSplits 并添加到最终结果
                    finalChunks.addAll(mergeSplits(goodSplits, mergeChar))
                    goodSplits.clear()
                }
                if (newSeparators.isEmpty()) {
                    // 没有更多分隔符，直接添加 split
                    finalChunks.add(s)
                } else {
                    // 递归分割
                    finalChunks.addAll(splitRecursive(s, newSeparators))
                }
            }
        }
        // 处理剩余的 goodSplits
        if (goodSplits.isNotEmpty()) {
            finalChunks.addAll(mergeSplits(goodSplits, mergeChar))
        }
        return finalChunks
    }


    /**
     * 递归分割文本
     * @param text 原始文本
     * @param isRegex 是否使用正则表达式作为分隔符
     * @return 分块后的文本片段
     */

    fun splitText(text: String, isRegex: Boolean = false): List<TextChunk> {
        // Sets the regex mode on the instance, so it also applies to later countTokens calls made
        // outside splitText.
        isSeparatorRegex = isRegex

        // 调用内部分割方法，使用配置的分隔符列表
        val chunks = splitRecursive(text, separators)
        val chunksIndex = mutableListOf<TextChunk>()
        var searchFrom = 0
        for (chunk in chunks) {
            // Chunks come in text order, so each search starts just after the previous chunk's
            // start, which keeps repeated or overlapping chunk text at its own position.
            val start = text.indexOf(chunk, searchFrom)
            // A chunk that cannot be found gets start and end of -1 and is logged, then dropped by
            // the filter below. searchFrom only advances on a match.
            if (start != -1) searchFrom = start + 1
            val end = if (start == -1) start else start + chunk.length
            if (start == -1 || end == -1) {
                DmpLog.error("RecursiveCharacterTextSplitter", "find start & end failed,pls check split")
            }
            chunksIndex.add(TextChunk(chunk, start, end))
        }

        // 过滤掉无效的段
        val validChunks: MutableList<TextChunk> = mutableListOf()
        // A kept chunk must have found positions, contain non-whitespace, not equal a separator,
        // and have at least one character outside disallowedChars. A chunk made only of "." or
        // "?!" is therefore removed.
        for (chunk in chunksIndex) {
            // 检查起始和结束位置是否有效
            if (chunk.startIndex != -1 && chunk.endIndex != -1) {
                // 检查文本是否有效（不为空、不在分隔符列表、不包含被禁止的字符）
                if (chunk.text.isNotBlank() &&
                    chunk.text !in separators &&
                    chunk.text.any { it !in disallowedChars }
                ) {
                    validChunks.add(chunk)
                }
            }
        }

        return validChunks
    }

    // 分割器属性
    private var backwardRanks: List<Set<Int>> = listOf(
        setOf(1, 5),
        setOf(3, 5, 7, 9, 11, 13, 15, 17, 18, 19, 21, 22, 23, 24, 26, 27, 29, 35),
        setOf(4, 16, 19, 26, 30, 31, 32, 34, 35, 39, 41, 42, 43, 44, 47, 48, 49, 52, 56, 57, 58, 59),
        setOf(13, 21, 25, 26, 31, 35, 36, 38, 39, 40, 44, 45, 46, 47, 48, 50, 51, 57, 60, 64, 68, 70),
        setOf(64, 66, 67, 68, 69, 72, 75, 76, 47, 79, 49, 50, 51, 84, 55, 56, 58, 62),
        setOf(67, 70, 71, 80, 82)
    )

    /**
     * Entry k of each table is the set of running letter sums at position k from the start
     * (forwardRanks) or from the end (backwardRanks) that reset the running count to 1.
     */
    private var forwardRanks: List<Set<Int>> = listOf(
        setOf(25, 15),
        setOf(33, 5, 35, 37, 10, 43, 12, 13, 14, 15, 45, 17, 19, 23, 25, 28, 29, 31),
        setOf(10, 13, 17, 18, 22, 23, 24, 26, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 48, 50, 54, 55, 58),
        setOf(20, 21, 23, 25, 27, 28, 33, 37, 38, 40, 42, 43, 46, 47, 50, 52, 54, 55, 56, 57, 60, 61, 62, 64, 67, 76),
        setOf(65, 67, 70, 43, 76, 79, 85, 88, 57, 58, 59, 60, 62, 63),
        setOf(64, 68, 74, 75, 93)
    )

    private var patternCache: MutableMap<String, Pattern> = mutableMapOf()  // 编译的 Pattern 缓存
    /**
     * Word estimates are kept for the life of the instance and never evicted.
     */
    private var lengthCache: MutableMap<String, Int> = mutableMapOf()  // 长度计算缓存

    /**
     * Used for every size check in mergeSplits and splitRecursive, while the separator cost in
     * mergeSplits goes through countTokens directly.
     */
    private var tokenCounter: (String) -> Int = { countTokens(it) }  // Token 计数器
    private var charCounter: (String) -> Int = { it.length }  // 字符计数器


    /** 使用分隔符分割文本，根据 keepSeparator 选项决定如何处理分隔符 */
    fun splitBySeparator(text: String, separator: String, keepSeparator: Boolean): List<String> {
        // An empty separator splits the text into code points, so surrogate pairs stay whole.
        return if (separator.isNotEmpty()) {
            when {
                // 保留分隔符：将分隔符添加到每个块的末尾
                keepSeparator -> {
                    val splits = text.split(separator)
                    // Every piece but the last gets the separator back. "a\nb\n" splits to "a",
                    // "b", "" and becomes "a\n", "b\n", "" before empty pieces are filtered out.
                    splits.dropLast(1).map { "$it$separator" } + splits.last()
                }
                // 不保留分隔符：简单分割
                else -> text.split(separator)
            }.filter { it.isNotEmpty() }
        } else {
            // 空分隔符：按字符分割（支持 Unicode）
            text.codePoints().toArray().map { String(Character.toChars(it)) }.toList()
        }
    }

    /** 使用正则表达式分隔符分割文本，根据 keepSeparator 决定是否保留 */
    fun splitKeepingSeparator(text: String, separator: String, keepSeparator: Boolean): List<String> {
        return if (separator.isNotEmpty()) {
            when {
                // 保留分隔符：将每个分隔符添加到其前面的块
                keepSeparator -> {
                    val matcher = compilePattern(separator).matcher(text)
                    val parts = mutableListOf<String>()
                    // Each part runs from the end of the previous match through the end of the
                    // current one, so "a.b" with separator "\\." gives "a." and "b". Text after
                    // the final match is added only if any remains.
                    val last = matcher.let {
                        var last = 0
                        while (it.find()) {
                            parts.add(text.substring(last, it.end()))
                            last = it.end()
                        }
                        last
                    }
                    if (last < text.length) parts.add(text.substring(last))
                    parts
                }
                // 不保留分隔符：简单分割
                else -> separator.toRegex().split(text).filter { it.isNotEmpty() }
            }
        } else {
            // 空分隔符：按字符分割（支持 Unicode）
            text.codePoints().toArray().map { String(Character.toChars(it)) }.toList()
        }
    }


}
