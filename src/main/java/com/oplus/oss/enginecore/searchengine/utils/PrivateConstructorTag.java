/*
 * Empty marker type taken by a SearchPluginFactory constructor.
 */
package com.oplus.oss.enginecore.searchengine.utils;

public final class PrivateConstructorTag {
}
