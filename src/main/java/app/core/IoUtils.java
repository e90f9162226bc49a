package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * Stream helpers.
 */
public final class IoUtils {
    /**
     * The scanner's and browser's cloud query builders; each call gives a new one, which asks the
     * token service for the addresses of the reputation (lorsp), scan, upload (obus), DNS-check and
     * URL reputation (nrs) APIs.
     */
    public static final Supplier<ScanQueryBuilder> config = () -> new ApiConfigCache(new ArrayList<>(Arrays.asList(
            new CrashLogger("lorsp", "fr"), new CrashLogger("scan", "respmod"), new CrashLogger("obus", "upload"),
            new CrashLogger("dnscheck", "urlping"), new CrashLogger("nrs", "url"))));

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
