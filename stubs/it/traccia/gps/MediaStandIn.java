/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: each insert
 * into MediaStore Downloads becomes a real file at <external storage>/<relative path>/<display name>.
 * The start and the tests register it.
 */
package it.traccia.gps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStandIn extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues v) {
        File dir = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        dir.mkdirs();
        files.add(new File(dir, v.getAsString(MediaStore.Downloads.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, files.size() - 1);
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * query always gives null here, unlike Android's media provider, which answers with a cursor;
     * delete and update likewise change nothing and return 0.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
