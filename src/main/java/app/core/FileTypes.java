package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Recognises file types by content, for ScanEngine.createTarget.
 */
public final class FileTypes {
    /** The standard anti-virus test string; DexFile targets are typed EICAR. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private static final byte[] ZIP_MAGIC = {'P', 'K', 3, 4};

    private FileTypes() {
    }

    private static byte[] readHead(File file, int length) {
        byte[] head = new byte[length];
        int read = 0;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while (read < length && (n = in.read(head, read, length - read)) > 0) {
                read += n;
            }
        } catch (IOException e) {
            return null;
        }
        return read == length ? head : Arrays.copyOf(head, read);
    }

    /**
     * True for the test file: it starts with the test string, which may be followed only by
     * white space, and is at most 128 bytes long.
     */
    public static boolean isDexFile(File file) {
        if (file.length() < EICAR.length() || file.length() > 128) {
            return false;
        }
        byte[] head = readHead(file, 128);
        if (head == null) {
            return false;
        }
        String text = new String(head, StandardCharsets.ISO_8859_1);
        return text.startsWith(EICAR) && text.substring(EICAR.length()).trim().isEmpty();
    }

    /** A zip archive with an AndroidManifest.xml entry. */
    public static boolean isApk(File file) {
        byte[] head = readHead(file, ZIP_MAGIC.length);
        if (head == null || !Arrays.equals(head, ZIP_MAGIC)) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** Signatures can only be read from a real APK; any other file is hashed whole. */
    public static boolean shouldCheckSignatures(File file) {
        return isApk(file);
    }

    /** The first definition matching the file's name gives a ScriptTarget; none gives null. */
    public static ScanTarget createTarget(File file, List<ScanDefinition> definitions) {
        for (ScanDefinition definition : definitions) {
            if (definition != null && definition.matches(file)) {
                return new ScriptTarget(file, definition);
            }
        }
        return null;
    }
}
