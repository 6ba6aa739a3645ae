/*
 * Runs as a location foreground service with two listeners on the GPS provider: the service itself
 * while recording, and watch while standing by for motion. It swaps between them by calling
 * unwatch before a recording starts and watch() after one stops. Intents from send and ensureWatch
 * enter through onStartCommand, which dispatches on the action to start, stop or the motion watch,
 * and quits when neither mode can run. Each kept fix is written through Db, and the public statics
 * publish the live state of the recording to the rest of the app. Preferences hold the settings
 * and the flags autoRec, needRest and suppressUntil that connect it to Scheduler.
 */
package it.traccia.gps;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Records a trip: GPS fixes into Db while "on". While not recording and motion detection
 *  (pref motionAuto) is on, it stands by watching the speed and starts/stops recordings itself. */
public class TrackService extends Service implements LocationListener {
    /**
     * Static and volatile so other classes and threads can read the state without binding. start
     * calls unwatch before it sets on, and watch does nothing while on, which keeps the two flags
     * apart.
     */
    public static volatile boolean on, standby;
    /**
     * trip is the Db id of the current trip and started its start time in ms. lastFixT is the wall
     * clock time of the last fix received, whether or not it was accurate enough to store.
     */
    public static volatile long trip, started, lastFixT;
    /**
     * n counts stored points and dist sums the metres between them; start resets both.
     */
    public static volatile int n;
    public static volatile double dist;
    public static volatile String error = "";
    public static volatile Location last;

    private SharedPreferences prefs;
    private LocationManager lm;
    private Location prev;            // last stored point
    private boolean byMotion;         // the recording was started by the motion watch
    private long slowSince;           // motion recording: time of the first fix below the speed
    /**
     * The watch listener is a separate object, so removeUpdates(watch) and removeUpdates(this)
     * each end one mode without touching the other.
     */
    private final LocationListener watch = this::onWatch;

    static void send(Context c, String action, String mode) {
        Intent i = new Intent(c, TrackService.class).setAction(action).putExtra("mode", mode);
        // A start must go through startForegroundService because start() calls startForeground.
        // Other actions use startService, and watch() promotes the service itself when it stands
        // by.
        if ("start".equals(action)) c.startForegroundService(i); else c.startService(i);
    }

    static void ensureWatch(Context c) {
        // The watch is requested only when motion detection is on and the service is neither
        // recording nor standing by, so repeated calls do nothing once it stands by.
        if (Scheduler.prefs(c).getInt("motionAuto", 0) == 1 && !on && !standby)
            c.startService(new Intent(c, TrackService.class).setAction("watch"));
    }

    @Override public void onCreate() {
        super.onCreate();
        prefs = Scheduler.prefs(this);
        lm = getSystemService(LocationManager.class);
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // A null intent is handled as a watch request.
        String a = i == null ? "watch" : i.getAction();
        // byMotion is cleared only when idle. A manual start during a motion recording is ignored
        // by start, so the motion stop rule stays in place.
        if ("start".equals(a)) { if (!on) byMotion = false; start(i.getStringExtra("mode"), i.getBooleanExtra("auto", false)); }
        else if ("stop".equals(a)) stop(i.getBooleanExtra("bySched", false));
        else if ("motionOff".equals(a)) { unwatch(); if (!on) quit(); }
        else if (!on && !watch()) quit();
        return START_NOT_STICKY;
    }

