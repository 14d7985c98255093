/*
 * Describes a chunk field that Gson parses from JSON, and supplies the getter and setter
 * processors that read and write its chunks. Each processor is created by reflection from the
 * class name in getter or setter, with the processor package prepended. Instances are cached in
 * two companion maps that every instance shares, so a class name is normally built once per map.
 * When getter and setter name the same class, fetching either processor also fills the other map.
 * fieldIndex starts at -1 and must be assigned before getField returns a real position.
 */
package com.oplus.oss.config.index

import com.google.gson.annotations.SerializedName
import com.oplus.oss.common.ReflectionHelper
import com.oplus.oss.common.utils.chunkprocessor.IChunkGetter
import com.oplus.oss.common.utils.chunkprocessor.IChunkSetter
import com.oplus.oss.config.InnerTypeConfig
import kotlin.jvm.JvmField
import org.apache.commons.collections4.map.LinkedMap

data class ChunkOnFieldConfig(
    @SerializedName("field") @JvmField val fieldName: String,
    @SerializedName("type") val type: String,
    @SerializedName("source") @JvmField val source: String,
    @SerializedName("getter") val getter: String?,
    @SerializedName("setter") val setter: String?,
) : IFieldConfig {

    /**
     * Position of this field, -1 until a caller assigns it; it is outside the constructor, so
     * equals, hashCode and toString ignore it.
     */
    var fieldIndex: Int = -1

    /**
     * Fixed tag for this config kind; ChunkSearchOnFieldConfig returns 6.
     */
    override fun getConfigType(): Int {
        return 5
    }

    override fun getField(): Int {
        return fieldIndex
    }

    override fun getFieldName(): String {
        return fieldName
    }

    /**
     * Maps the JSON type string to a numeric id through InnerTypeConfig.
     */
    override fun getFieldType(): Int {
        return InnerTypeConfig.getTypeId(type)
    }

    override fun isNullable(): Boolean {
        return true
    }

    override fun getSource(): String {
        return source
    }

    /**
     * False for both a null and an empty setter, while getSetProcessor falls back to
     * DefaultProcessor only when setter is null.
     */
    fun isSetterValid() = !setter.isNullOrEmpty()

    fun getGetProcessor(): IChunkGetter {
        val getName = getter ?: DEFAULT_PROCESSOR_CLASS_NAME
        // Example: getter "Foo" builds and caches an instance of the prefix plus ".Foo" on the
        // first call, and later calls return that cached instance.
        return if (!getterProcessors.containsKey(getName)) {
            newGetProcessor(getName).also { processor ->
                getterProcessors[getName] = processor
                // The paired setter is a separate object from newSetProcessor, and it replaces any
                // setter already cached under that name.
                if (getter == setter && !setter.isNullOrEmpty()) {
                    // setter also not null/empty
                    setterProcessors[setter] = newSetProcessor(setter)
                }
            }
        } else {
            getterProcessors[getName]!!
        }
    }

    fun getSetProcessor(): IChunkSetter {
        val setName = setter ?: DEFAULT_PROCESSOR_CLASS_NAME
        // Mirrors getGetProcessor: a null setter uses DefaultProcessor, and a matching getter name
        // also caches a new getter instance.
        return if (!setterProcessors.containsKey(setName)) {
            newSetProcessor(setName).also { processor ->
                setterProcessors[setName] = processor
                if (setter == getter && !getter.isNullOrEmpty()) {
                    // getter also not null/empty
                    getterProcessors[getter] = newGetProcessor(getter)
                }
            }
        } else {
            setterProcessors[setName]!!
        }
    }

    /**
     * Compares only the five JSON fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChunkOnFieldConfig) return false
        if (this.fieldName != other.fieldName) return false
        if (this.type != other.type) return false
        if (this.source != other.source) return false
        if (this.getter != other.getter) return false
        if (this.setter != other.setter) return false
        return true
    }

    /**
     * Combines the same five fields with multiplier 31, with a null getter or setter counting as
     * 0, so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        return (((fieldName.hashCode() * 31 + type.hashCode()) * 31 + source.hashCode()) * 31 + (getter?.hashCode()
            ?: 0)) * 31 + (setter?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "ChunkOnFieldConfig(mField='$fieldName', mType='$type', mSource='$source', mSetter=$setter, mGetter=$getter)"
    }

    companion object {
        /**
         * Keyed by short class name and shared by every ChunkOnFieldConfig.
         */
        private var setterProcessors: LinkedMap<String, IChunkSetter> = LinkedMap()
        private var getterProcessors: LinkedMap<String, IChunkGetter> = LinkedMap()

        /**
         * Joins the prefix and the short name with a dot and casts the created object, so a class
         * that is not an IChunkGetter fails the cast.
         */
        private fun newGetProcessor(getClz: String): IChunkGetter {
            return ReflectionHelper.newInstance(
                PROCESSOR_CLASS_NAME_PREFIX + "." + getClz, null, null
            ) as IChunkGetter
        }

        private fun newSetProcessor(setClz: String): IChunkSetter {
            return ReflectionHelper.newInstance(
                PROCESSOR_CLASS_NAME_PREFIX + "." + setClz, null, null
            ) as IChunkSetter
        }

        /**
         * Looks up or creates a getter by explicit class name, without the paired setter caching
         * done by the instance method.
         */
        fun getGetProcessor(getClz: String): IChunkGetter {
            val ret: IChunkGetter
            if (!getterProcessors.containsKey(getClz)) {
                ret = newGetProcessor(getClz)
                getterProcessors[getClz] = ret
            } else {
                ret = getterProcessors[getClz]!!
            }

            return ret
        }

        fun getSetProcessor(setClz: String): IChunkSetter {
            val ret: IChunkSetter
            if (!setterProcessors.containsKey(setClz)) {
                ret = newSetProcessor(setClz)
                setterProcessors[setClz] = ret
            } else {
                ret = setterProcessors[setClz]!!
            }

            return ret
        }
    }
}
