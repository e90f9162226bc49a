/*
 * Condition checker for push messages: it parses the extras and, when the parsed command is
 * cmd_update, schedules the update alarm and reports the message as handled.
 */
package com.telteno.ms.engine;

import android.content.Context;

import app.core.CommandParser;
import app.core.ConditionChecker;
import app.core.NetworkSettingsHolder;
import app.core.UpdateScheduler;

public class MspPushReceivedHandler implements ConditionChecker {

    private Context context;

    public MspPushReceivedHandler(Context context) {
        this.context = context;
    }

    @Override
    public final boolean check(Context context, String extras) {
        final String FIELD_COMMAND = "cmd_update";

        NetworkSettingsHolder holder = new NetworkSettingsHolder(extras);

        // The command is read from the value that NetworkSettingsHolder extracts from the extras,
        // passed to CommandParser with the argument 2.
        String command = CommandParser.parseCommand(context, holder.value, 2);
        if (FIELD_COMMAND.equals(command)) {
            UpdateScheduler.getInstance().scheduleAlarm(0L);
            return true;
        }

        return false;
    }
}
