package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

/**
 * Stream helpers.
 */
public final class IoUtils {
    /** The scanner's cloud query builders; each call gives a new one. */
    public static final Supplier<ScanQueryBuilder> config = ScanSettings::new;

    private IoUtils() {
    }

    public static final class StreamReader {
        private StreamReader() {
        }

        /** Reads the whole stream as UTF-8 text; a null stream gives "". */
        public static String read(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
