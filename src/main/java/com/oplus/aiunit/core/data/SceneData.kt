/*
 * Holds a scene's name, support value, download type and download size, all read from a Bundle.
 */
package com.oplus.aiunit.core.data

import android.os.Bundle

class SceneData {
    var sceneName: String = ""

    private var support = 0

    private var downloadType = DownloadType.DOWNLOAD_NONE

    private var downloadSize: Long = 0


    /**
     * Fills this instance in place and returns it for chaining; missing keys fall back to an empty
     * name, support 0, type code 0 and size 0.
     */
    fun fromBundle(bundle: Bundle): SceneData {
        sceneName = bundle.getString("package::scene_name", "")
        this.support = bundle.getInt("ai::key::scene_support", 0)
        this.downloadType =
            DownloadType.getDownloadType(bundle.getInt("ai::key::scene_download_type", 0))
        this.downloadSize = bundle.getLong("ai::key::scene_download_size", 0)
        return this
    }

    fun getDownloadType(): DownloadType {
        return downloadType
    }

    fun getSupport(): Int {
        return support
    }

    public override fun toString(): String {
        return "SceneData(" +
                sceneName + ", " +
                support + ", " +
                downloadType + ", " +
                downloadSize + ")"
    }
}
