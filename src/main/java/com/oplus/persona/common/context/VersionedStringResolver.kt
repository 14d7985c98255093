/*
 * Picks one string per name from resource string arrays, based on the device SDK level and the
 * version from OplusVersionChecker. Each lazy property reads its array through
 * AppContextHolder.context the first time it is read, so the context must be set before then, and
 * the chosen value is kept for the life of the process. Every lookup goes through resolve and
 * pickVersioned, which check entries in array order.
 */
package com.oplus.persona.common.context

import android.os.Build
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.ext.getStringArraySafe
import com.oplus.persona.common.os.OplusVersionChecker

object VersionedStringResolver {
    object ServiceNames {
        private val oifaceServiceName: String by lazy {
            resolve(
                AppContextHolder.context.getStringArraySafe(R.array.service_oiface)
            )
        }

        val horaeName: String by lazy { "horae" }
    }

    object DescriptorNames {
        private val powerManagerActivity: String by lazy {
            resolve(
                AppContextHolder.context.getStringArraySafe(
                    R.array.class_activity_power_manager
                )
            )
        }

        private val cleanActivity: String by lazy {
            resolve(
                AppContextHolder.context.getStringArraySafe(
                    R.array.class_activity_clean
                )
            )
        }

        private val receiverMedia: String by lazy {
            resolve(
                AppContextHolder.context.getStringArraySafe(
                    R.array.class_receiver_media
                )
            )
        }

        private val oifaceDescriptor: String by lazy {
            resolve(
                AppContextHolder.context.getStringArraySafe(
                    R.array.class_oiface_descriptor
                )
            )
        }

        val horaeDescriptor: String by lazy {
            resolve(
                AppContextHolder.context.getStringArraySafe(
                    R.array.class_horae_descriptor
                )
            )
        }
    }

    private fun resolve(candidates: Array<String>): String {
        return candidates.pickVersioned()
    }

    // Entries are "minSdk|minOsVersion|value"; the first entry whose requirements are met wins.
    private fun Array<String>.pickVersioned(): String {
        for (raw in this) {
            // The limit of 3 keeps any further "|" inside the value part.
            val parts = raw.split("|", limit = 3)
            // A malformed entry ends the scan instead of being skipped, so later entries are not
            // checked and the empty string is returned.
            if (parts.size != 3) {
                break
            }
            val minSdk = parts[0].toIntOrNull()
            val minOs = parts[1].toIntOrNull()
            // An entry is skipped when either number does not parse or the device SDK is below
            // minSdk. Example: on SDK 29 with version 11, "30|12|A" is skipped here, and "29|11|B"
            // passes and returns B at the next check.
            if (minSdk == null || isSdkBelow(minSdk) || minOs == null) {
                continue
            }
            val currentOs = OplusVersionChecker.getSafeValbeRenVersion()
            if (currentOs >= minOs) {
                return parts[2]
            }
        }
        // Reached when the array is empty, when every entry is skipped, or when a malformed entry
        // stops the scan.
        return ""
    }

    private fun isSdkBelow(level: Int): Boolean = Build.VERSION.SDK_INT < level
}
