/*
 * Decides from a stored JSON schedule of weekday-masked minute slots whether TrackService should
 * be recording, and when to check again. Each alarm broadcast re-enters apply, which loads the
 * "sched" JSON from the "traccia" preferences and asks activeUntil whether a slot covers now. It
 * then starts or stops TrackService and arms one alarm at the boundary from nextChange. The
 * "autoRec" preference marks a recording the schedule started, so only those are stopped here;
 * "suppressUntil" holds back automatic starts.
 */
package it.traccia.gps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recording scheduler: timed slots with weekday masks.
 *
 * The scheduler only decides when TrackService is on. An AlarmManager alarm at
 * every slot boundary wakes us, then we start or stop the service to match the
 * schedule.
 *
 * Slots are [{d: weekday mask b0=Monday..b6=Sunday, s: start, e: end}] in
 * minutes from midnight. An end at or before the start crosses midnight
 * (22:00-07:00 on Friday also covers Saturday 00:00-07:00).
 */
public class Scheduler extends BroadcastReceiver {

  /**
   * Action carried by the alarm's PendingIntent; apply registers it and onReceive compares against
   * it.
   */
  static final String ACTION = "it.traccia.gps.SCHED";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    apply(ctx, ACTION.equals(intent.getAction()));
  }

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("traccia", Context.MODE_PRIVATE);
  }

  static JSONObject load(Context c) {
    try {
      // A missing or malformed value yields an empty object: no "on" flag and no slots, so nothing
      // is active and no alarm is armed.
      return new JSONObject(prefs(c).getString("sched", "{}"));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /* Bit for the weekday of a calendar: b0=Monday..b6=Sunday. */
  private static int dayBit(Calendar c) {
    int dow = c.get(Calendar.DAY_OF_WEEK); /* 1=Sunday..7=Saturday */
    // Shifts Calendar's Sunday-first numbering to Monday-first: Sunday 1 gives (1+5)%7=6, bit b6;
    // Monday 2 gives b0; Saturday 7 gives 12%7=5, bit b5.
    return 1 << ((dow + 5) % 7);
  }

  /**
   * The end instant of the active slot at `at`, or 0 if no slot covers it.
   * A slot that started yesterday and crosses midnight is still active at
   * 00:03, so yesterday's calendar day is considered as well.
   */
  static long activeUntil(JSONObject s, long at) {
    JSONArray slots = s.optJSONArray("slots");
    if (slots == null) return 0;
    long best = 0;
    // back=1 tests yesterday's slots. A Friday slot s=1320, e=420 checked on Saturday 03:00
    // becomes e0=1860 from Friday midnight, active until Saturday 07:00.
    for (int back = 0; back <= 1; back++) {
      Calendar day = Calendar.getInstance();
      day.setTimeInMillis(at);
      day.add(Calendar.DAY_OF_MONTH, -back);
      day.set(Calendar.HOUR_OF_DAY, 0);
      day.set(Calendar.MINUTE, 0);
      day.set(Calendar.SECOND, 0);
      day.set(Calendar.MILLISECOND, 0);
      for (int i = 0; i < slots.length(); i++) {
        JSONObject sl = slots.optJSONObject(i);
        if (sl == null) continue;
        if ((sl.optInt("d") & dayBit(day)) == 0) continue;
        int s0 = sl.optInt("s");
        int e0 = sl.optInt("e");
        if (e0 <= s0) e0 += 24 * 60; /* crosses midnight */
        long from = at(day, s0), until = at(day, e0);
        // When overlapping slots cover the instant, the latest end wins.
        if (at >= from && at < until) best = Math.max(best, until);
      }
    }
    return best;
  }

  private static long at(Calendar day, int minutes) {
    // Clones so the loop's day calendar stays at midnight for the next slot.
    Calendar c = (Calendar) day.clone();
    c.add(Calendar.MINUTE, minutes);
    return c.getTimeInMillis();
  }

  /**
   * The next slot boundary (start or end) strictly after `from`, scanning
   * day by day from the day before to eight days ahead, or 0 if there is none.
   */
  static long nextChange(JSONObject s, long from) {
    JSONArray slots = s.optJSONArray("slots");
    if (slots == null) return 0;
    long next = Long.MAX_VALUE;
    // One day back catches ends of midnight-crossing slots from yesterday; eight ahead spans a
    // full weekly cycle.
    for (int back = -1; back <= 8; back++) {
      Calendar day = Calendar.getInstance();
      day.setTimeInMillis(from);
      day.add(Calendar.DAY_OF_MONTH, back);
      day.set(Calendar.HOUR_OF_DAY, 0);
      day.set(Calendar.MINUTE, 0);
      day.set(Calendar.SECOND, 0);
      day.set(Calendar.MILLISECOND, 0);
      for (int i = 0; i < slots.length(); i++) {
        JSONObject sl = slots.optJSONObject(i);
        if (sl == null) continue;
        if ((sl.optInt("d") & dayBit(day)) == 0) continue;
        int s0 = sl.optInt("s");
        int e0 = sl.optInt("e");
        if (e0 <= s0) e0 += 24 * 60;
        for (long t : new long[] {at(day, s0), at(day, e0)}) {
          // Strictly after `from`, so a boundary equal to now is never returned again and the
          // alarm always moves forward.
          if (t > from && t < next) next = t;
        }
      }
    }
    return next == Long.MAX_VALUE ? 0 : next;
  }

  /**
   * Next slot boundary at which a recording can START, i.e. where active goes
   * 0 -> >0. An end change comes first when inside a window; walking end,
   * start, end, ... reaches the next start or gives up when there is none.
   */
  static long nextStart(JSONObject s, long from) {
    long t = from;
    // Each nextChange call returns a later instant, so the walk advances; at most 40 boundaries
    // are tried.
    for (int i = 0; i < 40; i++) {
      t = nextChange(s, t);
      if (t == 0) return 0;
      // At a start boundary the slot counts as active (at >= from); at an end it does not (at <
      // until), unless another slot covers it.
      if (activeUntil(s, t) > 0) return t;
    }
    return 0; /* gives up after 40 boundaries */
  }

  /** Whether background location access is granted. */
  static boolean hasBgLocation(Context c) {
    return c.checkSelfPermission(
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  static boolean canExact(Context c) {
    AlarmManager am = c.getSystemService(AlarmManager.class);
    // Before API 31 exact alarms need no grant.
    return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
  }

  /**
   * Reconciles the recording state with the schedule: starts TrackService when
   * a slot is active, stops a recording started by the schedule when none is,
   * and arms the alarm for the next slot boundary.
   */
  static void apply(Context c, boolean wake) {
    SharedPreferences prefs = prefs(c);
    JSONObject s = load(c);
    boolean on = s.optBoolean("on");
    long now = System.currentTimeMillis();
    // With the schedule switched off, active is 0, so a schedule-started recording is stopped and
    // no alarm is armed.
    long active = on ? activeUntil(s, now) : 0;

    boolean autoOn = prefs.getBoolean("autoRec", false);
    long suppressUntil = prefs.getLong("suppressUntil", 0);
    if (active > 0) {
      if (!TrackService.on && now >= suppressUntil
          && c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_GRANTED) {
        // Set before starting so a later inactive pass recognises this recording as the
        // schedule's; on failure it is reset and the reason kept in "schedErr".
        prefs.edit().putBoolean("autoRec", true).apply();
        try {
          c.startForegroundService(
              new Intent(c, TrackService.class).setAction("start")
                  .putExtra("mode", s.optString("mode", "car"))
                  .putExtra("auto", true));
        } catch (Exception e) {
          prefs.edit().putBoolean("autoRec", false)
              .putString("schedErr", "Android blocked the automatic start: "
                  + e.getMessage())
              .apply();
        }
      }
    } else if (TrackService.on && autoOn) {
      // Requires autoRec, so a recording started by other means keeps running outside the slots.
      c.startService(
          new Intent(c, TrackService.class).setAction("stop").putExtra("bySched", true));
    }
    // Clears the marker once nothing records and no slot is active.
    if (active == 0 && !TrackService.on) prefs.edit().putBoolean("autoRec", false).apply();

    /* Keep the watch armed. */
    TrackService.ensureWatch(c);

    /* Schedule the next wake-up. */
    AlarmManager am = c.getSystemService(AlarmManager.class);
    PendingIntent pi = PendingIntent.getBroadcast(c, 7,
        new Intent(c, Scheduler.class).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Same request code 7 and intent, so cancelling then re-arming leaves at most one pending
    // wake-up.
    am.cancel(pi);
    long next = on ? nextChange(s, now) : 0;
    if (next > 0) {
      // Without exact-alarm permission the inexact variant is used and the wake-up may arrive
      // late.
      if (canExact(c))
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
      else
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
    }
  }
}
