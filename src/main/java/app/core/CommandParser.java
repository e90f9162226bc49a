/*
 * Extracts, authenticates and runs a remote command carried in a text message. It picks one known
 * prefix, cuts the message from that prefix's last occurrence and splits it on '#'. The final
 * token is checked against an HMAC computed with the secret from FsmsUpdateInformation. A valid
 * three-token command is dispatched to an R.IF call and its prefix is returned, and a valid
 * two-token message returns a default command name. Anything else returns null.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.support.v7.recyclerview.R;

import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Locale;

public final class CommandParser {
    private static final String[] DEFAULT_COMMANDS = { "cmd_update" };

    public static String parseCommand(Context context, String message, int count) {
        String fragment = null;

        // Extract the message part starting from the last supported command prefix
        if (message == null) {
            fragment = null;
        }
        else {
            // Prefixes are tried in the fixed order below, and only the first one present is used.
            // A message holding both WIPE# and ALRM# is handled as WIPE#, and an OPEN# message
            // whose fragment is dropped is not retried with ALRM#, LOCA# or PUSH#.
            int index = -1;
            String upperMessage = message.toUpperCase(Locale.US);
            if (upperMessage.contains("LOCK#")) {
                index = upperMessage.lastIndexOf("LOCK#");
                // The index comes from the upper-cased copy but cuts the original text, so the
                // arguments keep their case. For example, "hi lock#1#2" yields "lock#1#2".
                fragment = message.substring(index).trim();
            }
            else if (upperMessage.contains("WIPE#")) {
                index = upperMessage.lastIndexOf("WIPE#");
                fragment = message.substring(index).trim();
            }
            else if (upperMessage.contains("OPEN#")) {
            	// OPEN# is ignored on Android 7.0 and later while the portal URL is set
                ActivationHelper.getInstance();
                if (!"https://portal.example/iframe/-sso/login/".isEmpty() && Build.VERSION.SDK_INT >= 24) {
                    fragment = null;
                }
                else {
                    index = upperMessage.lastIndexOf("OPEN#");
                    fragment = message.substring(index).trim();
                }
            }
            else if (upperMessage.contains("ALRM#")) {
            	index = upperMessage.lastIndexOf("ALRM#");
            	fragment = message.substring(index).trim();
            }
            else if (upperMessage.contains("LOCA#")) {
                index = upperMessage.lastIndexOf("LOCA#");
                fragment = message.substring(index).trim();
            }
            else if (upperMessage.contains("PUSH#")) {
                index = upperMessage.lastIndexOf("PUSH#");
                fragment = message.substring(index).trim();
            }
        }
        
        if (fragment == null) {
            return null;
        }

        // Split message to command fragments
        String[] tokens = fragment.split("#");

        // Count tokens, and verify whatever commands are found
        if (tokens.length == count) {
        	// Regular command has three tokens
            if (tokens.length == 3) {
                // The last token is an HMAC of the first two tokens and their separators
                String command = "" + tokens[0] + "#" + tokens[1] + "#";
                String hash = ByteCodec.encode(Hmac.compute(
                        ByteCodec.decode(FsmsUpdateInformation.getInstance(context).getSecret()), command.getBytes()));

                // For example, "LOCK#1234#h" passes only if h equals the encoded HMAC of
                // "LOCK#1234#". A mismatch falls through to the final null.
                if (hash.equals(tokens[2])) {
                    command = tokens[0] + "#";

                    String arg1 = tokens[1];
                    // The second argument passed on is the hash token itself.
                    String arg2 = tokens[2];
                    
                    SecurityFeatureManager security = SecurityFeatureManager.getInstance();
                    
                    // The comparison ignores case, so "lock#..." dispatches like "LOCK#...", but
                    // the returned string keeps the sender's case.
                    if (command.equalsIgnoreCase("LOCK#")) {
                        new R.IF(security.context).ˏ(arg1, arg2);
                    }
                    else if (command.equalsIgnoreCase("WIPE#")) {
                        new R.IF(security.context).ˊ(arg1, arg2);
                    }
                    else if (command.equalsIgnoreCase("OPEN#")) {
                        new R.IF(security.context).ˋ(arg1);
                    }
                    else if (command.equalsIgnoreCase("LOCA#")) {
                        new R.IF(security.context).ˊ(arg1);
                    }
                    else if (command.equalsIgnoreCase("ALRM#")) {
                    	new R.IF(security.context).ˋ(arg1, arg2);
                    }
                    else return null;
                    return command;
                }
            }
            
            // Two tokens: the second one is the HMAC of a default command
            else if (tokens.length == 2) {
                // Only the second token is compared, so the text of the first token plays no part
                // in this check.
                for (String suffix : DEFAULT_COMMANDS) {
                    String command = suffix;

                    String hash = ByteCodec.encode(Hmac.compute(
                            ByteCodec.decode(FsmsUpdateInformation.getInstance(context).getSecret()), command.getBytes()));

                    // For example, "PUSH#h" returns "cmd_update" when h equals the encoded HMAC of
                    // "cmd_update".
                    if (hash.equals(tokens[1])) {
                        return command;
                    }
                }
            }
        }  
        
        return null;
    }
}
