/*
 * Finds keyword hits in text and turns them either into sorted, merged character ranges or into a
 * cropped summary around those hits. The nested Builder collects keywords and summary settings,
 * and build copies them into a parser whose fields never change. getPosition and getContent both
 * search a lowercased copy of the content through calculatePosition, which gathers each keyword's
 * hits and passes them to merge. getContent then hands the merged ranges and the original text to
 * calculateContent to cut the summary. merge and posListToString are static and need no instance.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 对被检索的内容进行高亮解析，得到高亮Position、摘要等。
 *
 */
public class HighlightParser {
    private static final String TAG = "HighlightParser";
    /**
     * getPosition passes ORDER_BY_DEFAULT and keeps every hit. getContent passes ORDER_BY_KEYWORD,
     * under which hits that start before the first recorded hit are skipped.
     */
    private static final int ORDER_BY_DEFAULT = 0;
    private static final int ORDER_BY_KEYWORD = 1;

    /**
     * The parser's own copy of the builder's keyword list, filled once in the constructor.
     * Keywords are trimmed at search time, and blank ones are skipped.
     */
    private final List<String> mKeywords = new ArrayList<>();
    private final boolean mIsCrop;
    private final int mPrefixCount;
    private final int mSuffixCount;
    private final String mPreEllipsis;
    private final String mSufEllipsis;
    /**
     * Caps the hits taken per keyword. canDoWhile checks it only when mLimitTermHighlight is true,
     * and the builder default of 1 then allows one hit per keyword.
     */
    private final int mMaxHighlightCount;
    private final boolean mLimitTermHighlight;

    /**
     * setKeyword or setKeywords must have been called first, because the builder's keyword list
     * starts as null and is copied here with addAll.
     */
    private HighlightParser(Builder builder) {
        mIsCrop = builder.mIsCrop;
        mPrefixCount = builder.mPrefixCount;
        mSuffixCount = builder.mSuffixCount;
        mPreEllipsis = builder.mPreEllipsis;
        mSufEllipsis = builder.mSufEllipsis;
        mMaxHighlightCount = builder.mMaxHighlightCount;
        mKeywords.addAll(builder.mKeywords);
        mLimitTermHighlight = builder.mLimitTermHighlight;
    }

    /**
     * Expects ranges sorted by start and not touching, as merge returns them, and slices the
     * original content with them. Each range is copied whole. Text before the first range, between
     * ranges and after the last is kept whole when short; otherwise it is cut to mPrefixCount or
     * mSuffixCount characters plus an ellipsis. Returns null when positions is empty, so content
     * without a hit yields no summary.
     */
    private String calculateContent(List<Point> positions, String content) {
        int length = content.length();
        StringBuilder result = new StringBuilder();
        int tempEnd = 0;
        for (int i = 0; i < positions.size(); i++) {
            Point cur = positions.get(i);
            // 前区间
            if (i == 0) {
                // 如果开始位置在前缀个数之后，需要剪切字符串
                if (cur.x > mPrefixCount) {
                    result.append(mPreEllipsis);
                    result.append(content.substring(cur.x - mPrefixCount, cur.y));
                } else { // 开始位置在前缀个数之前
                    result.append(content.substring(0, cur.y));
                }
            } else {
                // tempEnd holds the previous range's end, so gap is the number of characters lying
                // between the two hits.
                int gap = cur.x - tempEnd;
                // 当前匹配的单词开始位置减去上个单词的结束位置大于（摘要前缀个数+摘要后缀个数）
                if (gap > mPrefixCount + mSuffixCount) {
                    result.append(content.substring(tempEnd, tempEnd + mSuffixCount));
                    result.append(mSufEllipsis);
                    result.append(content.substring(cur.x - mPrefixCount, cur.y));
                } else {
                    result.append(content.substring(tempEnd, cur.y));
                }
            }
            // 后区间
            if (i == positions.size() - 1) {
                // 如果结束位置加上后缀个数末尾位置前面，需要剪切字符串
                if (cur.y + mSuffixCount < length) {
                    result.append(content.substring(cur.y, cur.y + mSuffixCount));
                    result.append(mSufEllipsis);
                } else { // 结束位置加+后缀个数末尾位置之后
                    result.append(content.substring(cur.y));
                }
            }
            // Updated after both the leading and trailing steps, so that the next range measures
            // its gap from this end.
            tempEnd = cur.y;
        }
        if (result.length() > 0) {
            return result.toString();
        }
        return null;
    }

