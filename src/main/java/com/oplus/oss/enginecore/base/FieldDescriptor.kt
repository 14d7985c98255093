/*
 * Declares a field's Short code, its length and a nullable label for implementers.
 */
package com.oplus.oss.enginecore.base

interface FieldDescriptor {
    fun getField(): Short
    fun getLength(): Int
    fun getLabel(): String?
}
