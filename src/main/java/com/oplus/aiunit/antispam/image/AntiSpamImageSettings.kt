/*
 * Creates AntiSpamImageSettings through a nested Builder. Both companion build methods start from
 * a fresh Builder, the block form applies the caller's changes first, and buildSettings receives
 * this class.
 */
package com.oplus.aiunit.antispam.image

import com.oplus.aisubsystem.core.client.ClientSettings

class AntiSpamImageSettings  : ClientSettings() {

    companion object {

        @JvmStatic
        fun build() = Builder().build()

        @JvmStatic
        fun build(block: Builder.() -> Unit): AntiSpamImageSettings {
            return Builder().apply(block).build()
        }
    }

    class Builder : ClientSettings.Builder() {
        fun build(): AntiSpamImageSettings {
            return buildSettings(AntiSpamImageSettings::class.java)
        }
    }
}