    /**
     * 根据关键字在内容中的位置返回顺序.
     *
     * @param content
     *            内容
     * @param keywords
     *            检索关键词
     * @return 按位置顺序返回
     */
    private List<Point> calculatePosition(String content, List<String> keywords, int orderBy) {
        // Searches each keyword again in the remainder after its previous hit. offset adds back
        // the characters already cut off, so stored points are absolute, end-exclusive (start,
        // end) pairs. Hits of all keywords are pooled before merge sorts and joins them.
        List<Point> points = new ArrayList<>();
        for (String keyword : keywords) {
            keyword = keyword.trim();
            if (keyword.isEmpty()) {
                continue;
            }
            String target = content;
            int loopIndex = 0;
            int index = BaseCutSubString.indexOf(target, keyword);
            int offset = 0;
            while (canDoWhile(target, loopIndex, index)) {
                target = target.substring(index + keyword.length());
                // points.get(0) is the first hit recorded, which comes from the earliest keyword
                // in list order that matched. It is not necessarily the leftmost hit. Skipped hits
                // do not increase loopIndex, so they do not use up the per-keyword limit.
                if (
                    ORDER_BY_KEYWORD == orderBy && points.size() != 0
                        && index + offset < points.get(0).x
                ) {
                    // 按关键词排序时，跳过首个命中位置之前的匹配
                    offset += index + keyword.length();
                    index = BaseCutSubString.indexOf(target, keyword);
                    continue;
                }
                loopIndex++;
                points.add(new Point(index + offset, index + keyword.length() + offset));
                offset += index + keyword.length();
                // 继续正常循环
                index = BaseCutSubString.indexOf(target, keyword);
            }
        }
        return merge(points);
    }

    /**
     * The search loop continues while the remainder is non-empty and the last search found a hit
     * (loc not negative). With the limit on, this keyword must also have taken fewer than
     * mMaxHighlightCount hits.
     */
    private boolean canDoWhile(String target, int index, int loc) {
        boolean isEnableIndex =
            mLimitTermHighlight ? target.length() > 0 && index < mMaxHighlightCount
                    : target.length() > 0;
        return isEnableIndex && loc >= 0;
    }

    /**
     * Sorts the given list in place by start, then walks it once. Each range is joined into the
     * last kept one when it starts at or before that range's end, so touching ranges such as (0,5)
     * and (5,7) become (0,7). Example: (2,5), (0,3), (9,10) sorts to (0,3), (2,5), (9,10) and
     * merges to (0,5), (9,10). Returns a new list, which is empty for null or empty input.
     */
    public static List<Point> merge(List<Point> points) {
        List<Point> list = new ArrayList<>();

        if (points == null) {
            return list;
        }
        int len = points.size();
        if (len == 0) {
            return list;
        }

        // 对起始数升序排序
        points.sort(new Comparator<Point>() {
            @Override
            public int compare(Point a, Point b) {
                return a.x - b.x;
            }
        });

        list.add(points.get(0));

        // 合并数
        for (int i = 0; i < len; i++) {
            int size = list.size();
            Point last = list.get(size - 1);
            Point cur = points.get(i);

            // 合并
            if (cur.x <= last.y) {
                list.remove(size - 1);
                // A new Point replaces last instead of last being changed, so Point objects taken
                // from the input list are never modified.
                list.add(new Point(last.x, Math.max(last.y, cur.y)));
            } else {
                // 直接添加
                list.add(cur);
            }
        }
        return list;
    }

    /**
     * Flattens ranges into one space-separated string of start and end values; for example, (0,3)
     * and (5,7) give 0 3 5 7. An empty list gives null.
     */
    public static String posListToString(List<Point> list) {
        if (list.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Point point : list) {
            sb.append(" ");
            sb.append(point.x);
            sb.append(" ");
            sb.append(point.y);
        }
        return sb.toString().trim();
    }

    /**
     * 获取结果的摘要等信息，返回null会屏蔽掉改行结果.
     *
     * @param content
     *            内容
     * @return 摘要
     */
    public String getContent(String content) {
        // Null, empty and whitespace-only content returns null. Without cropping, the content is
        // returned unchanged even if no keyword occurs. With cropping, hits found in the
        // lowercased copy slice the original string, and null is returned when nothing matched.
        if (content == null || content.length() == 0 || content.trim().equals("")) {
            return null;
        } else {
            if (!mIsCrop) {
                return content;
            }
            List<Point> list = calculatePosition(content.toLowerCase(), mKeywords, ORDER_BY_KEYWORD);
            return calculateContent(list, content);
        }
    }

