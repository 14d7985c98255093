/*
 * Text helpers that turn Markdown into plain text, pull bold terms out of it, read a caller field
 * from JSON, compare three-part versions, mask URL-like paths, and normalise or hash strings. The
 * Markdown helpers are regex passes over the whole text. The other members share nothing beyond
 * the compiled patterns and tables kept on the object.
 */
package com.oplus.oss.common.utils

import android.text.TextUtils
import org.json.JSONObject
import java.security.MessageDigest
import java.util.regex.Pattern

object MarkdownUtils {

    private val headingPrefixRegex = Regex("^(?:[-+]\\s*)?#+\\s+")
    private val headingRegex = Regex("([-+*]?\\s*#+\\s*)")
    private val boldRegex = Regex("(\\*\\*|__)(.*?)\\1")
    private val italicRegex = Regex("(\\*|_)(.*?)\\1")
    private val bulletListRegex = Regex("(?m)^([ \\t]*[-+*]\\s+)")
    private val orderedListRegex = Regex("(\\s*\\d+\\.\\s+)")
    private val headingMarkRegex = Regex("(?m)^([ \\t]*[-+*]+#*\\s*)")
    private val markRegex =  Regex("(?m)^([ \\t]*[-+*#]+\\s*)")
    private val markupRegex = Regex("(?<!\\*)(?<!_)[-+*#]+\\s*(?![\\w*_])") // 防误伤文本中的 * _
    private val boldTermRegex = Regex("\\*\\*([^*]+(?:\\*[^*]+)*)\\*\\*")
    private val termSplitRegex = Regex("[，。、：；,：;《》]|(?<!\\w)\\.|\\.(?!\\w)")

    @JvmStatic
    fun stripHeadings(markdownText: String): String {
        if (markdownText.isEmpty()) return markdownText
        // Per line, drops one leading heading marker with an optional "-" or "+" before it, so "-
        // ## Title" becomes "Title"; "#Title" with no space is left alone.
        return markdownText.lineSequence()
            .map { line -> line.replace(headingPrefixRegex, "") }
            .joinToString("\n")
    }

    @JvmStatic
    fun stripEmphasis(markdownText: String): String {
        if (markdownText.isEmpty()) return markdownText

        var result = markdownText
        // 第一步：去除成对的 **text** 或 *text*，保留内容
        val emphasisRegexes = listOf(boldRegex, italicRegex)
        // 第二步：去除标题、列表等标记
        val blockRegexes = listOf(headingRegex, bulletListRegex, headingMarkRegex, markRegex)

        // Emphasis is unwrapped first because the block regexes below remove a run of * that
        // starts a line and would drop the pairing.
        for (regex in emphasisRegexes) {
            // Keeps only the inner text, so "**Note** and _x_" becomes "Note and x".
            result = regex.replace(result) { it.groups[2]?.value ?: "" }
        }

        // Applied in list order; headingRegex has no line anchor, so a run of "#" and the spaces
        // after it goes anywhere in a line, while the other three strip marker runs only at line
        // starts.
        for (regex in blockRegexes) {
            result = regex.replace(result, "")
        }

        return result
    }


    @JvmStatic
    fun extractBoldTerms(md: String?): List<String> {
        if (md.isNullOrEmpty()) return mutableListOf()
        val result = mutableListOf<String>()

        // Each match spans "**...**" whose content may hold single asterisks but not a double one.
        boldTermRegex.findAll(md).forEach { matchResult ->
            val content = matchResult.groupValues[1]
            // Splits on Chinese and ASCII punctuation and on periods not between word characters:
            // "**a, b. v1.2**" gives ["a", "b", "v1.2"].
            content.split(termSplitRegex)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { result.add(it) }
        }
        return result
    }

    @JvmStatic
    fun callerFromJson(jsonStr: String): String {
        // Any failure, whether malformed JSON or a missing "extend" object or "caller" key, is
        // logged and yields an empty string.
        return try {
            JSONObject(jsonStr)
                .getJSONObject("extend")
                .getString("caller")
        } catch (e: Exception) {
            DmpLog.error("StringUtils", "getCallerFromJson error: ${e.message}")
            ""
        }
    }
    /**
     * Matches a scheme word, an ASCII or full-width colon, an optional space, up to three slashes
     * or escaped slashes, then a run of path characters with an optional trailing space, comma or
     * brace.
     */
    private val urlPattern: Pattern = Pattern.compile("(content|android|http|https|file|path\\s|path){1}(：|:){1}(\\s){0,1}(/|\\\\/){0,3}[\\\\//a-zA-Z_.\u4e00-\u9fa5#0-9-?=&%@+~]{1,}[\\s,\\}]{0,1}")
    private val urlSchemes = arrayOf("content", "android", "http", "https", "file", "path")
    val stopWords = listOf(
        "a", "an", "and", "are", "as", "at", "be", "but", "by", "for", "if", "in", "into", "is", "it", "no", "not", "of",
        "on", "or", "such", "that", "the", "their", "then", "there", "these", "they", "this", "to", "was", "will", "with",
        "how", "i"
    )
    /**
     * Tokens that normalizeArrows replaces, ignoring case.
     */
    val replacements = mapOf(
        "[↵]" to " "
    )
    @JvmStatic
    fun compareVersion(version1: String?, version2: String?): Int {
        if (version1.isNullOrBlank() || version2.isNullOrBlank()) return 2
        // The return inside map leaves compareVersion itself, so any non-numeric part gives 2.
        val v1Parts = version1.split(".").map { it.toIntOrNull() ?: return 2 }
        val v2Parts = version2.split(".").map { it.toIntOrNull() ?: return 2 }
        // 2 also covers blank input and anything but exactly three parts; otherwise parts compare
        // left to right, e.g. "3.1.0" against "3.0.9" returns 1 at the second part.
        if (v1Parts.size != 3 || v2Parts.size != 3) return 2
        for (i in 0..2) {
            if (v1Parts[i] > v2Parts[i]) return 1
            if (v1Parts[i] < v2Parts[i]) return -1
        }
        return 0 // Equal
    }

    @JvmStatic
    fun isVersionAtMost300(version: String?): Boolean {
        val result = compareVersion(version, "3.0.0")
        // True for 3.0.0 and anything above it; invalid versions, which give 2, return false.
        return result == 1 || result == 0
    }

    @JvmStatic
    fun maskUrls(text: String): String {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        var maskedText = text

        // The first scheme found anywhere in the text triggers one scan with the shared pattern,
        // which matches every scheme, and the method returns right after it.
        for (scheme in urlSchemes) {
            if (text.contains(scheme)) {
                val matcher = urlPattern.matcher(text)
                while (matcher.find()) {
                    var url = matcher.group().trim().trimEnd('}', ',', '/') // 去掉末尾的闭花括号、逗号和斜杠
                    url = matcher.group().trim().trimEnd('}', ',', '/') // 去掉末尾的闭花括号、逗号和斜杠
                    var filename = url.replace("//", "__DOUBLE_SLASH__")
                    if (filename.contains("/")) {
                        filename = url.substring(url.lastIndexOf("/"), url.length)
                        maskedText = maskedText.replace(url, "***" + filename)
                    } else {
                        maskedText = maskedText.replace(url, "***")
                    }
                }
                return maskedText
            }
        }
        return text
    }

    @JvmStatic
    fun String.normalizeArrows(): String {
        return replacements.entries.fold(this) { acc, (pattern, replacement) ->
            acc.replace(pattern, replacement, ignoreCase = true)
        }
    }

    @JvmStatic
    fun String.md5Hex(): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 32-character digest of the UTF-8
        // bytes.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
