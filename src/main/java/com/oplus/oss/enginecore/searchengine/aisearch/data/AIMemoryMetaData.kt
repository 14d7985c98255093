/*
 * Holds one memory record as Gson maps it to and from JSON, with one string property per key and
 * no logic of its own.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

data class AIMemoryMetaData(
    @SerializedName("chunkID")
    val chunkID: String?,
    @SerializedName("memoryId")
    val memoryId: String?,
    @SerializedName("dataText")
    val dataText: String?,
    @SerializedName("attachmentsPaths")
    val attachmentsPaths: String?,
    @SerializedName("attachmentsTexts")
    val attachmentsTexts: String?,
    @SerializedName("screenshot")
    val screenshot: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("summary")
    val summary: String?,
    @SerializedName("titleSummary")
    val titleSummary: String?,
    @SerializedName("labels")
    val labels: String?,
    @SerializedName("sceneType")
    val sceneType: String?,
    @SerializedName("keywords")
    val keywords: String?,
    @SerializedName("intent")
    val intent: String?,
    @SerializedName("appName")
    val appName: String?,
    @SerializedName("deeplink")
    val deeplink: String?,
    @SerializedName("dataCategory")
    val dataCategory: String?,
    @SerializedName("extraData")
    val extraData: String?,
    @SerializedName("subSceneData")
    val subSceneData: String?,
    @SerializedName("createdTime")
    val createdTime: String?,
    @SerializedName("updateTime")
    val updateTime: String?,
    @SerializedName("recycleTime")
    val recycleTime: String?,
    @SerializedName("notes")
    val notes: String?,
    @SerializedName("entitiesContents")
    val entitiesContents: String?,
    @SerializedName("schedulesTimes")
    val schedulesTimes: String?,
    @SerializedName("schedulesContents")
    val schedulesContents: String?,
    @SerializedName("docID")
    val docID: String?,
    @SerializedName("passthroughType")
    val passthroughType: String,
    @SerializedName("memoryType")
    val memoryType: String?
)
