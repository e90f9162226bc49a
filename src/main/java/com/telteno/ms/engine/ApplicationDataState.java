/*
 * Stores one version marker in private shared preferences, encrypting it on write and decrypting
 * it on read with the supplied Cipher2. MobileSecurityApplication compares the loaded value with
 * "1" to decide whether to wipe local data.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.Cipher2;

class ApplicationDataState {

    final Context context;
    final Cipher2 cipher;

    public ApplicationDataState(Context context, Cipher2 cipher) {
        this.context = context;
        this.cipher = cipher;

        // Writes the marker only when none is stored yet, so a fresh install gets "1" here and a
        // later loadVersion matches.
        if (context.getSharedPreferences("04112016_001", Context.MODE_PRIVATE).getString("VersionId", null) == null) {
            saveVersion();
        }
    }

    String loadVersion() {
        SharedPreferences preferences = context.getSharedPreferences("04112016_001", Context.MODE_PRIVATE);
        String encrypted = preferences.getString("VersionId", null);
        // Returns null when nothing is stored; otherwise it returns the decrypted text as is.
        if (encrypted != null) {
            encrypted = cipher.decryptString(encrypted);
        }
        return encrypted;
    }

    public void saveVersion() {
        String toSave = cipher.encryptString("1");
        SharedPreferences preferences = context.getSharedPreferences("04112016_001", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("VersionId", toSave);
        // commit writes synchronously, so the marker is on disk before startup goes on.
        editor.commit();
    }

}
