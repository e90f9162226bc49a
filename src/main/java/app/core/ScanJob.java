package app.core;

import java.util.List;

/**
 * A scan job: scan() prepares it (walks or collects what it will scan and sets totalSize), then
 * nextFileInfo() hands out one entry at a time until it returns null.
 */
public abstract class ScanJob extends Task2 {
    final String path;
    public final List<ScanDefinition> exclusions;
    /** Whether a folder's subfolders are walked too (the walkers always walk them). */
    public final boolean includeSubdirs;
    /** Ends the job at a file without a verdict; no job here sets it. */
    public boolean stopOnError;
    /** Raises the report detail level for the job types ScanTask names. */
    public final boolean detailed;
    /** Number of entries scan() found; it wraps above Integer.MAX_VALUE. */
    public int totalSize = 0;
    /** Set by isPrepared() from totalSize; 0 means there is nothing to scan. */
    public long entryCount = 0;
    public String currentPath;
    public List<String> queuedAt;
    private Boolean prepared = null;

    public static final class FileEntry {
        public String path;
        /** True for an installed package's APK, which is scanned as an APK whatever it looks like. */
        public boolean active = false;
    }

    public ScanJob(long taskId, String path, boolean includeSubdirs, boolean detailed, List<ScanDefinition> exclusions) {
        super(taskId);
        this.path = path;
        this.includeSubdirs = includeSubdirs;
        this.detailed = detailed;
        this.exclusions = exclusions;
    }

    public abstract boolean scan();

    public abstract FileEntry nextFileInfo();

    /**
     * Runs scan() on the first call only and keeps its answer, so a job is walked once.
     */
    public final synchronized boolean isPrepared() {
        if (prepared == null) {
            prepared = scan();
            entryCount = totalSize;
        }
        return prepared;
    }

    /**
     * Null once the job is finished or cancelled, else the next entry.
     */
    public final FileEntry nextEntry() {
        if (state == TaskState.finished || state == TaskState.cancelled) {
            return null;
        }
        FileEntry entry = nextFileInfo();
        if (entry != null) {
            currentPath = entry.path;
        }
        return entry;
    }
}
