package app.core;

import java.io.File;
import java.util.regex.Pattern;

/**
 * A script file type the scanner recognises besides dex and APK files: files whose name matches
 * the pattern become ScriptTargets named after the definition. Also passed as a job's exclusions.
 */
public final class ScanDefinition {
    public final String name;
    private final Pattern pattern;
    /** False skips the reputation lookup for matching files. */
    public final Boolean enabled;
    /** True sends matching files on to the second (cloud) scan stage. */
    public final boolean partial;

    public ScanDefinition(String name, String fileNameRegex, Boolean enabled, boolean partial) {
        this.name = name;
        this.pattern = Pattern.compile(fileNameRegex, Pattern.CASE_INSENSITIVE);
        this.enabled = enabled;
        this.partial = partial;
    }

    public final boolean matches(File file) {
        return pattern.matcher(file.getName()).matches();
    }
}