    private void start(String mode, boolean auto) {
        if (on) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            error = "Traccia needs precise location permission to record.";
            // Without permission the service falls back to standing by, or quits, and error keeps
            // the message for the UI.
            if (!watch()) quit();
            return;
        }
        // The watch listener is removed first so a fast fix cannot call start again while this
        // recording sets up.
        unwatch();
        if (mode == null) mode = prefs.getString("mode", "car");
        // autoRec records whether a schedule started the recording; stop reads it to decide on
        // suppressUntil.
        prefs.edit().putString("mode", mode).putBoolean("autoRec", auto).apply();
        started = System.currentTimeMillis();
        // The trip is named after its local start minute, for example 2026-12-04 22:00.
        String name = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(started));
        trip = Db.get(this).newTrip(name, mode, started);
        n = 0; dist = 0; prev = null; last = null; slowSince = 0; error = "";
        // on is set before foreground so the notification gets its Stop action.
        on = true;
        foreground("Recording (" + mode + ")");
        // The interval pref is in seconds, default 1, so 1 becomes 1000 ms. A minimum distance of
        // 0 keeps fixes coming while standing still, which the motion stop needs.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, prefs.getInt("interval", 1) * 1000L, 0, this, Looper.getMainLooper());
    }

    @Override public void onLocationChanged(Location l) {
        if (!on) return;
        last = l; lastFixT = System.currentTimeMillis();
        if (byMotion) {                  // a motion recording ends after motionMin minutes below the speed
            // Stillness is measured on fix times. With motionMin 1, a slow fix at 2000 ms and
            // another at 62000 ms are 60000 ms apart and end the recording; a fast fix in between
            // restarts the count. This check runs before the accuracy filter, so inaccurate fixes
            // count too.
            if (fast(l)) slowSince = 0;
            else if (slowSince == 0) slowSince = l.getTime();
            else if (l.getTime() - slowSince >= prefs.getInt("motionMin", 10) * 60000L) { stop(false); return; }
        }
        // Fixes less precise than acc metres, default 30, are not stored; a fix with accuracy 80
        // is dropped.
        if (l.getAccuracy() > prefs.getInt("acc", 30)) return;
        Db db = Db.get(this);
        // A missing speed or bearing is stored as -1.
        db.addPoint(trip, l.getTime(), l.getLatitude(), l.getLongitude(), l.getAltitude(), l.getAccuracy(),
                l.hasSpeed() ? l.getSpeed() : -1, l.hasBearing() ? l.getBearing() : -1);
        if (prev != null) {
            float[] res = new float[1];
            // Distance adds up only between stored points; 0.001 degree of latitude adds about 111
            // m.
            Location.distanceBetween(prev.getLatitude(), prev.getLongitude(), l.getLatitude(), l.getLongitude(), res);
            dist += res[0];
        }
        prev = l; n++;
        // The stop time stays 0 while recording; stop writes the real one.
        db.updateTrip(trip, dist, n, 0);
    }

    private void stop(boolean bySched) {
        // When not recording it only clears byMotion and then stands by or quits.
        if (on) {
            lm.removeUpdates(this);
            long now = System.currentTimeMillis();
            Db.get(this).updateTrip(trip, dist, n, now);
            on = false;
            SharedPreferences.Editor e = prefs.edit();
            // After a motion stop, needRest keeps onWatch from starting again until a slow fix
            // arrives.
            if (byMotion) e.putBoolean("needRest", true);
            // a manual stop of a scheduled recording holds the schedule back until its slot ends
            if (!bySched && prefs.getBoolean("autoRec", false))
                e.putLong("suppressUntil", Scheduler.activeUntil(Scheduler.load(this), now)).putBoolean("autoRec", false);
            e.apply();
        }
        byMotion = false;
        if (!watch()) quit();
    }

    /**
     * Speed is in m/s, so 10 m/s is 36 km/h, above the default motionKmh of 5. A fix without speed
     * never counts as fast.
     */
    private boolean fast(Location l) { return l.hasSpeed() && l.getSpeed() * 3.6f > prefs.getInt("motionKmh", 5); }

    /** Stands by for motion when it is switched on; false (reason in motionErr) when it can't. */
    private boolean watch() {
        if (on || prefs.getInt("motionAuto", 0) != 1) return false;
        String err = !Scheduler.hasBgLocation(this) ? "Motion detection needs location access \"all the time\"."
                : !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "GPS is off." : "";
        // motionErr is written on every call and is empty when the watch can run, so the UI always
        // shows the current reason.
        prefs.edit().putString("motionErr", err).apply();
        if (!err.isEmpty()) { unwatch(); return false; }
        // The listener is registered once per standby, with fixes every 10 s; later calls only
        // refresh the notification.
        if (!standby) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, watch, Looper.getMainLooper());
        standby = true;
        foreground("Waiting for motion");
        return true;
    }

    private void onWatch(Location l) {
        // A slow fix clears needRest, so after a motion stop the device must be seen at rest
        // before a fast fix starts a new recording.
        if (!fast(l)) { prefs.edit().putBoolean("needRest", false).apply(); return; }
        if (prefs.getBoolean("needRest", false)) return;
        start(prefs.getString("mode", "car"), false);
        // byMotion follows on because start may refuse, for example without location permission.
        byMotion = on;
    }

    private void unwatch() { lm.removeUpdates(watch); standby = false; }

    private void quit() { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }

    private void foreground(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("rec", "Recording", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder b = new Notification.Builder(this, "rec").setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Traccia").setContentText(text).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // The Stop action sends a plain stop, so bySched is false and it counts as a manual stop.
        if (on) b.addAction(new Notification.Action.Builder(null, "Stop", PendingIntent.getService(this, 1,
                new Intent(this, TrackService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE)).build());
        // Id 1 is reused so the standby and recording notifications replace each other.
        startForeground(1, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    @Override public void onDestroy() {
        // Both listeners are removed and on is cleared, so the statics no longer report a
        // recording.
        lm.removeUpdates(this); unwatch(); on = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
