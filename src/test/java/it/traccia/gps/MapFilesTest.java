/*
 * Builds a small PMTiles v3 archive in memory and checks how MapFiles reads tiles from it and
 * lists the archives in a folder. A second test runs the map add, serve and remove path through
 * the page bridge. archive writes the header, a gzipped root directory pointing to one gzipped
 * leaf directory, and nine bytes of tile data.
 */
package it.traccia.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MapFilesTest extends AppTest {
    private static void varint(ByteArrayOutputStream o, long v) {
        // Seven bits go in each byte, low bits first, with the high bit set on all but the last;
        // 300 writes 0xAC 0x02.
        for (; v >= 128; v >>>= 7) o.write((int) (v & 0x7f) | 0x80);
        o.write((int) v);
    }

    /** Directory of entries {tile_id, run_length, length, offset}, gzipped. */
    private static byte[] dir(long[]... e) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, e.length);
        // Tile ids are stored as differences from the previous entry, so entries must be in
        // ascending id order.
        for (int i = 0; i < e.length; i++) varint(o, e[i][0] - (i > 0 ? e[i - 1][0] : 0));
        // Then come all run lengths, all lengths and all offsets. Each offset is written plus one,
        // since the format reserves a stored 0 for an offset that follows on from the previous
        // entry.
        for (int k = 1; k <= 3; k++) for (long[] x : e) varint(o, k == 3 ? x[3] + 1 : x[k]);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(o.toByteArray()); }
        return z.toByteArray();
    }

    /** A PMTiles v3 archive over lon -180..0, lat 0..85, zoom 0-2: tiles (1,0,0) and (1,0,1) as one
     *  run of "AAA", (2,0,0) "BBB" and (2,3,3) "CCC", through one leaf directory. */
    static byte[] archive() throws Exception {
        byte[] leaf = dir(new long[]{MapFiles.tileId(1, 0, 0), 2, 3, 0}, new long[]{MapFiles.tileId(2, 0, 0), 1, 3, 3},
                new long[]{MapFiles.tileId(2, 3, 3), 1, 3, 6});
        // A run length of 0 marks the root entry as a pointer to the leaf directory, which starts
        // at offset 0 of the leaf section.
        byte[] root = dir(new long[]{MapFiles.tileId(1, 0, 0), 0, leaf.length, 0});
        // The 127-byte header is followed by the root directory, the leaf directory and the 9
        // bytes of tile data.
        ByteBuffer h = ByteBuffer.allocate(127 + root.length + leaf.length + 9).order(ByteOrder.LITTLE_ENDIAN);
        // After the magic and version 3 come offset and length pairs for the root directory, the
        // empty metadata, the leaf directories and the tile data.
        h.put("PMTiles".getBytes()).put((byte) 3).putLong(127).putLong(root.length).putLong(0).putLong(0)
         .putLong(127 + root.length).putLong(leaf.length).putLong(127 + root.length + leaf.length).putLong(9);
        // Position 97 skips the tile counts and the clustered flag, left at zero, and reaches the
        // compression, tile type and zoom bytes. The bounds and center follow in degrees times
        // 10^7, so -1800000000 is -180.
        h.position(97);
        h.put((byte) 2).put((byte) 1).put((byte) 2).put((byte) 0).put((byte) 2)
         .putInt(-1800000000).putInt(0).putInt(0).putInt(850000000).put((byte) 1).putInt(-900000000).putInt(400000000);
        h.put(root).put(leaf).put("AAABBBCCC".getBytes());
        return h.array();
    }

    @Test public void tilesFromTheArchives() throws Exception {
        File d = Files.createTempDirectory("maps").toFile();
        Files.write(new File(d, "a.pmtiles").toPath(), archive());
        // (1,0,1) has no entry of its own but falls in the run of two that starts at (1,0,0).
        assertArrayEquals("AAA".getBytes(), MapFiles.tile(d, 1, 0, 1));          // second tile of the run
        assertArrayEquals("BBB".getBytes(), MapFiles.tile(d, 2, 0, 0));
        assertNull(MapFiles.tile(d, 1, 1, 0));                                   // not in the archive
        assertNull(MapFiles.tile(d, 2, 3, 3));                                   // stored, but outside the bounds
        assertNull(MapFiles.tile(d, 3, 0, 0));                                   // above maxZ
        assertEquals(1, MapFiles.list(d).size());
        Files.write(new File(d, "b.pmtiles").toPath(), archive());
        // Adding a file changes what the next list returns.
        assertEquals(2, MapFiles.list(d).size());                                // reopened
        int seen = 0;
        for (MapFiles.Archive x : MapFiles.list(d)) {                           // the folder changes while a list is read
            Files.write(new File(d, "c" + seen++ + ".pmtiles").toPath(), archive());
            assertEquals(2 + seen, MapFiles.list(d).size());
        }
        // The loop still visits only the two archives listed when it began, so files added
        // meanwhile do not change a list already taken.
        assertEquals(2, seen);
    }

    @Test public void addedMapIsListedServedAndRemoved() throws Exception {
        MainActivity a = launch();
        File src = new File(app.getCacheDir(), "nord.pmtiles");
        Files.write(src.toPath(), archive());
        // addMap opens a picker, and the test answers it with the archive written to the cache.
        Start.bridge(a, "addMap");
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(src)));
        // Waits up to 100 × 50 ms for the page to receive App.mapsChanged, idling the main looper
        // between tries so posted work runs.
        for (int i = 0; i < 100 && shadowOf(Start.web(a)).getLastEvaluatedJavascript().indexOf("mapsChanged") < 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shadowOf(Start.web(a)).getLastEvaluatedJavascript().startsWith("App.mapsChanged(\"Map added: "));
        JSONArray maps = new JSONArray((String) Start.bridge(a, "maps"));
        assertEquals(1, maps.length());
        // The bridge returns tiles Base64 encoded.
        assertEquals("AAA", new String(Base64.decode((String) Start.bridge(a, "tile", 1, 0, 0), 0)));
        Start.bridge(a, "removeMap", maps.getJSONObject(0).getString("name"));
        assertEquals("[]", Start.bridge(a, "maps"));
    }
}
