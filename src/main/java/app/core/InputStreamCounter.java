/*
 * Wraps a stream and adds up the bytes its two read methods return, so a caller can see how much
 * has been read.
 */
package app.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 */
final class InputStreamCounter extends FilterInputStream {
    long bytesRead;

    InputStreamCounter(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // End of stream (-1) adds nothing.
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // A zero-length read or end of stream leaves the count unchanged.
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }
}
