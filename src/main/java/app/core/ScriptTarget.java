package app.core;

import java.io.File;

/**
 * Target for a file matched by a ScanDefinition; it carries the definition's name and flags.
 */
public final class ScriptTarget extends ScanTarget {
    public final String scriptName;
    public final Boolean enabled;
    public final boolean partial;

    public ScriptTarget(File file, ScanDefinition definition) {
        super(file);
        this.scriptName = definition.name;
        this.enabled = definition.enabled != null ? definition.enabled : Boolean.TRUE;
        this.partial = definition.partial;
    }

    @Override
    public final int getType() {
        return ScanTarget.ScanTargetType.SCRIPT_TYPE;
    }
}
