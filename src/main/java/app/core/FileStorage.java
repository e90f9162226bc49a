/*
 * Reads or overwrites the whole content of one file as a byte array, and offers static helpers
 * that pick campaign parameters out of the stored install referrer and read a stored promo id. The
 * instance methods need the file passed to the constructor; with the no-argument constructor the
 * file stays null and readAll fails with a NullPointerException before its try block.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.tracking.TrackingHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class FileStorage {
    private File file;

    public FileStorage() {
    }

    /**
     * Splits the referrer on "&" and each part on "=", keeping only the five utm_ keys listed
     * below; a part with no "=", an empty value or more than one "=" is skipped, and a repeated
     * key keeps its last value. Example: "utm_source=ads&x=1&utm_term=a=b" keeps only utm_source
     * "ads", so asking for "x" or "utm_term" returns null. An empty or missing referrer also
     * yields null.
     */
    public static String getReferrerParam(String key) {
        String referrer = ((TrackingHelper) TrackingHelper.getInstance()).settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER);
        if (!TextUtils.isEmpty(referrer)) {
            Map hashMap = new HashMap();
            if (referrer != null && referrer.length() > 0) {
                String[] split = referrer.split("&");
                int length = split.length;
                int i = 0;
                while (i < length) {
                    String[] pair = split[i].split("=");
                    if (pair.length == 2) {
                        String name = pair[0];
                        if ("utm_source".equals(name) || "utm_medium".equals(name) || "utm_term".equals(name) || "utm_content".equals(name) || "utm_campaign".equals(name)) {
                            hashMap.put(name, pair[1]);
                        }
                    }
                    i++;
                }
            }
            return (String) hashMap.get(key);
        }
        return null;
    }

    /**
     * True only for the two exact utm_source values below; any other source, or no referrer at
     * all, gives false.
     */
    public static boolean isGeneratedReferrer() {
        String referrerParam = getReferrerParam("utm_source");
        return "client_generated".equals(referrerParam) || "launcher_generated".equals(referrerParam);
    }

    public static String getPromoId(Context context) {
        // The preferences name is the package name with the suffix appended, opened in private
        // mode (0); "" comes back when no promo id is stored.
        return context.getSharedPreferences(new StringBuilder().append(context.getPackageName()).append("FSLauncherPrefs").toString(), 0).getString("FSLauncherPromoIdKey", "");
    }

    /**
     * Allocates a buffer of the file's current length, cast to int, and fills it with one read
     * call. Any Exception closes the stream and returns null; any other Throwable closes it and is
     * rethrown.
     */
    public final byte[] readAll() {
        int length = (int) this.file.length();
        byte[] data = new byte[length];
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(this.file));
            inputStream.read(data, 0, length);
        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        } catch (Throwable error) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            throw error;
        }
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        return data;
    }

    /**
     * The stream opens without append, so existing content is replaced. Returns false on any
     * Exception after closing the stream, and true once write and flush succeed; failures while
     * closing are ignored.
     */
    public final boolean writeAll(byte[] data) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(this.file);
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        } catch (Throwable error) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            throw error;
        }
        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    public FileStorage(File file) {
        this.file = file;
        this.file.getAbsolutePath();
    }
}
