/*
 * Behaves exactly as DataRecord; it adds no fields or overrides.
 */
package com.oplus.oss.enginecore.base;

public class PlainDataRecord extends DataRecord{}
