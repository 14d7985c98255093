/*
 * Holds one shared Gson instance, built once when the class loads.
 */
package com.oplus.omes.proguard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class GsonHolder {
    public static final Gson gson = new GsonBuilder().c().create();
}
