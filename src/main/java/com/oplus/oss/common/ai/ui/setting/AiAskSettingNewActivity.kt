/*
 * AiAskSettingNewActivity inherits everything from AiAskSettingActivity, adding nothing.
 */
package com.oplus.oss.common.ai.ui.setting

class AiAskSettingNewActivity: AiAskSettingActivity()
