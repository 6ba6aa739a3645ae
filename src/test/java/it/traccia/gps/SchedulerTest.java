/*
 * Checks Scheduler's time math on fixed local dates, then checks apply driving TrackService and
 * the alarm. A slot has d, a weekday mask, plus s and e in minutes since midnight; an end before
 * the start runs past midnight.
 */
package it.traccia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class SchedulerTest extends AppTest {
    /** 2026-12-04 is a Friday. */
    private static long at(int day, int h, int m) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so the times compare exactly.
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, h, m);
        return c.getTimeInMillis();
    }

    @Test public void slotsAcrossMidnightAndWeekdays() throws Exception {
        // Friday 22:00-07:00, and Monday+Wednesday 08:00-09:00
        JSONObject s = new JSONObject("{\"slots\":[{\"d\":16,\"s\":1320,\"e\":420},{\"d\":5,\"s\":480,\"e\":540}]}");
        // Friday is 16 and Monday plus Wednesday is 5, so each day is one bit, starting with
        // Monday as 1. s 1320 and e 420 are 22:00 and 07:00, so Saturday 03:00 lies in Friday's
        // slot, which ends at 07:00.
        assertEquals(at(5, 7, 0), Scheduler.activeUntil(s, at(5, 3, 0)));       // Saturday 03:00
        assertEquals(0, Scheduler.activeUntil(s, at(4, 8, 30)));                // Friday has no morning slot
        // The end minute is not inside the slot.
        assertEquals(0, Scheduler.activeUntil(s, at(5, 7, 0)));                 // the end is not inside
        // The start minute counts as inside.
        assertEquals(at(9, 9, 0), Scheduler.activeUntil(s, at(9, 8, 0)));       // Wednesday
        assertEquals(0, Scheduler.activeUntil(s, at(8, 8, 30)));                // Tuesday
        // nextChange gives whichever slot start or end comes first after now; at 22:00 exactly,
        // the next change is already the end.
        assertEquals(at(4, 22, 0), Scheduler.nextChange(s, at(4, 12, 0)));
        assertEquals(at(5, 7, 0), Scheduler.nextChange(s, at(4, 22, 0)));
        // nextStart skips the slot already running and finds Monday 08:00.
        assertEquals(at(7, 8, 0), Scheduler.nextStart(s, at(5, 3, 0)));         // Monday 08:00
        // With no slots there is no next start, shown as 0.
        assertEquals(0, Scheduler.nextStart(new JSONObject(), at(5, 3, 0)));
    }

    @Test public void applyStartsStopsAndArmsOneAlarm() throws Exception {
        // start() needs fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferences p = Scheduler.prefs(app);
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        Calendar c = Calendar.getInstance();
        int min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // (min + 1439) % 1440 is one minute back with wrap-around; at 00:00, s is 1439 and the
        // slot crosses midnight. d 127 sets all seven day bits.
        int s = (min + 1439) % 1440, e = (min + 2) % 1440;      // a slot from a minute ago to two ahead
        String sched = "\"slots\":[{\"d\":127,\"s\":" + s + ",\"e\":" + e + "}]}";
        p.edit().putString("sched", "{\"on\":true,\"mode\":\"walk\"," + sched).apply();
        Scheduler.apply(app, false);
        Start.pump();
        // With the schedule on and now inside the slot, apply starts a recording in the schedule's
        // mode, marked autoRec.
        assertTrue(TrackService.on);
        assertTrue(p.getBoolean("autoRec", false));
        assertEquals("walk", p.getString("mode", ""));
        // Exactly one alarm is armed, at the next change, within a minute.
        assertEquals(1, am.getScheduledAlarms().size());
        assertEquals(Scheduler.nextChange(Scheduler.load(app), System.currentTimeMillis()), am.peekNextScheduledAlarm().getTriggerAtMs(), 60000);

        p.edit().putString("sched", "{\"on\":false," + sched).apply();
        Scheduler.apply(app, true);
        Start.pump();
        // Turning the schedule off stops the scheduled recording and cancels the alarm.
        assertFalse(TrackService.on);
        assertEquals(0, am.getScheduledAlarms().size());

        TrackService.send(app, "start", "car");                  // a manual recording
        Start.pump();
        Scheduler.apply(app, true);
        Start.pump();
        // A recording started by hand keeps running while the schedule is off.
        assertTrue(TrackService.on);
    }
}
