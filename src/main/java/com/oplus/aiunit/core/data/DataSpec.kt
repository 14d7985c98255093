/*
 * Abstract spec: subclasses return a DataSpec from withDefaults and build a ParamPackage.
 */
package com.oplus.aiunit.core.data

import com.oplus.aiunit.core.ParamPackage

abstract class DataSpec {
    abstract fun withDefaults(): DataSpec

    abstract fun getParamPackage(): ParamPackage

    companion object
}
