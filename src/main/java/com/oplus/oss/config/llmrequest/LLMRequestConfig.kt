/*
 * Resolves the LLM request core config for one data type and keeps it in mConfig, which
 * getLLMRequestCoreConfig returns. With innerResource true, init first parses an LLMRequest.json
 * asset from a per-type directory and then falls back to the given default. If both give null,
 * construction throws IllegalConfigException with code 2009. With innerResource false, the default
 * is stored as it is, even when it is null.
 */
package com.oplus.oss.config.llmrequest

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.exception.IllegalConfigException
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.common.utils.processor.StringNormalization

class LLMRequestConfig {
  val dataType: String
  private var mConfig: LLMRequestCoreConfig? = null

  constructor(
      dataType: String,
      defaultConfig: LLMRequestCoreConfig?,
      innerResource: Boolean
  ) {
    this.dataType = dataType
    if (innerResource) {
      if (!this.init(defaultConfig)) {
        val err =
            "Init WorkConfig for "+dataType+" failed, service degradation"
        throw IllegalConfigException(err, 2009)
      }
    } else {
      // No asset lookup happens on this path, so a null default leaves the getter returning null.
      mConfig = defaultConfig
    }
  }

  /** 以其他配置对象的核心配置作为默认配置创建对象  */
  constructor(dataType: String, defaultConfig: LLMRequestConfig) : this(
      dataType, defaultConfig.mConfig, true)

  /**
   * Having no default, this constructor throws unless the asset yields a config.
   */
  constructor(dataType: String) : this(dataType, null, true)

  private fun init(defaultConfig: LLMRequestCoreConfig?): Boolean {
    this.mConfig = loadConfigFile(dataType)
    if (mConfig == null) {
      // The default is chosen whether the asset is missing or the parse result is null.
      mConfig = defaultConfig
    }
    return this.mConfig != null
  }

  private fun loadConfigFile(dataType: String): LLMRequestCoreConfig? {
    // The directory is "bypass#", then the dataType passed through StringNormalization.lowercase,
    // then "/". The file name is always LLMRequest.json.
    val fullFilePath =
        TRANS_PLACEHOLDER+StringNormalization.lowercase(dataType)+ "/"
    if (JsonFileReader.assetExists(
            ContextUtils.getContext().assets,
            "LLMRequest.json", fullFilePath)) {
      val configString =
          JsonFileReader.readAssetFileAtPath("LLMRequest.json",
              fullFilePath)
      DmpLog.info(
          TAG,
          "init, dataType: "+dataType+", path: "+fullFilePath +
              ", fileName: LLMRequest.json",)
      return GsonHelper.fromJson(
          configString, LLMRequestCoreConfig::class.java)
    } else {
      DmpLog.info(
          TAG,
          "init, resource: "+dataType+", path: "+fullFilePath +
              ", fileName: LLMRequest.json failed," +
              " using default one",)
      return null
    }
  }

  fun getLLMRequestCoreConfig(): LLMRequestCoreConfig? = mConfig

  companion object {
    private const val TAG = "LLMRequestConfig"
    private const val TRANS_PLACEHOLDER = "bypass#"
  }
}
