package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Walks a directory tree depth first. walkTree() counts the files once, then nextFile() hands
 * them out one by one. A directory reached twice (through a link) is walked once.
 */
public final class FileWalker {
    public File root;
    /** Files counted by walkTree(). */
    public long totalSize = 0;
    public volatile boolean cancelled = false;
    private ArrayDeque<File> pending;
    private Set<String> visited;

    public final boolean setRootPath(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        return setRoot(new File(path));
    }

    /** False when the root does not exist or cannot be read. */
    public final boolean setRoot(File file) {
        if (file == null || !file.exists() || !file.canRead()) {
            return false;
        }
        root = file;
        totalSize = 0;
        pending = null;
        return true;
    }

    /** Counts the files below root, then rewinds so nextFile starts at the top again. */
    public final void walkTree() {
        long count = 0;
        pending = null;
        while (!cancelled && nextFile(root) != null) {
            count++;
        }
        totalSize = count;
        pending = null;
    }

    /**
     * The next file below start, or null when the walk is done or cancelled. The first call after
     * setRoot or walkTree starts the walk at start.
     */
    public final File nextFile(File start) {
        if (pending == null) {
            pending = new ArrayDeque<File>();
            visited = new HashSet<String>();
            if (start != null) {
                pending.push(start);
            }
        }
        while (!cancelled && !pending.isEmpty()) {
            File file = pending.pop();
            if (!file.isDirectory()) {
                if (file.isFile()) {
                    return file;
                }
                continue;
            }
            if (!visited.add(canonical(file))) {
                continue;
            }
            File[] children = file.listFiles();
            if (children == null) {
                continue;
            }
            // Pushed in reverse so they come out in listing order.
            for (int i = children.length - 1; i >= 0; i--) {
                pending.push(children[i]);
            }
        }
        return null;
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /** A readable, non-empty regular file. */
    public static boolean isScannable(File file) {
        return file.isFile() && file.canRead() && file.length() > 0;
    }
}
