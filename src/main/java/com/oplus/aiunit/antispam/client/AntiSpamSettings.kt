package com.oplus.aiunit.antispam.client

import com.oplus.aisubsystem.core.client.ClientSettings

/**
 * Carries no settings of its own. It exists so that the builder produces this type rather than the
 * base ClientSettings.
 */
class AntiSpamSettings : ClientSettings() {

    /**
     * Builder class for [AntiSpamSettings]
     */
    class Builder : ClientSettings.Builder() {
        /**
         * Build the [AntiSpamSettings]
         */
        fun build() = buildSettings(AntiSpamSettings::class.java)

    }

    /**
     * Both overloads start from a fresh Builder, so settings applied in one call never carry over
     * to another.
     */
    companion object {
        /**
         * Build the default [AntiSpamSettings]
         */
        @JvmStatic
        fun build() = Builder().build()

        /**
         * Build the [AntiSpamSettings] with given settings from block
         *
         * @param block settings block
         * @return settings instance
         */
        @JvmStatic
        fun build(block: Builder.() -> Unit): AntiSpamSettings = Builder().apply(block).build()
    }
}
