/*
 * Chooses cloud endpoints from the debugEnv value in LogSwitch. buildUrl picks a server and a
 * tenant code from the context's string resources. For a given method, it joins an inference host
 * with the path from getPathForMethod, then an optional action subPath, then a query flag for some
 * environments. isTestEnv reports true only for debugEnv 1 or 4.
 */
package com.oplus.persona.common.aiclient

import android.content.Context
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.aibase.CloudAction
import com.oplus.persona.common.log.LogSwitch
import com.oplus.persona.common.log.PsnLog

object CloudEnvRouter {
    fun isTestEnv(): Boolean {
        val debugEnv = LogSwitch.instance.debugEnv
        return debugEnv == 1 || debugEnv == 4
    }

    fun buildUrl(
        context: Context? = null,
        method: String? = null,
        action: CloudAction? = null
    ): Pair<String, String> {
        val prodServer = "https://test.service.example/"
        val preServer = "https://staging.service.example/"
        // server keeps this value when context is null or when debugEnv is outside 1 to 5.
        var server = "https://api.service.example/"
        var tenantId = ""
        if (context != null) {
            tenantId = context.getString(R.string.code_dm)
            // Env 3 shares the test tenant and host here but gets its own inference host below.
            when (LogSwitch.instance.debugEnv) {
                1, 3, 4 -> {
                    tenantId = context.getString(R.string.code_test_dm)
                    server = prodServer
                }
                2, 5 -> {
                    tenantId = context.getString(R.string.code_dm)
                    server = preServer
                }
            }
        }

        var actionUrl = ""
        if (method != null) {
            // For env 1 to 5 the host does not depend on context. For any other value it falls
            // back to server, so it depends on whether context was given.
            val inferenceServer = when (LogSwitch.instance.debugEnv) {
                1, 4 -> {
                    prodServer
                }
                2, 5 -> {
                    preServer
                }
                3 -> {
                    "https://test.service.example/crypt/"
                }
                else -> {
                    server
                }
            }

            // An unknown method gives an empty path, so actionUrl becomes the bare host plus any
            // subPath.
            val path = getPathForMethod(method)
            actionUrl = inferenceServer + path

            val params = action?.subPath
            if (!params.isNullOrEmpty()) {
                actionUrl += "/$params"
            }
            // Environments 4 and 5 are routed through the pcc variant
            if (LogSwitch.instance.debugEnv == 4 || LogSwitch.instance.debugEnv == 5) {
                actionUrl += "?env=pcc"
            }

            PsnLog.instance.debug("CloudEnvRouter", "actionUrl = $actionUrl")
        }

        return Pair(actionUrl, tenantId)
    }

    /**
     * Maps a method constant to a relative path with no leading slash, since every host ends in
     * one. Unknown methods log a warning and return an empty string.
     */
    fun getPathForMethod(method: String): String {
        return try {
            when (method) {
                "method_request_single_entities" -> "memspace/api/v1/entity/stream"
                "method_request_memories_refactor" -> "memspace/api/v1/tidyup/memory/stream" // 文本记忆瘦身
                "method_request_poi" -> "memspace/api/v1/place/text" // 文本位置识别
                "method_request_add_impress" -> "personal/impression/async/create" // 画像：采集
                "method_request_query_impress" -> "personal/impression/list" // 画像：查询
                "method_request_delete_impress" -> "personal/impression/async/delete" // 画像：删除
                "method_request_gen_persona" -> "personal/persona/async/generate/breeno-memory-persona" // persona：画像采集，异步
                "method_request_poll_persona" -> "personal/engine/query" // persona：查询query
                "method_request_poll_impress" -> "personal/impression/async/result/query" // 画像：查询异步结果
                "method_query_account_status" -> "personal/user/account/status/query" // 查询账号状态
                "method_query_snapshot_existed" -> "personal/impression/snapshot/exist" // 检查画像快照是否存在
                "method_clean_impress_portrait" -> "personal/user/application/logout" // 退出登录删除画像

                else -> {
                    PsnLog.instance.warn("CloudEnvRouter", "process: unknown method:$method")
                    ""
                }
            }
        } catch (e: Throwable) {
            PsnLog.instance.errorWithThrowable("CloudEnvRouter", "process exception", e)
            ""
        }
    }
}
