/*
 * Treats a file named fsreset.txt at the root of a newly mounted storage path as a remote command.
 * It reads at most the first 100 bytes, trims them and passes the text to CommandParser with a
 * fixed third argument of 3. The file is deleted afterwards, whether or not reading or parsing
 * succeeded.
 */
package com.telteno.antitheft.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.core.CommandParser;

/**
 * Receiver for storage mounting events, used for executing remote commands
 * by creating the special file on sd card. 
 */
public class OnSdCardMountedReceiver extends BroadcastReceiver {

    @Override 
    public void onReceive(final Context context, final Intent intent) {
        // The intent's data URI path is taken as the mounted directory.
        File file = new File(intent.getData().getPath(), "fsreset.txt");
        file.getPath();
        if (file.exists() && file.canRead()) {
            FileInputStream fis = null;
            // Only the first 100 bytes are read, so longer content is cut off. Unused trailing
            // zero bytes are removed by trim, which strips all characters at or below the space
            // character.
            byte[] b = new byte[100];
            try {
                fis = new FileInputStream(file);
                if ( fis.read(b) != -1) {
                    String command = new String(b).trim();
                    CommandParser.parseCommand(context, command, 3);
                }
            } catch (Exception e) {
                e.getMessage(); 
                e.printStackTrace();
            } finally {
                 if (fis != null) {
                     try {
                        fis.close();
                    } catch (IOException e) {
                        e.getMessage();
                    } 
                     
                 }
                 // Deleting in finally means each file is used at most once, even if its command
                 // failed.
                 file.delete();
            }
        }
    }    
}
