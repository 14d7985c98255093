/*
 * Local-app LIKE recall: uses the localApp resource id and pkg_name as primary field. It matches
 * the keyword against eleven columns in one OR clause: app name, pinyin, initials, other names,
 * shortcut names and per-locale indexes.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.config.OSSConfig

class LocalAppLikeRecallStrategy : AbstractLikeRecallStrategy() {
    override fun getIndexId(): Int {
        return OSSConfig.getInstance().getResourceId("localApp")
    }

    override fun getPrimaryField(): String? {
        return "pkg_name"
    }

    override fun getFieldName(): String =
        ("(" + this.buildLikeClause("app_nameCom") + " OR "
                + this.buildLikeClause("pinyin_indexCom") + " OR "
                + this.buildLikeClause("pinyin_initials_indexCom") + " OR "
                + this.buildLikeClause("other_name_indexCom") + " OR "
                + this.buildLikeClause("short_cut_nameCom") + " OR "
                + this.buildLikeClause("zh_hk_indexCom") + " OR "
                + this.buildLikeClause("zh_tw_indexCom") + " OR "
                + this.buildLikeClause("english_indexCom") + " OR "
                + this.buildLikeClause("uighur_indexCom") + " OR "
                + this.buildLikeClause("default_indexCom") + " OR "
                + this.buildLikeClause("eng_initials_indexCom") + ")")

    /**
     * Arguments bind to the ? placeholders by position, so a column added to or removed from
     * getFieldName needs the same change here; a null keyword yields %null%.
     */
    override fun buildKeywordArgs(keyword: String?): Array<String?> {
        // 创建 11 个参数（每个 LIKE 对应一个 ?）
        val pattern = "%$keyword%"
        return arrayOf<String?>(
            pattern,
            pattern,
            pattern,
            pattern,
            pattern,
            pattern,
            pattern,
            pattern,
            pattern,
            pattern,
            pattern
        )
    }
}
