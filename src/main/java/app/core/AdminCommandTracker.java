/*
 * Treats a piece of text as a possible remote admin command. When any finder or parental-control
 * resource flag is on, it parses the trimmed text as a three-token signed command, which
 * CommandParser also executes. It then records a tracking event naming that command. It returns
 * true only when a command was recognised, and false otherwise.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.tracking.TrackingHelper;

import java.util.Locale;

public final class AdminCommandTracker implements ConditionChecker {

    private static AdminCommandTracker instance = null;
    
    /**
     * Created lazily on the first call; the instance holds no state.
     */
    public static AdminCommandTracker getInstance() {
        if (instance == null) {
            instance = new AdminCommandTracker();
        }
        return instance;
    }

    private AdminCommandTracker() {}
    
    @Override
    public final boolean check(Context context, String what) {
        NetworkSettingsHolder notification = new NetworkSettingsHolder(what);
        if (context.getResources().getBoolean(ProtectionFeature.FINDER.titleResId)
                || context.getResources().getBoolean(ProtectionFeature.FINDER.descriptionResId)
                || context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.titleResId)
                || context.getResources().getBoolean(ProtectionFeature.PARENTAL_CONTROL.descriptionResId)) {
        	// Perform command
            final String message = notification.value.trim();
        	if (!TextUtils.isEmpty(message)) {
        		// A count of 3 admits only the prefix#argument#hash form, so the two-token form is
        		// never matched from here.
        		String command = CommandParser.parseCommand(context, message, 3);
        		if (!TextUtils.isEmpty(command)) {
                    // Track chosen command event
        			String resource = command.toUpperCase(Locale.US).equals("LOCA#") ? "locate"
                            : command.toUpperCase(Locale.US).equals("LOCK#") ? "lock"
                            : command.toUpperCase(Locale.US).equals("WIPE#") ? "wipe"
                            : command.toUpperCase(Locale.US).equals("OPEN#") ? "reset"
                            : command.toUpperCase(Locale.US).equals("ALRM#") ? "alarm"
                            : "";
                    
					// Event 18 carries a fixed source label plus the chosen command label; OPEN#
					// is reported as "reset".
					TrackingHelper.getInstance().onEvent(18, "admin_IP", resource);
					return true;
                }
            }
        }
        return false;
    }
}
