/*
 * Marker interface with no methods; ExternalIndexEvent implements it.
 */
package com.oplus.oss.enginecore.indexengine.event;

public interface IndexEvent {
}
