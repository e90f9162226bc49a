/*
 * Maps files to content URIs under the given authority and back, and serves those files for
 * reading. getUriForFile puts "/root" in front of the file's absolute path, and fileOf strips it
 * off the decoded path, so openFile, query and getType all reach the same file. Any insert, delete
 * or update throws.
 */
package app.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the app's files with other apps through content:// URIs of its authority
 * (content://authority/root/absolute/path), read-only.
 */
public class FileProviderHelper extends ContentProvider {
    private String authority;

    public static FileProviderHelper forAuthority(Context context, String authority) {
        FileProviderHelper helper = new FileProviderHelper();
        helper.authority = authority;
        return helper;
    }

    public Uri getUriForFile(File file) {
        return new Uri.Builder().scheme("content").authority(authority).encodedPath("/root" + Uri.encode(file.getAbsolutePath(), "/")).build();
    }

    private static File fileOf(Uri uri) {
        // getPath returns the decoded path, so /root/sdcard/a%20b.apk becomes /sdcard/a b.apk.
        return new File(uri.getPath().substring("/root".length()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode asked for is not used: the file is always opened read-only, and a missing file
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        // The projection is not used; the cursor always has one row with the file name and its
        // size in bytes, and File.length gives 0 for a missing file.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The extension comes from the URI text, so .../report.txt gives txt and text/plain; no
        // extension, or an unknown one, falls back to generic binary.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
