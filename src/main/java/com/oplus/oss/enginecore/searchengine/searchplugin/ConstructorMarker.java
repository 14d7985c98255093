/*
 * Empty final marker type; DefaultSearchPlugin.Builder passes null of it to pick a constructor.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin;

public final class ConstructorMarker {
}
