/*
 * Stores three settings in the "remote_commands" preferences of a lazily created singleton:
 * whether remote anti-theft is on, which commands are switched off, and a stored device id.
 * Commands are kept inverted, as a comma list of disabled names, so an empty or missing list means
 * all four are enabled. getEnabledCommands turns that list into a set, and applySetting changes
 * one member and writes the list back.
 */
package app.core;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Anti-theft remote command settings: whether remote anti-theft is on, which commands it accepts
 * and the device id registered for it.
 */
public final class RemoteCommand extends PrefStore<RemoteCommand.Setting> implements core.SettingsEditor<RemoteCommand.Option> {
    public enum Setting implements Keyed {
        ENABLE_REMOTE_ANTITHEFT(0),
        DISABLED_COMMANDS(1),
        STORED_ID(2);

        private final int key;

        Setting(int key) {
            this.key = key;
        }

        @Override
        public int getKey() {
            return key;
        }
    }

    public enum Command {
        COMMAND_LOCATE,
        COMMAND_LOCK,
        COMMAND_WIPE,
        COMMAND_ALARM
    }

    /** A command as remote settings name it. */
    public enum Option {
        LOCATE(Command.COMMAND_LOCATE),
        LOCK(Command.COMMAND_LOCK),
        WIPE(Command.COMMAND_WIPE),
        ALARM(Command.COMMAND_ALARM);

        public final Command command;

        Option(Command command) {
            this.command = command;
        }
    }

    private static RemoteCommand instance;

    private RemoteCommand() {
        super(MobileSecurityApplication.getAppContext(), "remote_commands", defaults());
    }

    private static Map<Setting, Object> defaults() {
        Map<Setting, Object> map = new HashMap<>();
        // Remote anti-theft starts on; the other two settings get no default.
        map.put(Setting.ENABLE_REMOTE_ANTITHEFT, Boolean.TRUE);
        return map;
    }

    public static synchronized RemoteCommand getInstance() {
        if (instance == null) {
            instance = new RemoteCommand();
        }
        return instance;
    }

    public boolean isEnabled() {
        return getBoolean(Setting.ENABLE_REMOTE_ANTITHEFT);
    }

    /** All commands but the ones switched off. */
    public Set<Command> getEnabledCommands() {
        // For example, a stored "COMMAND_LOCK,COMMAND_WIPE" leaves COMMAND_LOCATE and
        // COMMAND_ALARM.
        Set<Command> enabled = EnumSet.allOf(Command.class);
        String disabled = getString(Setting.DISABLED_COMMANDS);
        if (disabled != null) {
            for (String name : disabled.split(",")) {
                if (!name.isEmpty()) {
                    // An unknown name makes valueOf throw IllegalArgumentException.
                    enabled.remove(Command.valueOf(name));
                }
            }
        }
        return enabled;
    }

    /** Switches one command on or off; true when that changed anything. */
    public synchronized boolean applySetting(Option option, Boolean enabled) {
        Set<Command> commands = getEnabledCommands();
        // add and remove report whether the set changed, so switching on a command that is already
        // on writes nothing; a null enabled fails when it is unboxed.
        boolean changed = enabled ? commands.add(option.command) : commands.remove(option.command);
        if (changed) {
            StringBuilder disabled = new StringBuilder();
            // The list is rebuilt in declaration order, so the same set always gives the same
            // text. For example, with COMMAND_LOCK and COMMAND_ALARM off it is
            // "COMMAND_LOCK,COMMAND_ALARM", and with none off it is empty.
            for (Command c : Command.values()) {
                if (!commands.contains(c)) {
                    disabled.append(disabled.length() > 0 ? "," : "").append(c.name());
                }
            }
            putString(Setting.DISABLED_COMMANDS, disabled.toString());
        }
        return changed;
    }

    public String getStoredId() {
        return getString(Setting.STORED_ID);
    }

    public void setStoredId(String id) {
        putString(Setting.STORED_ID, id);
    }

    public void reset() {
        clear();
    }
}
