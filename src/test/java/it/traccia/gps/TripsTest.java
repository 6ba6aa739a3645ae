/*
 * Tests the trip actions the page reaches through the bridge, with trips and points written
 * straight into Db. TrackService.on and TrackService.trip mark one trip as live, and both tests
 * expect delete and trim to leave that trip alone. The trimto Intent extra changes nothing until
 * the confirmation dialog's positive button is pressed and the main looper has run.
 */
package it.traccia.gps;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class TripsTest extends AppTest {
    @Test public void renameDeleteAndPointsSince() throws Exception {
        MainActivity a = launch();
        Db db = Db.get(app);
        long t1 = db.newTrip("a", "car", 1000), live = db.newTrip("b", "car", 2000);
        db.addPoint(t1, 1000, 45, 9, 0, 3, 1, 0);
        db.addPoint(t1, 2000, 45.5, 9.5, 0, 3, 2, 0);
        Start.bridge(a, "rename", t1, "Lavoro", "bike");
        // Only the point strictly after 1000 comes back; its 2.00 and 3.0 are the 2 and 3 that the
        // second addPoint passed.
        assertEquals("[2000,45.5000000,9.5000000,2.00,3.0]", Start.bridge(a, "points", t1, 1000L));
        TrackService.on = true;
        TrackService.trip = live;
        Start.bridge(a, "delete", live);            // the live trip stays
        Start.bridge(a, "delete", t1);
        JSONArray trips = new JSONArray((String) Start.bridge(a, "trips"));
        assertEquals(1, trips.length());
        assertEquals(live, trips.getJSONObject(0).getLong("id"));
        try (Cursor c = db.trip(t1)) { assertEquals(0, c.getCount()); }
        try (Cursor c = db.points(t1, 0)) { assertEquals(0, c.getCount()); }
    }

    @Test public void trimCutsPointsAfterTheCutoff() throws Exception {
        Db db = Db.get(app);
        long t1 = db.newTrip("a", "car", 1000), live = db.newTrip("b", "car", 1000);
        for (long t = 1000; t <= 4000; t += 1000) {
            db.addPoint(t1, t, 45 + t / 1e6, 9, 0, 3, 1, 0);
            db.addPoint(live, t, 45, 9, 0, 3, 1, 0);
        }
        TrackService.on = true;
        TrackService.trip = live;
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("trimto", "x:1," + t1 + ":2000,5,  " + live + ":1000")).setup();
        try (Cursor c = db.points(t1, 0)) { assertEquals(4, c.getCount()); }    // nothing cut before the user confirms
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the database is read.
        ShadowLooper.idleMainLooper();
        try (Cursor c = db.trip(t1)) {
            c.moveToFirst();
            assertEquals(2000, c.getLong(4));
            // The two kept points lie 0.001° of latitude apart (45.001 and 45.002), about 111 m.
            assertEquals(111.1, c.getDouble(5), 0.5);
            assertEquals(2, c.getInt(6));
        }
        try (Cursor c = db.points(live, 0)) { assertEquals(4, c.getCount()); }
    }
}
