/*
 * Turns a client's request Bundle into a SearchContext and may throw JSONException.
 */
package com.oplus.oss.server.search;

import android.os.Bundle;

import com.oplus.oss.enginecore.searchengine.SearchContext;

import org.json.JSONException;

public interface RequestParser {
   SearchContext parse(Bundle args) throws JSONException;
}
