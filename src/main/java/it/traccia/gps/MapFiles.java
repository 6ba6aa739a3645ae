package it.traccia.gps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

// Lettura offline dei file .pmtiles: ogni tile viene cercata negli archivi
// presenti nella cartella, leggendo solo le directory e i dati necessari.
public class MapFiles {

    // --- lettura varint / gzip / id Hilbert tile ---
    static long varint(byte[] b, int[] p) {
        long r = 0; int s = 0;
        while (true) { int v = b[p[0]++]; r |= (long) (v & 0x7f) << s; if ((v & 0xff) < 128) break; s += 7; }
        return r;
    }
    static byte[] gunzip(byte[] d) throws IOException {
        try (InputStream g = new GZIPInputStream(new ByteArrayInputStream(d), 16384);
             ByteArrayOutputStream o = new ByteArrayOutputStream(d.length * 3)) {
            byte[] b = new byte[16384]; int n; while ((n = g.read(b)) > 0) o.write(b, 0, n); return o.toByteArray();
        }
    }
    static long tileId(int z, long x, long y) {
        long acc = 0; for (int i = 0; i < z; i++) acc += (1L << i) * (1L << i);
        long rx, ry, d = 0, n = 1L << z, s = n / 2, t;
        while (s > 0) {
            rx = (x & s) > 0 ? 1 : 0; ry = (y & s) > 0 ? 1 : 0;
            d += s * s * ((3 * rx) ^ ry);
            if (ry == 0) { if (rx == 1) { x = s - 1 - x; y = s - 1 - y; } t = x; x = y; y = t; }
            s /= 2;
        }
        return acc + d;
    }

    // --- un archivo .pmtiles aperto in lettura casuale ---
    public static class Archive {
        final File file;
        final RandomAccessFile raf;
        long rootOff, rootLen, leafOff, dataOff;
        int internalComp, tileComp, minZ, maxZ, centerZ;
        double minLon, minLat, maxLon, maxLat, cLon, cLat;
        // cache delle directory gia' lette, al massimo 64:
        // offset -> [N][4] {tile_id, offset, lunghezza, run_length}. Evita letture ripetute.
        final Map<Long, long[][]> dirCache = new LinkedHashMap<Long, long[][]>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, long[][]> e) { return size() > 64; }
        };

        Archive(File f) throws IOException {
            file = f; raf = new RandomAccessFile(f, "r"); // l'archivio resta aperto: read() e' sincronizzata, niente seek+read in parallelo sullo stesso file
            byte[] h;
            try {
                h = read(0, 127);
                if (h[0] != 'P' || h[1] != 'M' || (h[7] & 0xff) != 3) throw new IOException("not a PMTiles v3 file");
            } catch (IOException e) { raf.close(); throw e; }
            ByteBuffer bb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            rootOff = bb.getLong(8); rootLen = bb.getLong(16); leafOff = bb.getLong(40); dataOff = bb.getLong(56);
            internalComp = h[97]; tileComp = h[98];
            minZ = h[100] & 0xff; maxZ = h[101] & 0xff;
            minLon = bb.getInt(102) / 1e7; minLat = bb.getInt(106) / 1e7; maxLon = bb.getInt(110) / 1e7; maxLat = bb.getInt(114) / 1e7;
            centerZ = h[118] & 0xff; cLon = bb.getInt(119) / 1e7; cLat = bb.getInt(123) / 1e7;
        }
        synchronized byte[] read(long off, int len) throws IOException {
            byte[] b = new byte[len]; raf.seek(off); raf.readFully(b); return b;
        }
        long[][] dir(long off, int len) throws IOException {
            synchronized (dirCache) { long[][] e = dirCache.get(off); if (e != null) return e; }
            byte[] d = read(off, len);
            if (internalComp == 2) d = gunzip(d);
            int[] p = {0}; int n = (int) varint(d, p);
            long[][] e = new long[n][4];
            long last = 0;
            for (int i = 0; i < n; i++) { last += varint(d, p); e[i][0] = last; }      // tile_id (delta)
            for (int i = 0; i < n; i++) e[i][3] = varint(d, p);                        // run_length
            for (int i = 0; i < n; i++) e[i][2] = varint(d, p);                        // length
            for (int i = 0; i < n; i++) {
                long v = varint(d, p);
                e[i][1] = (v == 0 && i > 0) ? e[i - 1][1] + e[i - 1][2] : v - 1;       // offset
            }
            synchronized (dirCache) { dirCache.put(off, e); }
            return e;
        }
        byte[] tile(int z, long x, long y) throws IOException {
            if (z < minZ || z > maxZ) return null;
            long id = tileId(z, x, y);
            long dOff = rootOff; int dLen = (int) rootLen;
            for (int depth = 0; depth < 4; depth++) {
                long[][] e = dir(dOff, dLen);
                int lo = 0, hi = e.length - 1, m = -1;   // cerca la voce col tile_id <= id piu' grande
                while (lo <= hi) { int mid = (lo + hi) >>> 1; if (e[mid][0] <= id) { m = mid; lo = mid + 1; } else hi = mid - 1; }
                if (m < 0) return null;
                long[] v = e[m];
                if (v[3] == 0) { dOff = leafOff + v[1]; dLen = (int) v[2]; continue; }   // indice di leaf
                if (id - v[0] >= v[3]) return null;
                byte[] raw = read(dataOff + v[1], (int) v[2]);
                return tileComp == 2 ? gunzip(raw) : raw;
            }
            return null;
        }
    }

    // --- archivi .pmtiles della cartella, riaperti quando cambiano
    // la data della cartella o il numero dei file ---
    private static final List<Archive> open = new ArrayList<>();
    private static long scanned = 0;
    public static synchronized List<Archive> list(File dir) {
        long mod = dir.lastModified();
        File[] fs = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".pmtiles"));
        long sig = mod + (fs == null ? 0 : fs.length);
        if (sig != scanned) {
            for (Archive a : open) try { a.raf.close(); } catch (IOException ignore) {}
            open.clear();
            if (fs != null) for (File f : fs) try { open.add(new Archive(f)); } catch (IOException ignore) {}
            scanned = sig;
        }
        return new ArrayList<>(open);   // una copia: una nuova scansione svuota la lista condivisa
    }

    // prima tile trovata negli archivi (decompressa se gzip), null se nessuno la contiene.
    // Un archivio di una zona lontana non ha la tile: si passa al successivo.
    // Sincronizzata con list(): una nuova scansione non chiude gli archivi mentre si leggono.
    public static synchronized byte[] tile(File dir, int z, long x, long y) {
        // centro tile in coordinate geografiche: per saltare gli archivi
        // chiaramente fuori area senza nemmeno leggerne le directory
        double n = 1L << z;
        double cLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - (y + 0.5) * 2.0 * Math.PI / n)));
        double cLon = (x + 0.5) / n * 360.0 - 180.0;
        double pad = 360.0 / n; // una tile di margine: archivi bbox appena sfiorati
        for (Archive a : list(dir)) {
            if (cLon < a.minLon - pad || cLon > a.maxLon + pad
                    || cLat < a.minLat - pad || cLat > a.maxLat + pad) continue;
            try {
                byte[] t = a.tile(z, x, y);
                if (t != null) return t;
            } catch (IOException ignore) {}
        }
        return null;
    }
}
