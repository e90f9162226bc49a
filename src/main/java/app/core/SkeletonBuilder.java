/*
 * Produces a trimmed copy of a package for scanning. build opens the target as a zip and walks
 * every entry, asking limitFor how many bytes the recipe keeps, and copy writes at most that many.
 * It then appends the empty "add" entries. The temp file goes in the cache directory of
 * ScannerService's context. Any IO or JSON failure deletes the partial file and yields null; a
 * returned file is never deleted here.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Builds the skeleton of a package for the cloud scan: a zip of the entries the recipe's "APK"
 * part includes (a "file" by name, a "dir" by prefix, cut to "preview" bytes when given), plus
 * an empty entry for each name under "add".
 */
final class SkeletonBuilder {
    private SkeletonBuilder() {
    }

    static File build(ScanTarget target, String recipeJson) {
        // Declared outside the try so the catch can delete a half-written file.
        File skeleton = null;
        try (ZipFile apk = new ZipFile(target.getPath())) {
            // A missing "APK" object or "include" array throws JSONException, which ends in null.
            JSONObject recipe = new JSONObject(recipeJson).getJSONObject("APK");
            JSONArray include = recipe.getJSONArray("include");
            skeleton = File.createTempFile("skeleton", ".zip", ScannerService.getContext().getCacheDir());
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(skeleton))) {
                for (Enumeration<? extends ZipEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    long limit = limitFor(include, entry.getName());
                    // A rule with "preview": 0 also leaves the entry out, since 0 means skip.
                    if (limit != 0) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        // copy closes the entry's input stream once it is done.
                        copy(apk.getInputStream(entry), out, limit);
                        out.closeEntry();
                    }
                }
                JSONArray add = recipe.optJSONArray("add");
                for (int i = 0; add != null && i < add.length(); i++) {
                    // These entries carry no data. A name that is already in the zip makes
                    // ZipOutputStream throw, so the whole build returns null.
                    out.putNextEntry(new ZipEntry(add.getJSONObject(i).getString("file")));
                    out.closeEntry();
                }
            }
            return skeleton;
        } catch (IOException | JSONException e) {
            if (skeleton != null) {
                skeleton.delete();
            }
            return null;
        }
    }

    /** Bytes to keep of an entry: 0 when not included, -1 for all. */
    private static long limitFor(JSONArray include, String name) throws JSONException {
        // The first matching rule wins, so the order of "include" matters.
        for (int i = 0; i < include.length(); i++) {
            JSONObject rule = include.getJSONObject(i);
            // "file" needs an exact name, while "dir" is a plain prefix: "res/" matches
            // "res/xml/a.xml". optString gives null when "file" is absent, so equals is false.
            if (name.equals(rule.optString("file", null)) || (rule.has("dir") && name.startsWith(rule.getString("dir")))) {
                return rule.optLong("preview", -1);
            }
        }
        return 0;
    }

    private static void copy(InputStream in, ZipOutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[8192];
        // A negative limit means no limit. With limit 10000, the reads ask for 8192 and then 1808,
        // so nothing past the limit is read.
        long left = limit < 0 ? Long.MAX_VALUE : limit;
        // The loop ends on a read of 0 or -1 as well as on an exhausted limit.
        for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
