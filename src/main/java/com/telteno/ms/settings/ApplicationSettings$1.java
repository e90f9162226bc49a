/*
 * Gson type token for HashSet<String>, keeping the settings object passed to its constructor.
 */
package com.telteno.ms.settings;

import java.util.HashSet;

import com.google.gson.reflect.TypeToken;

public class ApplicationSettings$1 extends TypeToken<HashSet<String>> {
    private ApplicationSettings settings;

    public ApplicationSettings$1(ApplicationSettings settings) {
        this.settings = settings;
    }
}
