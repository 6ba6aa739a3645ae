/*
 * Runs TrackService through three paths: a manual recording from the page bridge, a manual stop of
 * a scheduled recording, and the motion watch starting and ending a recording by itself. Fixes
 * come through AppTest.fix, so they reach whichever listener the service has registered at that
 * moment.
 */
package it.traccia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TrackServiceTest extends AppTest {
    @Test public void recordsATripLiveThenStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = launch();
        Start.bridge(a, "start", "bike");
        Start.pump();
        fix(45.0, 9.0, 5, 3, 1000);
        // Fix times are in ms and the speed is 3 m/s.
        fix(45.001, 9.0, 80, 3, 12000);            // worse than acc 30: dropped
        fix(45.001, 9.0, 5, 3, 23000);
        // After the dropped fix two points remain. 0.001 degree of latitude is about 111 m,
        // checked within 1 m.
        JSONObject st = new JSONObject((String) Start.bridge(a, "state"));
        assertTrue(st.getBoolean("on"));
        assertEquals(2, st.getInt("n"));
        assertEquals(111, st.getDouble("dist"), 1);
        JSONObject t = new JSONArray((String) Start.bridge(a, "trips")).getJSONObject(0);
        assertTrue(t.getBoolean("live"));
        assertEquals("bike", t.getString("mode"));
        // Db holds only the two accurate fixes.
        try (Cursor c = Db.get(app).points(t.getLong("id"), 0)) { assertEquals(2, c.getCount()); }

        Start.bridge(a, "stop");
        Start.pump();
        t = new JSONArray((String) Start.bridge(a, "trips")).getJSONObject(0);
        // Stop writes the stop time, which ends live, and keeps n and dist.
        assertFalse(t.getBoolean("live"));
        assertEquals(2, t.getInt("n"));
        assertEquals(111, t.getDouble("dist"), 1);
        assertTrue(t.getLong("stop") > 0);
    }

    @Test public void manualStopOfAScheduledRecordingHoldsTheScheduleBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferences p = Scheduler.prefs(app);
        // The slot covers every day with s and e both 0, which the test expects to count as inside
        // a slot now.
        p.edit().putString("sched", "{\"on\":true,\"mode\":\"walk\",\"slots\":[{\"d\":127,\"s\":0,\"e\":0}]}").apply();
        Scheduler.apply(app, true);
        Start.pump();
        assertTrue(TrackService.on);
        assertTrue(p.getBoolean("autoRec", false));
        // A stop sent this way carries no bySched, so the service treats it as manual.
        TrackService.send(app, "stop", null);
        Start.pump();
        assertFalse(TrackService.on);
        assertFalse(p.getBoolean("autoRec", true));
        // suppressUntil holds the end of the current slot, which lies ahead.
        assertTrue(p.getLong("suppressUntil", 0) > System.currentTimeMillis());
        Scheduler.apply(app, true);
        Start.pump();
        // The held-back schedule does not restart the recording.
        assertFalse(TrackService.on);
    }

    @Test public void motionWatchStartsOnSpeedAndStopsWhenStill() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        SharedPreferences p = Scheduler.prefs(app);
        // motionMin 1 makes the stillness limit 60000 ms.
        p.edit().putInt("motionAuto", 1).putInt("motionMin", 1).apply();
        TrackService.ensureWatch(app);
        Start.pump();
        assertTrue(TrackService.standby);
        fix(45.0, 9.0, 5, 10, 1000);              // 36 km/h
        assertTrue(TrackService.on);
        // start removed the watch listener, so standby is off while recording.
        assertFalse(TrackService.standby);
        fix(45.0, 9.0, 5, 0, 2000);
        // The slow fix at 2000 ms starts the count, and this one, 60000 ms later, meets the limit.
        // The recording stops, and the service stands by again with needRest set.
        fix(45.0, 9.0, 5, 0, 62000);              // still for a minute
        assertFalse(TrackService.on);
        assertTrue(TrackService.standby);
        assertTrue(p.getBoolean("needRest", false));
    }
}