    /**
     * 获取命中关键词在原内容中的位置.
     *
     * @param content
     *            内容
     * @return 位置
     */
    public List<Point> getPosition(String content) {
        // 内容为空，返回Point为null
        if (content == null) {
            return null;
        }
        // Returns merged, end-exclusive ranges found in a lowercased copy of content. The list is
        // non-null but empty when nothing matches.
        return calculatePosition(content.toLowerCase(), mKeywords, ORDER_BY_DEFAULT);
    }

    /**
     * Every setter returns the builder for chaining. Only the keywords have no usable default and
     * must be set before build.
     */
    public static final class Builder {
        private static final int DEFAULT_MAX_HIGHLIGHT_COUNT = 1;
        private static final int DEFAULT_PREFIX_COUNT = 5;
        private static final int DEFAULT_SUFFIX_COUNT = 5;
        private static final String DEFAULT_ELLIPSIS = "...";
        private static final boolean DEFAULT_HIGHLIGHT_COUNTER_IS_OPEN = true;

        List<String> mKeywords = null;
        boolean mIsCrop = true; // 是否剪切
        int mPrefixCount = DEFAULT_PREFIX_COUNT; // 前缀字符个数
        int mSuffixCount = DEFAULT_SUFFIX_COUNT; // 后缀字符个数
        String mPreEllipsis = DEFAULT_ELLIPSIS; // 前缀省略号
        String mSufEllipsis = DEFAULT_ELLIPSIS; // 后缀省略号
        int mMaxHighlightCount = DEFAULT_MAX_HIGHLIGHT_COUNT; // 高亮关键字最多数量
        boolean mLimitTermHighlight = DEFAULT_HIGHLIGHT_COUNTER_IS_OPEN; // 限制高亮开关

        /**
         * 获取高亮分析器实例.
         *
         * @return 高亮解释器
         */
        public HighlightParser build() {
            return new HighlightParser(this);
        }

        /**
         * 限制高亮的计数器接口，默认使用，限制高亮term在maxHighlightCount内.
         *
         * @param isOpen
         *            true为使用
         * @return HighlightParser.Builder
         */
        public Builder setHighlightCounter(boolean isOpen) {
            this.mLimitTermHighlight = isOpen;
            return this;
        }

        /**
         * 设置是否需要剪切.
         *
         * @param isCrop
         *            应该进行剪切，返回true，否则false
         * @return HighlightParser.Builder
         */
        public Builder setIsCrop(boolean isCrop) {
            this.mIsCrop = isCrop;
            return this;
        }

        /**
         * 设置摘要方式需要搜索的关键字.
         *
         * @param keyword
         *            单个关键词
         * @return HighlightParser.Builder
         */
        public Builder setKeyword(String keyword) {
            // Replaces any earlier keyword list with a new one-element list rather than adding to
            // it.
            List<String> keywords = new ArrayList<String>();
            keywords.add(keyword);
            this.mKeywords = keywords;
            return this;
        }

        /**
         * 设置支持多关键字.
         *
         * @param keywords
         *            多关键词
         * @return HighlightParser.Builder
         */
        public Builder setKeywords(List<String> keywords) {
            // Keeps the caller's list reference until build. The constructor then copies its
            // elements, so changes to that list after build do not reach the built parser.
            this.mKeywords = keywords;
            return this;
        }

        /**
         * 限制每个高亮term的最大命中数量.
         *
         * @param maxHighlightCount
         *            最大数量
         * @return HighlightParser.Builder
         */
        public Builder setMaxHighlightCount(int maxHighlightCount) {
            this.mMaxHighlightCount = maxHighlightCount;
            return this;
        }

        /**
         * 设置摘要前缀省略号.
         *
         * @param preEllipsis
         *            前缀省略号
         * @return HighlightParser.Builder
         */
        public Builder setPreEllipsis(String preEllipsis) {
            this.mPreEllipsis = preEllipsis;
            return this;
        }

        /**
         * 设置摘要前缀字符个数.
         *
         * @param prefixCount
         *            前缀字符个数
         * @return HighlightParser.Builder
         */
        public Builder setPrefixCount(int prefixCount) {
            this.mPrefixCount = prefixCount;
            return this;
        }

        /**
         * 设置摘要后缀省略号.
         *
         * @param sufEllipsis
         *            后缀省略号
         * @return HighlightParser.Builder
         */
        public Builder setSufEllipsis(String sufEllipsis) {
            this.mSufEllipsis = sufEllipsis;
            return this;
        }

        /**
         * 设置摘要后缀字符个数.
         *
         * @param suffixCount
         *            后缀字符个数
         * @return HighlightParser.Builder
         */
        public Builder setSuffixCount(int suffixCount) {
            this.mSuffixCount = suffixCount;
            return this;
        }
    }
}
