package com.oplus.persona.brandconfig

enum class Brand {
    OPPO,
    ONEPLUS,
    REALME
}
