/*
 * Generic processor whose source name comes from the constructor; a row passes only when "valid"
 * is "1".
 */
package com.oplus.persona.business.engine.portrait.data.dmp.processor

class ResourceProcessor(private val resource: String) : AbsDmpDataProcessor() {

    override fun getSourceName(): String {
        return resource
    }

    override fun isValid(item: HashMap<String, String>): Boolean {
        return "1" == item["valid"]
    }
}
