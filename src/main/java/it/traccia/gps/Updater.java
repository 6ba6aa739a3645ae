/*
 * Keeps the app up to date from a JSON feed. check fetches the feed, stores the latest code and
 * name in the prefs and, when that code beats the installed version, downloads the APK; install
 * then streams that file into a PackageInstaller session. ready links the two halves by requiring
 * both the file and a higher stored code, and status joins it with the installed version for the
 * UI. A daily inexact alarm set by schedule, and checkIfStale, run background checks that post a
 * notification once an update is ready; onReceive serves both that alarm and the installer's
 * callback.
 */
package it.traccia.gps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Update check against the feed at R.string.update_url ({code, name, apk}), download of a newer
 *  APK into the app's files and its install through PackageInstaller. Also the receiver of the
 *  daily check alarm and of the installer's status. */
public class Updater extends BroadcastReceiver {

    private static File apk(Context c) { return new File(c.getFilesDir(), "update.apk"); }

    private static PackageInfo installed(Context c) throws Exception {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
    }

    private static boolean ready(Context c) throws Exception {
        // The stored code must beat the installed one, so an APK left over after the update was
        // installed no longer counts as ready.
        return apk(c).exists() && Scheduler.prefs(c).getInt("updCode", 0) > installed(c).getLongVersionCode();
    }

    /**
     * Any exception, such as the package lookup failing, yields an empty object with no ready key.
     */
    static JSONObject status(Context c) {
        SharedPreferences p = Scheduler.prefs(c);
        try {
            PackageInfo pi = installed(c);
            return new JSONObject().put("installed", pi.versionName).put("installedCode", pi.getLongVersionCode())
                .put("latest", p.getString("updName", "")).put("latestCode", p.getInt("updCode", 0))
                .put("ready", ready(c)).put("checked", p.getLong("updChecked", 0)).put("err", p.getString("updErr", ""));
        } catch (Exception e) { return new JSONObject(); }
    }

    private static HttpURLConnection open(URL u) throws Exception {
        HttpURLConnection h = (HttpURLConnection) u.openConnection();
        h.setConnectTimeout(15000); h.setReadTimeout(30000);
        // getResponseCode sends the request; any status other than 200 throws with the URL and the
        // code.
        if (h.getResponseCode() != 200) throw new Exception(u + ": HTTP " + h.getResponseCode());
        return h;
    }

    /** Fetches the feed and downloads a newer APK; throws when the check fails. */
    static synchronized JSONObject check(Context c) throws Exception {
        // check is synchronized, so the alarm thread and a check from the UI never write
        // update.apk at the same time.
        SharedPreferences p = Scheduler.prefs(c);
        long now = System.currentTimeMillis();
        try {
            URL feed = new URL(c.getString(R.string.update_url));
            JSONObject f;
            try (InputStream in = open(feed).getInputStream()) { f = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
            // code is required; a missing or non-numeric value throws and is recorded as the
            // error.
            int code = f.getInt("code");
            File dst = apk(c);
            // The old APK is removed first, so a failed or older download leaves nothing that
            // ready() accepts.
            dst.delete();
            if (code > installed(c).getLongVersionCode()) {
                File tmp = new File(dst.getPath() + ".part");
                // The apk value is resolved against the feed URL, so a bare file name points next
                // to the feed.
                try (InputStream in = open(new URL(feed, f.getString("apk"))).getInputStream();
                     OutputStream out = new FileOutputStream(tmp)) { in.transferTo(out); }
                // Downloading to .part and then renaming keeps ready() from seeing a half-written
                // file.
                tmp.renameTo(dst);
            }
            // updCode is stored even when it is not newer, and ready then stays false.
            p.edit().putLong("updChecked", now).putInt("updCode", code).putString("updName", f.optString("name"))
                .putString("updErr", "").apply();
        } catch (Exception e) {
            // updChecked moves on failure too, so checkIfStale waits another day. String.valueOf
            // turns a null message into "null".
            p.edit().putLong("updChecked", now).putString("updErr", String.valueOf(e.getMessage())).apply();
            throw e;
        }
        return status(c);
    }

    /** Hands the downloaded APK to PackageInstaller: null when handed over, else the error. */
    static String install(Context c) {
        try {
            // ready() also refuses an APK whose stored code is not newer than the installed app.
            if (!ready(c)) return "No update has been downloaded.";
            PackageInstaller pi = c.getPackageManager().getPackageInstaller();
            int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session s = pi.openSession(id)) {
                File f = apk(c);
                try (InputStream in = new FileInputStream(f); OutputStream out = s.openWrite("traccia.apk", 0, f.length())) {
                    in.transferTo(out);
                    // fsync makes the written bytes durable before the commit.
                    s.fsync(out);
                }
                // The result comes back as a broadcast to this receiver with action installed.
                // FLAG_MUTABLE lets the installer add its status and confirm intent.
                s.commit(PendingIntent.getBroadcast(c, 9, new Intent(c, Updater.class).setAction("installed"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            // null means the session was committed, not that the install has finished.
            return null;
        } catch (Exception e) { return "Install failed: " + e.getMessage(); }
    }

    private static final long PERIOD = AlarmManager.INTERVAL_DAY;

    /** Keeps the daily background check armed. */
    static void schedule(Context c) {
        Intent i = new Intent(c, Updater.class).setAction("check");
        // FLAG_NO_CREATE returns the existing PendingIntent while the alarm is armed, so later
        // calls don't push the first check back by a day.
        if (PendingIntent.getBroadcast(c, 8, i, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) return;
        // RTC alarms don't wake the device; the first check is due one day from now.
        c.getSystemService(AlarmManager.class).setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + PERIOD,
            PERIOD, PendingIntent.getBroadcast(c, 8, i, PendingIntent.FLAG_IMMUTABLE));
    }

    static void checkIfStale(Context c) {
        // A missing updChecked reads as 0, so the first call always checks. The work goes to a
        // thread because check uses the network.
        if (System.currentTimeMillis() - Scheduler.prefs(c).getLong("updChecked", 0) > PERIOD)
            new Thread(() -> background(c.getApplicationContext())).start();
    }

    private static void background(Context c) {
        try {
            // An empty status has no ready key, so getBoolean throws, and the throw is swallowed
            // like a failed check.
            if (!check(c).getBoolean("ready")) return;
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("upd", "Updates", NotificationManager.IMPORTANCE_DEFAULT));
            // Tapping opens MainActivity with installUpdate set.
            nm.notify(2, new Notification.Builder(c, "upd").setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Traccia update ready").setContentText("Tap to install.").setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, 10, new Intent(c, MainActivity.class)
                    .putExtra("installUpdate", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
        } catch (Exception ignored) {}
    }

    @Override public void onReceive(Context c, Intent i) {
        if ("installed".equals(i.getAction())) {      // the installer asks the user to confirm
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            // All other statuses, including success and failure, are ignored.
            if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null)
                c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // Every action other than installed, such as the check alarm, ends here. goAsync keeps the
        // broadcast alive while the network check runs, and finish releases it.
        PendingResult r = goAsync();
        new Thread(() -> { background(c.getApplicationContext()); r.finish(); }).start();
    }
}
