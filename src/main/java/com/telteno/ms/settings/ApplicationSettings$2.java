/*
 * A second Gson type token for HashSet<String>, shaped like ApplicationSettings$1 and holding the
 * given settings object.
 */
package com.telteno.ms.settings;

import java.util.HashSet;

import com.google.gson.reflect.TypeToken;

public class ApplicationSettings$2 extends TypeToken<HashSet<String>> {
    private ApplicationSettings settings;

    public ApplicationSettings$2(ApplicationSettings settings) {
        this.settings = settings;
    }
}
