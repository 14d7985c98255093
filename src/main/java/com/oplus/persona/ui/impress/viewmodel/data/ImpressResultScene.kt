package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : ImpressResultScene
 *   描述 : what the result page shows: new impressions from the tip, or a creation result
 */
enum class ImpressResultScene {
    NEW_IMPRESS_TIP,
    CREATION_RESULT
}
