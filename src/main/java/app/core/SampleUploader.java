package app.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file a cloud scan sends. abort() stops the reading and a later open refuses.
 */
public final class SampleUploader {
    public volatile boolean cancelled;

    /** A file's content on its way to the scan server. */
    public static final class Upload {
        public final ByteArrayInputStream stream;

        Upload(byte[] content) {
            stream = new ByteArrayInputStream(content);
        }
    }

    /** The whole file, or null when cancelled or unreadable. */
    synchronized Upload open(File file) {
        if (cancelled) {
            return null;
        }
        byte[] content = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            for (int n; !cancelled && read < content.length && (n = in.read(content, read, content.length - read)) > 0; ) {
                read += n;
            }
            if (cancelled) {
                return null;
            }
            return new Upload(content);
        } catch (IOException e) {
            return null;
        }
    }

    public void abort() {
        cancelled = true;
    }
}
