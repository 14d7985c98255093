/*
 * Three source names get dedicated filters; any other name gets a ResourceProcessor; every call
 * builds a new instance.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.processor

object ProcessorFactory {
    fun createProcessor(resourceName: String): AbsDmpDataProcessor {
        return when (resourceName) {
            "AIMemoryCollection" -> AiMemoryCollectionProcessor()
            "AIMemory" -> AiMemoryProcessor()
            "gallery" -> GalleryProcessor()
            else -> ResourceProcessor(resourceName)
        }
    }
}
