// Stand-in for androidx.core's FileProvider, which Maven Central does not serve: it hands out
// content://<authority>/files/... and content://<authority>/cache/... URIs for files under the
// app's files and cache folders, and opens those files again for whoever is granted the URI.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        for (String root : new String[]{"files", "cache"}) {
            String rootPath = rootPath(context, root);
            String path = canonicalPath(file);
            if (path.startsWith(rootPath + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root).appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String root = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        String rootPath = rootPath(getContext(), root);
        File file = new File(rootPath, uri.getPath().substring(root.length() + 2));
        if (rootPath == null || !canonicalPath(file).startsWith(rootPath + "/")) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private static String rootPath(Context context, String root) {
        File dir = "files".equals(root) ? context.getFilesDir() : "cache".equals(root) ? context.getCacheDir() : null;
        return dir == null ? null : canonicalPath(dir);
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
