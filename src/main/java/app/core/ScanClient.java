/*
 * Runs the second-stage cloud scan of one file and maps the server's answer onto
 * ScannerService.ScanResult. scan() asks the query builder for the "scan" service URL for the
 * file's SHA-1, reads the whole file through SampleUploader, Base64-encodes it and posts it. It
 * then checks the HTTP code first, then the poster's result code, then the JSON verdict. bytesSent
 * and state are reset at the start of each call and describe only the most recent scan, and
 * activeUpload is non-null only while a call is in progress.
 */
package app.core;

import android.util.Base64;

import com.telteno.ufo.Infection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The second-stage cloud scan: sends a file to the "scan" service of the query builder and reads
 * its verdict ({"result": "clean" | "infected" | "pua", "name": ...}).
 */
public final class ScanClient {
    /**
     * SERVER_ERROR is set only for a non-zero post code, an IO failure or an unparsable reply.
     * Authentication and service failures leave it OK.
     */
    public enum ScanState {
        OK, SERVER_ERROR
    }

    public final ScanQueryBuilder settings;
    public final SampleUploader uploader = new SampleUploader();
    /**
     * Set after the file is opened and cleared in the finally block, whatever the outcome.
     */
    public SampleUploader.Upload activeUpload;
    public long bytesSent;
    public ScanState state = ScanState.OK;
    /**
     * Read only before the file is opened. It is separate from uploader.cancelled, which
     * SampleUploader checks while it reads.
     */
    public boolean cancelled;

    public ScanClient(ScanQueryBuilder settings) {
        this.settings = settings;
    }

    /** The skeleton recipe the service set (ULSETT_z40), or null for the built-in one. */
    public String fetchSkeletonRecipe(Settings2 settings) {
        String recipe = settings.getString("ULSETT_z40");
        // Settings2 returns "" for a missing key, so an unset recipe and an empty one both give
        // null.
        return recipe.isEmpty() ? null : recipe;
    }

    public ScannerService.ScanResult scan(ScanTarget target, Infection infection, RetryPolicy retry, boolean test,
                                          ScanReport report, long scanMillis) {
        // Reset so that an early return reports 0 bytes and OK rather than the values left by the
        // previous scan.
        bytesSent = 0;
        state = ScanState.OK;
        try {
            String base = settings.execute("scan", target.getSha1());
            // A null base URL, a cancelled client or a file the uploader cannot read (or one
            // cancelled there) all end in UNKNOWN without a request.
            SampleUploader.Upload upload = base == null || cancelled ? null : uploader.open(new File(target.getPath()));
            if (upload == null) {
                return ScannerService.ScanResult.UNKNOWN;
            }
            activeUpload = upload;
            StringBuilder url = new StringBuilder(base);
            settings.appendParams(url, test);
            HttpPoster2 poster = new HttpPoster2(new URL(url.toString()), 30000, "text/plain; charset=utf-8",
                    settings.buildHeaders("scan", target.getSha1()), XmlConfig.userAgent(ScannerService.getContext()));
            // The whole file is held in memory and then Base64-encoded. NO_WRAP keeps the body on
            // one line; a 3-byte file becomes 4 characters.
            int code = poster.post(Base64.encodeToString(readAll(upload.stream), Base64.NO_WRAP), 0);
            bytesSent = poster.bytesSent;
            // This is checked before the poster's code, so a 401 or 403 gives AUTHENTICATION_ERROR
            // even when the post also reported failure.
            if (poster.responseCode == 401 || poster.responseCode == 403) {
                return ScannerService.ScanResult.AUTHENTICATION_ERROR;
            }
            if (code != 0) {
                state = ScanState.SERVER_ERROR;
                return ScannerService.ScanResult.ERROR;
            }
            JSONObject verdict = new JSONObject(poster.responseBody.toString());
            String result = verdict.optString("result");
            if ("clean".equals(result)) {
                return ScannerService.ScanResult.CLEAN;
            }
            if ("infected".equals(result) || "pua".equals(result)) {
                infection.details = verdict.optString("name");
                // A "pua" verdict named X gives details X, severity 2 and INFECTED_PUA. An
                // "infected" verdict gives severity 1 and INFECTED.
                infection.severity = "pua".equals(result) ? 2 : 1;
                return "pua".equals(result) ? ScannerService.ScanResult.INFECTED_PUA : ScannerService.ScanResult.INFECTED;
            }
            // optString returns "" for a missing "result", so an absent or unrecognised verdict
            // ends here.
            return ScannerService.ScanResult.UNKNOWN;
        } catch (IOException | JSONException e) {
            state = ScanState.SERVER_ERROR;
            return ScannerService.ScanResult.ERROR;
        } catch (NoServiceException | RequestException e) {
            // These leave state at OK, unlike the IO and JSON failures above.
            return ScannerService.ScanResult.ERROR_NO_NETWORK;
        } finally {
            activeUpload = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
