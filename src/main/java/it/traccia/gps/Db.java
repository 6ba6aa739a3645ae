/*
 * Stores trips and their GPS points in one SQLite file through a single shared helper. newTrip
 * returns the row id that addPoint, updateTrip, rename, trimAfter and delete then take. The points
 * table is indexed on (trip, t) so points() can return one trip's points in time order. trimAfter
 * and updateTrip keep the stored dist, n and stop summary in step with the points. The read
 * methods return cursors whose column order callers index by position, and callers must close
 * them.
 */
package it.traccia.gps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

public class Db extends SQLiteOpenHelper {
    /**
     * One instance, so every caller shares the same helper and its open database.
     */
    private static Db inst;

    public static synchronized Db get(Context c) {
        // The application context keeps the singleton from holding on to an activity.
        if (inst == null) inst = new Db(c.getApplicationContext());
        return inst;
    }

    /**
     * Schema version 1 with an empty onUpgrade: changing the tables needs a new version and
     * upgrade code.
     */
    private Db(Context c) { super(c, "traccia.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        // points.trip has no foreign key, so delete removes points explicitly.
        db.execSQL("CREATE TABLE trips(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, mode TEXT, "
                + "start INTEGER, stop INTEGER, dist REAL DEFAULT 0, n INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE points(trip INTEGER, t INTEGER, lat REAL, lon REAL, alt REAL, "
                + "acc REAL, spd REAL, brg REAL)");
        db.execSQL("CREATE INDEX pt ON points(trip, t)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) {}

    public long newTrip(String name, String mode, long t0) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("mode", mode); v.put("start", t0);
        // SQLiteDatabase.insert returns -1 on failure, which callers would then use as a trip id.
        return getWritableDatabase().insert("trips", null, v);
    }

    public void addPoint(long trip, long t, double lat, double lon, double alt, float acc, float spd, float brg) {
        ContentValues v = new ContentValues();
        v.put("trip", trip); v.put("t", t);
        v.put("lat", lat); v.put("lon", lon); v.put("alt", alt);
        v.put("acc", acc); v.put("spd", spd); v.put("brg", brg);
        getWritableDatabase().insert("points", null, v);
    }

    public void updateTrip(long id, double dist, int n, long stop) {
        ContentValues v = new ContentValues();
        v.put("dist", dist); v.put("n", n);
        // A stop of 0 or less leaves the stored stop untouched, so it stays null while a trip is
        // still recording.
        if (stop > 0) v.put("stop", stop);
        getWritableDatabase().update("trips", v, "id=?", new String[]{"" + id});
    }

    public void rename(long id, String name, String mode) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("mode", mode);
        getWritableDatabase().update("trips", v, "id=?", new String[]{"" + id});
    }

    public void delete(long id) {
        SQLiteDatabase db = getWritableDatabase();
        // Points go first, then the trip row; there is no transaction, so a failure in between can
        // leave a trip without points.
        db.delete("points", "trip=?", new String[]{"" + id});
        db.delete("trips", "id=?", new String[]{"" + id});
    }

    // Modifica: cancella i punti dopo "tEnd" e ricalcola distanza/stato della gita.
    public double trimAfter(long id, long tEnd) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("points", "trip=? AND t>?", new String[]{"" + id, "" + tEnd});
        // ricalcolo: punti ordinati (già l'ordine restituito da points)
        double dist = 0, la = 0, lo = 0;
        int n = 0;
        long last = 0;
        float[] res = new float[1];
        // after = 0 reads every remaining point with t > 0, in time order.
        try (Cursor c = points(id, 0)) {
            while (c.moveToNext()) {
                double la2 = c.getDouble(1), lo2 = c.getDouble(2);
                // Sums the legs between consecutive points; for A, B, C, dist = AB + BC and n = 3.
                if (n > 0) {
                    Location.distanceBetween(la, lo, la2, lo2, res);
                    dist += res[0];
                }
                la = la2; lo = lo2; last = c.getLong(0); n++;
            }
        }
        ContentValues v = new ContentValues();
        v.put("dist", dist); v.put("n", n);
        // With no points left, stop falls back to tEnd; otherwise it is the time of the last kept
        // point.
        v.put("stop", n <= 0 ? tEnd : last);
        db.update("trips", v, "id=?", new String[]{"" + id});
        return dist;
    }

    /**
     * Columns: 0 id, 1 name, 2 mode, 3 start, 4 stop, 5 dist, 6 n, with the newest start first.
     */
    public Cursor trips() {
        return getReadableDatabase().rawQuery(
                "SELECT id,name,mode,start,stop,dist,n FROM trips ORDER BY start DESC", null);
    }

    public Cursor trip(long id) {
        return getReadableDatabase().rawQuery(
                "SELECT id,name,mode,start,stop,dist,n FROM trips WHERE id=?", new String[]{"" + id});
    }

    // punti con t > after, ordinati
    public Cursor points(long trip, long after) {
        // The comparison is strict, so a point exactly at "after" is skipped; passing the last
        // point's time returns only newer points.
        return getReadableDatabase().rawQuery(
                "SELECT t,lat,lon,alt,acc,spd,brg FROM points WHERE trip=? AND t>? ORDER BY t",
                new String[]{trip + "", after + ""});
    }
}
