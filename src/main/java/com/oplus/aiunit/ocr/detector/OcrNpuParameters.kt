/*
 * Holds fourteen integer settings, a performance value and a psl value for each of seven OCR
 * stages, and flattens them into a ParamPackage. The constructor is private, so callers obtain
 * instances through create, which passes a Builder to a lambda and then calls build. Every Builder
 * property starts at -1, so any value the lambda leaves unset reaches the package as -1.
 * getParamPackage writes each field under a key that joins its kind, performance or psl, to a
 * numeric id shared by both values of one stage.
 */
package com.oplus.aiunit.ocr.detector

import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.data.DataSpec
import kotlin.jvm.JvmStatic

/**
 * As a data class with var properties, equals, hashCode and copy cover all fourteen values, so
 * changing a field after an instance is put in a hash-based collection changes its hash.
 */
data class OcrNpuParameters private constructor(
    var performanceOcrDetection: Int,
    var pslOcrDetection: Int,
    var performanceOcrRecognition: Int,
    var pslOcrRecognition: Int,
    var performanceOcrLanguagedetection: Int,
    var pslOcrLanguagedetection: Int,
    var performanceOcrPredetection: Int,
    var pslOcrPredetection: Int,
    var performanceOcrTextorientation: Int,
    var pslOcrTextorientation: Int,
    var performanceOcrLanguageJako: Int,
    var pslOcrLanguageJako: Int,
    var performanceOcrDetectionQuantized: Int,
    var pslOcrDetectionQuantized: Int
) : DataSpec() {
    /**
     * Returns a new instance holding the same values; no field is reset here, so the defaults are
     * whatever the Builder supplied.
     */
    override fun withDefaults(): DataSpec {
        return copy()
    }

    override fun getParamPackage(): ParamPackage {
        // A new package is built on each call, so it reflects the field values at the moment of
        // the call.
        val paramPackage = ParamPackage()
        // Each stage's performance and psl entries must use the same id, and that id must belong
        // to the field's stage; a mistyped id still compiles and quietly puts the value under
        // another stage's key.
        paramPackage.putInt("package::parameters_performance::235929626", performanceOcrDetection)
        paramPackage.putInt("package::parameters_psl::235929626", pslOcrDetection)
        paramPackage.putInt("package::parameters_performance::235929630", performanceOcrRecognition)
        paramPackage.putInt("package::parameters_psl::235929630", pslOcrRecognition)
        paramPackage.putInt("package::parameters_performance::235929628", performanceOcrLanguagedetection)
        paramPackage.putInt("package::parameters_psl::235929628", pslOcrLanguagedetection)
        paramPackage.putInt("package::parameters_performance::235929637", performanceOcrPredetection)
        paramPackage.putInt("package::parameters_psl::235929637", pslOcrPredetection)
        paramPackage.putInt("package::parameters_performance::235929627", performanceOcrTextorientation)
        paramPackage.putInt("package::parameters_psl::235929627", pslOcrTextorientation)
        paramPackage.putInt("package::parameters_performance::235929631", performanceOcrLanguageJako)
        paramPackage.putInt("package::parameters_psl::235929631", pslOcrLanguageJako)
        paramPackage.putInt("package::parameters_performance::235929638", performanceOcrDetectionQuantized)
        paramPackage.putInt("package::parameters_psl::235929638", pslOcrDetectionQuantized)
        return paramPackage
    }

    /**
     * Lists every field by name in square brackets, replacing the generated data-class format, so
     * a newly added field must also be added here.
     */
    override fun toString(): String {
        return "OcrNpuParameters[performanceOcrDetection: $performanceOcrDetection" +
            ", pslOcrDetection: $pslOcrDetection" +
            ", performanceOcrRecognition: $performanceOcrRecognition" +
            ", pslOcrRecognition: $pslOcrRecognition" +
            ", performanceOcrLanguagedetection: $performanceOcrLanguagedetection" +
            ", pslOcrLanguagedetection: $pslOcrLanguagedetection" +
            ", performanceOcrPredetection: $performanceOcrPredetection" +
            ", pslOcrPredetection: $pslOcrPredetection" +
            ", performanceOcrTextorientation: $performanceOcrTextorientation" +
            ", pslOcrTextorientation: $pslOcrTextorientation" +
            ", performanceOcrLanguageJako: $performanceOcrLanguageJako" +
            ", pslOcrLanguageJako: $pslOcrLanguageJako" +
            ", performanceOcrDetectionQuantized: $performanceOcrDetectionQuantized" +
            ", pslOcrDetectionQuantized: $pslOcrDetectionQuantized]"
    }

    /**
     * Mutable staging object for create; build copies its current values, so it can be changed and
     * built again to get a separate instance.
     */
    class Builder {
        var performanceOcrDetection = -1
        var pslOcrDetection = -1
        var performanceOcrRecognition = -1
        var pslOcrRecognition = -1
        var performanceOcrLanguagedetection = -1
        var pslOcrLanguagedetection = -1
        var performanceOcrPredetection = -1
        var pslOcrPredetection = -1
        var performanceOcrTextorientation = -1
        var pslOcrTextorientation = -1
        var performanceOcrLanguageJako = -1
        var pslOcrLanguageJako = -1
        var performanceOcrDetectionQuantized = -1
        var pslOcrDetectionQuantized = -1

        /**
         * Arguments are positional, so they must follow the constructor's parameter order exactly;
         * swapping two lines still compiles because every value is an Int.
         */
        fun build(): OcrNpuParameters {
            return OcrNpuParameters(
                performanceOcrDetection,
                pslOcrDetection,
                performanceOcrRecognition,
                pslOcrRecognition,
                performanceOcrLanguagedetection,
                pslOcrLanguagedetection,
                performanceOcrPredetection,
                pslOcrPredetection,
                performanceOcrTextorientation,
                pslOcrTextorientation,
                performanceOcrLanguageJako,
                pslOcrLanguageJako,
                performanceOcrDetectionQuantized,
                pslOcrDetectionQuantized
            )
        }
    }

    companion object {
        @JvmStatic
        public fun create(block: (Builder) -> Unit): OcrNpuParameters {
            val builder = Builder()
            // The lambda changes the builder in place; for example, create { it.pslOcrDetection =
            // 2 } gives pslOcrDetection 2 and -1 for the other thirteen values.
            block(builder)
            return builder.build()
        }
    }
}
