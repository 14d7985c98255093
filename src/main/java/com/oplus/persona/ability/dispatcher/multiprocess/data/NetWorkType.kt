package com.oplus.persona.ability.dispatcher.multiprocess.data

enum class NetWorkType {
    NONE,
    WIFI,
    MOBILE,
    OTHER
}
