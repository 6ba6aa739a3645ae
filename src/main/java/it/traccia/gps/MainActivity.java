/*
 * Hosts one full-screen WebView that loads the bundled index.html and exposes an inner Bridge
 * object to its script as window.Android, so the page drives recording, settings, schedules, maps,
 * updates and export through it. The page pulls data by calling state(), trips() and points(),
 * which build JSON from TrackService static fields, shared preferences and Db cursors. Native
 * events are pushed into the page by evaluating App.* functions. Incoming intents go through
 * handleIntent, which shows a confirmation dialog before it starts, stops or trims recordings.
 * Exports are built in memory by build and written to the Downloads collection through save.
 */
package it.traccia.gps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** The whole UI is an offline WebView (assets/index.html). This class hosts it and
 *  offers a native bridge (window.Android.*) for GPS, services and data access. */
public class MainActivity extends Activity {
    /**
     * The page host; applyBars, onConfigurationChanged and handleBack use it without a null check,
     * so they rely on onCreate having run first.
     */
    private WebView web;
    private FrameLayout root;
    private SharedPreferences prefs;
    /**
     * Mode asked for by start() while fine location was missing; onRequestPermissionsResult uses
     * it for request code 1 and then clears it.
     */
    private String pendingMode;

    /**
     * Main-thread handler that drives the keep loop; posting to it puts work back on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Updates the keep-screen-on window flag every 2 seconds while posted: the flag is set only
     * while TrackService.on is true and the keepOn preference (default 1) is 1, so within about 2
     * seconds after recording stops the screen may sleep again.
     */
    private final Runnable keep = new Runnable() { public void run() {
        if (TrackService.on && prefs.getInt("keepOn",1)==1) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reposts itself, so the loop runs until removeCallbacks in onPause or onResume ends it.
        ui.postDelayed(this, 2000);
    }};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The single preference file read and written by both the activity and the bridge.
        prefs = getSharedPreferences("traccia", MODE_PRIVATE);
        // From API 33, back gestures reach handleBack through the dispatcher; older versions reach
        // it through onBackPressed.
        if (Build.VERSION.SDK_INT>=33) getOnBackInvokedDispatcher()
            .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);

        root = new FrameLayout(this);
        web = new WebView(this);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setTextZoom(100);                 // keep the UI's fixed sizes independent of Android "font size"
        s.setSupportZoom(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        // navigate only within the bundled assets
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the load, so any URL outside the bundled assets, such as
                // an https link, is not opened in the view, and no other component opens it
                // either.
                return !r.getUrl().toString().startsWith("file:///android_asset/");
            }
        });
        // Methods marked @JavascriptInterface become callable as Android.name(...) from the page.
        // They run on a WebView background thread rather than the UI thread, which is why many of
        // them wrap their work in runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "Android");
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        if (Build.VERSION.SDK_INT>=30) {
            // draw edge to edge and pad the root by the system bar / cutout insets
            getWindow().setDecorFitsSystemWindows(false);
            // Pads the root by the system bar and cutout insets so the page is not drawn under
            // them; returning CONSUMED stops the WebView from receiving the same insets again.
            root.setOnApplyWindowInsetsListener((v,in)->{
                Insets ins = in.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
                v.setPadding(ins.left, ins.top, ins.right, ins.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        // Must come after root and web exist, because applyBars paints both views as well as the
        // window bars.
        applyBars(isNight());

        web.loadUrl("file:///android_asset/index.html");

        // ask for the missing runtime permissions up front
        List<String> need = new ArrayList<>();
        // hasLoc only checks fine location, but coarse is asked for alongside it.
        if (!hasLoc()) { need.add(Manifest.permission.ACCESS_FINE_LOCATION); need.add(Manifest.permission.ACCESS_COARSE_LOCATION); }
        if (Build.VERSION.SDK_INT>=33 && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!BtSync.hasPerm(this)) need.add(Manifest.permission.BLUETOOTH_CONNECT);
        // Request code 2 makes onRequestPermissionsResult only restart BtSync; it never starts
        // recording.
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 2);
        // Handles the intent that launched the activity; later intents arrive through onNewIntent.
        handleIntent(getIntent());
        Scheduler.apply(this, false);   // re-arm the schedule
        Updater.schedule(this);         // keep the update check armed
        Updater.checkIfStale(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Removing before posting keeps repeated resumes from running two keep loops at once.
        ui.removeCallbacks(keep); ui.post(keep);
        BtSync.start(this);           // (re)listen for the desktop Bluetooth sync
        // let the page refresh itself on return
        if (web!=null) web.evaluateJavascript("App.resumed && App.resumed()", null);
    }
    /**
     * Stops the keep loop; the window flag stays as it was last set.
     */
    @Override protected void onPause() { ui.removeCallbacks(keep); super.onPause(); }

    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleIntent(i); }
    /**
     * Acts on each recognised extra in turn, so one intent can carry several. Extras removed after
     * use are not acted on again when the same intent is handled a second time.
     */
    private void handleIntent(Intent it) {
        if (it==null) return;
        if (it.getBooleanExtra("installUpdate", false)) {
            it.removeExtra("installUpdate");   // one-shot: don't re-prompt on onNewIntent/rotate
            // The install runs on a worker thread; a null result means success, and any other
            // string is shown as a toast on the UI thread.
            new Thread(() -> {
                String err = Updater.install(this);
                if (err != null) runOnUiThread(() -> Toast.makeText(this, err, Toast.LENGTH_LONG).show());
            }).start();
        }
        // any app may send these to the launcher activity: the user confirms each one first
        if (it.hasExtra("rec")) {                          // start recording in the given mode
            String mode = it.getStringExtra("rec");
            // The prompt is offered only when fine location is granted and no recording is
            // running; otherwise the extra is ignored without any message.
            if (hasLoc() && !TrackService.on) ask("Start recording?", () -> TrackService.send(this, "start", mode));
        }
        if (it.hasExtra("stoprec")) {                      // stop recording
            if (TrackService.on) ask("Stop recording?", () -> TrackService.send(this, "stop", null));
        }
        if (it.hasExtra("trimto")) {                       // payload "id:cutoffMs,..."
            String payload = it.getStringExtra("trimto");
            it.removeExtra("trimto");                      // one-shot
            if (payload != null) ask("Delete the points recorded after the requested times?", () -> {
                // Example: "12:1700,15:2500" splits into two pairs, trimming trip 12 after 1700
                // and trip 15 after 2500. A malformed pair such as "abc" throws and is skipped, so
                // the remaining pairs are still processed.
                for (String pair : payload.split(",")) {
                    try {
                        String[] p = pair.trim().split(":");
                        // The cutoff is passed unchanged to Db.trimAfter.
                        long id = Long.parseLong(p[0]), cutoff = Long.parseLong(p[1]);
                        if (TrackService.on && id == TrackService.trip) continue;   // never trim a live trip
                        Db.get(this).trimAfter(id, cutoff);
                    } catch (Exception ignored) {}
                }
            });
        }
        if (it.hasExtra("motion")) {                       // switch automatic motion detection on/off
            boolean on = it.getIntExtra("motion", 0) == 1; it.removeExtra("motion");
            // Turning motion detection on or off also clears needRest and motionErr, so the next
            // run starts without leftover state.
            prefs.edit().putInt("motionAuto", on ? 1 : 0).putBoolean("needRest", false).putString("motionErr","").apply();
            if (on) TrackService.ensureWatch(this);
            else if (TrackService.standby) startService(new Intent(this, TrackService.class).setAction("motionOff"));
        }
        if (it.hasExtra("export")) {                      // export all trips in the background
            String fmt = it.getStringExtra("export");      // "csv" default
            // Any value other than "gpx" or "geojson", null included, falls back to CSV; for
            // example "kml" exports as CSV.
            if (fmt==null || !(fmt.equals("gpx")||fmt.equals("geojson"))) fmt = "csv";
            final String ext = fmt;
            it.removeExtra("export");
            new Thread(() -> {
                try {
                    List<Long> ids = new ArrayList<>();
                    // All trip ids are read first, so the trips cursor is closed before build
                    // opens its own cursors.
                    try (Cursor c = Db.get(this).trips()) { while (c.moveToNext()) ids.add(c.getLong(0)); }
                    // The timestamp keeps file names unique down to the second.
                    String stamp = new SimpleDateFormat("yyMMdd-HHmmss",Locale.ROOT).format(new Date());
                    String mime = ext.equals("csv") ? "text/csv" : (ext.equals("gpx") ? "application/gpx+xml" : "application/geo+json");
                    save("traccia-desk-"+stamp+"."+ext, mime, build(this, ids, ext));
                } catch (Exception e) {
                    // Failures are reported as a toast on the UI thread, because this code runs on
                    // the worker thread.
                    runOnUiThread(() -> Toast.makeText(this, "Export failed: "+e.getMessage(), Toast.LENGTH_LONG).show());
                }
            }).start();
        }
    }

    /**
     * Shows a two-button dialog; only OK runs the action, on the UI thread, and Cancel just closes
     * it.
     */
    private void ask(String msg, Runnable ok) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, (d, w) -> ok.run())
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Only fine location counts, because recording needs precise fixes.
     */
    private boolean hasLoc() { return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED; }

    /**
     * Request codes: 1 comes from start(), 2 from onCreate and bgLocation, 3 from the
     * background-location request and 4 from btPermission. Every result restarts BtSync so a newly
     * granted Bluetooth permission takes effect. Only code 1 starts recording, using the saved
     * pendingMode; a denial sets TrackService.error, which state() reports to the page as "err".
     */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        BtSync.start(this);
        if (code==1 && hasLoc() && pendingMode!=null) TrackService.send(this, "start", pendingMode);
        else if (code==1) TrackService.error = "Traccia needs precise location permission to record.";
        pendingMode = null;
    }

    // ---------------------------------------------------------------- chrome
    private boolean isNight() {
        // Checks the night bits of uiMode, so only the system dark theme decides the colours.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
    private void applyBars(boolean night) {
        // The same background goes on the bars, root and WebView, so no other colour shows behind
        // the page.
        int bg = night ? Color.rgb(15,15,16) : Color.rgb(251,250,248);
        Window w = getWindow();
        w.setStatusBarColor(bg);
        w.setNavigationBarColor(bg);
        root.setBackgroundColor(bg);
        web.setBackgroundColor(bg);
        if (Build.VERSION.SDK_INT>=30) {
            WindowInsetsController c = w.getInsetsController();
            int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The second argument is a mask: by day both light flags are set, giving dark bar
            // icons; at night they are cleared, giving light icons.
            if (c!=null) c.setSystemBarsAppearance(night?0:light, light);
        }
    }
    @Override public void onConfigurationChanged(Configuration n) {
        super.onConfigurationChanged(n);
        applyBars(isNight());
        // The boolean is inserted as the literal true or false in the call to App.night.
        web.evaluateJavascript("App.night("+isNight()+")", null);
    }
    @Override public void onBackPressed() { handleBack(); }
    private void handleBack() {
        // The callback gets App.back()'s result as JSON text, so only a page that returns true has
        // handled back. Any other result, including undefined, sends the task to the background
        // instead of closing the activity.
        web.evaluateJavascript("App.back()", v -> { if (!"true".equals(v)) moveTaskToBack(true); });
    }

    // ----------------------------------------------------------- data export
    private static String iso(long t) {
        // Formats epoch milliseconds as UTC with whole seconds, dropping the milliseconds. A new
        // formatter is made on each call, so no instance is shared between threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(t)); }
    /**
     * Escapes text for XML element content; & is replaced first so the entities added afterwards
     * are not escaped again. null becomes "".
     */
    private static String esc(String s) { return s==null?"":s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;"); }

    /**
     * Builds the whole export as one string, trip by trip, in the order of ids. fmt is expected to
     * be "gpx", "csv" or "geojson". Each trip's name and mode are read first, then its points, and
     * each point is written as a GPX trkpt or a CSV row, or collected into arrays that become one
     * GeoJSON Feature.
     */
    static String build(Context ctx, List<Long> ids, String fmt) throws Exception {
        Db db = Db.get(ctx);
        StringBuilder x = new StringBuilder();
        if (fmt.equals("gpx")) x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
             + "<gpx version=\"1.1\" creator=\"Traccia\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        else if (fmt.equals("csv")) x.append("trip_id,trip_name,mode,time_utc,unix_ms,lat,lon,alt_m,accuracy_m,speed_kmh,bearing_deg\n");
        else x.append("{\"type\":\"FeatureCollection\",\"features\":[");
        // Decides whether a comma goes before the next GeoJSON feature.
        boolean first=true;
        for (long id : ids) {
            String tn="", tm="";
            // Columns 1 and 2 are the trip's name and mode; if the trip is missing, both stay ""
            // and its points are still exported.
            try (Cursor c = db.trip(id)) { if (c.moveToFirst()) { tn=c.getString(1); tm=c.getString(2);} }
            if (fmt.equals("gpx")) x.append("<trk><name>").append(esc(tn)).append("</name><type>").append(esc(tm)).append("</type><trkseg>\n");
            JSONArray coords=new JSONArray(), times=new JSONArray(), kmh=new JSONArray();
            // A since value of 0 reads every point. The columns read below are time, lat, lon,
            // altitude, accuracy, speed and bearing.
            try (Cursor c = db.points(id, 0)) {
                while (c.moveToNext()) {
                    long t=c.getLong(0);
                    double la=c.getDouble(1), lo=c.getDouble(2), al=c.getDouble(3);
                    float acc=c.getFloat(4), spd=c.getFloat(5), brg=c.getFloat(6);
                    if (fmt.equals("gpx")) {
                        // Seven decimals keep coordinates to about a centimetre; elevation gets
                        // one decimal.
                        x.append(String.format(Locale.ROOT,"<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele><time>%s</time>",
                                la,lo,al,iso(t)));
                        // A negative speed marks a missing value and is left out; GPX keeps the
                        // stored value without converting it.
                        if (spd>=0) x.append(String.format(Locale.ROOT,"<extensions><speed>%.2f</speed></extensions>",spd));
                        x.append("</trkpt>\n");
                    } else if (fmt.equals("csv")) {
                        // The trip name is quoted, with its double quotes turned into apostrophes
                        // so it cannot end the quoted field. Speed is converted by ×3.6, so 2.5 →
                        // "9.0", and bearing is rounded to whole degrees. A negative speed or
                        // bearing gives an empty field.
                        x.append(String.format(Locale.ROOT,"%d,\"%s\",%s,%s,%d,%.7f,%.7f,%.1f,%.1f,%s,%s\n",
                            id,tn.replace("\"","'"),tm,iso(t),t,la,lo,al,acc,
                            spd>=0?String.format(Locale.ROOT,"%.1f",spd*3.6):"",
                            brg>=0?String.format(Locale.ROOT,"%.0f",brg):""));
                    } else {
                        // GeoJSON positions are [lon, lat, alt]; for example lon 12.345678949
                        // becomes 123456789.49 after ×1e7, rounds to 123456789 and gives back
                        // 12.3456789. Altitude keeps one decimal.
                        coords.put(new JSONArray().put(Math.round(lo*1e7)/1e7).put(Math.round(la*1e7)/1e7).put(Math.round(al*10)/10.0));
                        // Speed ×36 rounded then ÷10 gives km/h to one decimal: 2.5 → 90 → 9.0.
                        // Missing speed becomes JSON null, so times, speeds and coordinates stay
                        // aligned index by index.
                        times.put(t); kmh.put(spd>=0?Double.valueOf(Math.round(spd*36f)/10.0):JSONObject.NULL);
                    }
                }
            }
            if (fmt.equals("gpx")) x.append("</trkseg></trk>\n");
            else if (fmt.equals("geojson")) {
                // One LineString Feature per trip, with parallel times_ms and speeds_kmh arrays in
                // its properties.
                JSONObject f = new JSONObject().put("type","Feature")
                    .put("properties", new JSONObject().put("trip_id",id).put("name",tn).put("mode",tm)
                         .put("times_ms",times).put("speeds_kmh",kmh))
                    .put("geometry", new JSONObject().put("type","LineString").put("coordinates",coords));
                if(!first)x.append(","); first=false; x.append(f.toString());
            }
        }
        // Closes the GPX root or the FeatureCollection; CSV needs no footer.
        if (fmt.equals("gpx")) x.append("</gpx>\n"); else if (fmt.equals("geojson")) x.append("]}");
        return x.toString();
    }

    /** Save to Download/Traccia via MediaStore. */
    private Uri save(String name, String mime, String content) throws Exception {
        // Saves into the public Downloads collection under a Traccia subfolder and returns the new
        // item's content Uri, which export() then shares.
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
        cv.put(MediaStore.Downloads.MIME_TYPE, mime);
        cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS+"/Traccia");
        Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        // Writes the text as UTF-8; try-with-resources closes the stream even if the write fails.
        try (OutputStream os = getContentResolver().openOutputStream(u)) { os.write(content.getBytes(StandardCharsets.UTF_8)); }
        return u;
    }

    // ------------------------------------------------------- map archives
    private File mapDir() { File d = getExternalFilesDir("maps"); if (d!=null && !d.exists()) d.mkdirs(); return d; }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Request code 5 comes from addMap; a cancelled picker or an empty result does nothing.
        if (req==5 && res==Activity.RESULT_OK && data!=null && data.getData()!=null) {
            Uri uri = data.getData();
            // Querying the name and copying the file run on a worker thread so a large archive
            // does not block the UI.
            new Thread(() -> {
                String msg; try {
                    // The timestamped name is used only when the provider gives no display name.
                    String name = "map-"+System.currentTimeMillis()+".pmtiles";
                    try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        // Every character outside letters, digits, dot, underscore and dash
                        // becomes "_", which also removes slashes; for example "My Map
                        // (1).pmtiles" becomes "My_Map__1_.pmtiles".
                        if (c!=null && c.moveToFirst() && c.getString(0)!=null) name = c.getString(0).replaceAll("[^A-Za-z0-9._-]","_");
                    }
                    // The check ignores case, so "alps.PMTILES" is kept as is, while "alps.zip"
                    // becomes "alps.zip.pmtiles".
                    if (!name.toLowerCase(Locale.ROOT).endsWith(".pmtiles")) name += ".pmtiles";
                    // The copy goes to a .part file first, so the final name appears only after
                    // the whole file has been copied.
                    File tmp = new File(mapDir(), name+".part");
                    try (java.io.InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new java.io.FileOutputStream(tmp)) {
                        // Copies in 64 KiB chunks until read returns -1 at end of stream.
                        byte[] b=new byte[65536]; int n;
                        while((n=in.read(b))>0) out.write(b,0,n);
                    }
                    // An older archive with the same name is deleted first, so the new copy
                    // replaces it.
                    File dst = new File(mapDir(), name); dst.delete(); tmp.renameTo(dst);
                    msg = "Map added: "+name;
                } catch (Exception e) { msg = "Could not add map: "+e.getMessage(); }
                // Copied into an effectively final variable so the lambda below can capture it.
                String out=msg;
                // JSONObject.quote turns the message into a valid JavaScript string literal,
                // escaping quotes and backslashes.
                runOnUiThread(() -> web.evaluateJavascript("App.mapsChanged("+JSONObject.quote(out)+")", null));
            }).start();
        }
    }

    // ===================================================================== bridge
    private class Bridge {
        /** Updater status as JSON. */
        @JavascriptInterface public String updStatus() { return Updater.status(MainActivity.this).toString(); }

        /** Run an update check now; the result is pushed back to the page as App.updDone(status, errMsg). */
        @JavascriptInterface public void updCheck() {
            // The check runs on a worker thread. If it fails, the page still gets the current
            // status plus the error message; on success the message is "".
            new Thread(() -> {
                String st; String err;
                try { st = Updater.check(MainActivity.this).toString(); err = ""; }
                catch (Exception e) { st = Updater.status(MainActivity.this).toString(); err = String.valueOf(e.getMessage()); }
                // st is JSON object text inserted as a literal argument; the App.updDone && guard
                // skips the call if the page has not defined the function.
                String out = "App.updDone && App.updDone("+st+","+JSONObject.quote(err)+")";
                // evaluateJavascript has to run on the UI thread.
                runOnUiThread(() -> { if (web!=null) web.evaluateJavascript(out, null); });
            }).start();
        }

        /** Install the downloaded update. Returns error or "". */
        @JavascriptInterface public String updInstall() { String e = Updater.install(MainActivity.this); return e==null ? "" : e; }

        /** Record schedule + state for the Schedule screen. */
        @JavascriptInterface public String schedule() {
            // activeUntil and nextStart are computed only when the schedule's "on" flag is true,
            // and are 0 otherwise; any exception returns "{}".
            try {
                JSONObject s = Scheduler.load(MainActivity.this);
                long now = System.currentTimeMillis();
                return new JSONObject()
                    .put("sched", s)
                    .put("activeUntil", s.optBoolean("on") ? Scheduler.activeUntil(s, now) : 0L)
                    .put("nextStart", s.optBoolean("on") ? Scheduler.nextStart(s, now) : 0L)
                    .put("auto", prefs.getBoolean("autoRec", false))
                    .put("suppressUntil", prefs.getLong("suppressUntil", 0))
                    .put("exact", Scheduler.canExact(MainActivity.this))
                    .put("bgLoc", Scheduler.hasBgLocation(MainActivity.this))
                    .put("err", prefs.getString("schedErr", ""))
                    .toString();
            } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface public void setSchedule(String json) {
            // Saving a schedule also clears suppressUntil and schedErr before Scheduler.apply
            // re-arms it from the new JSON.
            prefs.edit().putString("sched", json).putLong("suppressUntil", 0).putString("schedErr", "").apply();
            Scheduler.apply(MainActivity.this, false);
        }

        /** Open the system "Alarms & reminders" page (app details as fallback). */
        @JavascriptInterface public void exactAlarms() {
            runOnUiThread(() -> {
                // If the exact-alarm screen cannot be opened, the app's details page is opened
                // instead.
                try { startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:"+getPackageName()))); }
                catch (Exception e) { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:"+getPackageName()))); }
            });
        }

        /** Ask for background location ("Allow all the time"); fine location has to be granted first. */
        @JavascriptInterface public void bgLocation() {
            runOnUiThread(() -> {
                // Code 2 is used when fine location is missing; background location is asked for,
                // with code 3, only once fine location is granted.
                if (!hasLoc()) { requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2); return; }
                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 3);
            });
        }

        @JavascriptInterface public String maps() {
            JSONArray a = new JSONArray();
            // Sizes use integer division by 1048576, so a 1.5 MiB archive reports 1. An exception
            // stops the loop and the archives collected so far are returned.
            try { for (MapFiles.Archive m : MapFiles.list(mapDir())) a.put(new JSONObject()
                .put("name", m.file.getName()).put("mb", m.file.length()/1048576)
                .put("minLon", m.minLon).put("minLat", m.minLat).put("maxLon", m.maxLon).put("maxLat", m.maxLat)
                .put("maxZ", m.maxZ).put("cLon", m.cLon).put("cLat", m.cLat).put("cZ", m.centerZ)); } catch (Exception ignored) {}
            return a.toString();
        }
        /** Returns the tile bytes as base64, or "" when the archives have no such tile. */
        @JavascriptInterface public String tile(int z, int x, int y) {
            // NO_WRAP keeps line breaks out of the base64 string handed to the page.
            byte[] b = MapFiles.tile(mapDir(), z, x, y);
            return b == null ? "" : Base64.encodeToString(b, Base64.NO_WRAP);
        }
        @JavascriptInterface public void addMap() {
            // Any file type can be picked; the result arrives in onActivityResult with request
            // code 5.
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 5));
        }
        @JavascriptInterface public void removeMap(String name) {
            // strip slashes so the name stays inside the map folder
            new File(mapDir(), name.replace("/","")).delete();
            // Updates the folder's modification time after the delete.
            mapDir().setLastModified(System.currentTimeMillis());   // mark the folder as changed
        }

        /**
         * Builds a snapshot for the page. lat, lon, acc, spd and fixAge are present only once
         * TrackService.last holds a fix; spd is -1 without a speed, and fixAge is the milliseconds
         * since the last fix. Any exception returns "{}".
         */
        @JavascriptInterface public String state() {
            try {
                JSONObject o = new JSONObject();
                o.put("on", TrackService.on);
                o.put("trip", TrackService.trip);
                o.put("n", TrackService.n);
                o.put("dist", TrackService.dist);
                o.put("started", TrackService.started);
                o.put("err", TrackService.error);
                o.put("perm", hasLoc());
                // Reports whether the GPS provider is switched on, separately from the permission
                // in "perm".
                o.put("gps", getSystemService(LocationManager.class).isProviderEnabled(LocationManager.GPS_PROVIDER));
                Location ls = TrackService.last;
                if (ls != null) {
                    o.put("lat", ls.getLatitude()).put("lon", ls.getLongitude())
                     .put("acc", ls.getAccuracy())
                     .put("spd", ls.hasSpeed()?ls.getSpeed():-1.0)
                     .put("fixAge", System.currentTimeMillis()-TrackService.lastFixT);
                }
                o.put("interval", prefs.getInt("interval", 1));
                o.put("maxAcc", prefs.getInt("acc", 30));
                o.put("keepOn", prefs.getInt("keepOn", 1));
                o.put("motionAuto", prefs.getInt("motionAuto", 0))
                 .put("motionKmh", prefs.getInt("motionKmh", 5))
                 .put("motionMin", prefs.getInt("motionMin", 10))
                 .put("standby", TrackService.standby)
                 .put("motionErr", prefs.getString("motionErr", ""))
                 .put("bgLoc", Scheduler.hasBgLocation(MainActivity.this));
                o.put("mode", prefs.getString("mode", "car"));
                PowerManager pm = getSystemService(PowerManager.class);
                o.put("battery", pm.isIgnoringBatteryOptimizations(getPackageName()));
                // True only when Battery Saver is on and its location mode is neither NO_CHANGE
                // nor FOREGROUND_ONLY.
                o.put("saver", pm.isPowerSaveMode() && pm.getLocationPowerSaveMode()!=PowerManager.LOCATION_MODE_NO_CHANGE
                               && pm.getLocationPowerSaveMode()!=PowerManager.LOCATION_MODE_FOREGROUND_ONLY);
                o.put("night", isNight());
                o.put("bt", BtSync.status).put("btLast", BtSync.lastSync).put("btPc", BtSync.lastPc);
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface public void start(String mode) {
            // The mode is saved even when permission is missing, so the page shows it while the
            // permission prompt is open.
            prefs.edit().putString("mode", mode).apply();
            if (!hasLoc()) {
                // onRequestPermissionsResult starts recording with this mode if request 1 is
                // granted.
                pendingMode = mode;
                runOnUiThread(() -> requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1));
                return;
            }
            TrackService.send(MainActivity.this, "start", mode);
            // Starts the keep loop right away, so the screen flag follows the new recording
            // without waiting for a resume.
            ui.post(keep);
            // After recording starts, the battery-optimisation exemption is asked for if it is
            // missing.
            if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName()))
                battery();
        }
        @JavascriptInterface public void stop() {
            TrackService.send(MainActivity.this, "stop", null);
        }
        @JavascriptInterface public void setting(String k, int v) {
            // Stores any integer under the key the page names; state() reads keys such as
            // interval, acc and keepOn back with their defaults.
            prefs.edit().putInt(k, v).apply();
        }
        @JavascriptInterface public void setMotion(int on) {
            // Same preference changes as the "motion" intent extra.
            prefs.edit().putInt("motionAuto", on).putBoolean("needRest", false).putString("motionErr","").apply();
            // start watching right away and ask for the battery exemption if missing
            if (on == 1) {
                TrackService.ensureWatch(MainActivity.this);
                if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) battery();
            } else if (TrackService.standby) {
                startService(new Intent(MainActivity.this, TrackService.class).setAction("motionOff"));
            }
        }
        @JavascriptInterface public void battery() {
            runOnUiThread(() -> {
                try {
                    // If the direct exemption dialog cannot be opened, the general
                    // battery-optimisation list is shown instead.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:"+getPackageName())));
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            });
        }
        /** Open the system Battery Saver screen. */
        @JavascriptInterface public void saverSettings() {
            runOnUiThread(() -> startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)));
        }
        /** Request BLUETOOTH_CONNECT; if already granted, open Bluetooth settings to pair the PC. */
        @JavascriptInterface public void btPermission() {
            runOnUiThread(() -> {
                if (!BtSync.hasPerm(MainActivity.this))
                    requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 4);
                else startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            });
        }
        @JavascriptInterface public void gpsSettings() {
            runOnUiThread(() -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }

        /**
         * Columns are id, name, mode, start, stop, distance and point count; a null stop becomes
         * 0. For the trip being recorded, dist and n come from TrackService's in-memory values
         * instead of the stored columns.
         */
        @JavascriptInterface public String trips() {
            JSONArray a = new JSONArray();
            try (Cursor c = Db.get(MainActivity.this).trips()) {
                while (c.moveToNext()) {
                    long id = c.getLong(0); boolean liveTrip = TrackService.on && id==TrackService.trip;
                    a.put(new JSONObject().put("id", id).put("name", c.getString(1)).put("mode", c.getString(2))
                        .put("start", c.getLong(3)).put("stop", c.isNull(4)?0:c.getLong(4))
                        .put("dist", liveTrip?TrackService.dist:c.getDouble(5))
                        .put("n", liveTrip?TrackService.n:c.getInt(6))
                        .put("live", liveTrip));
                }
            } catch (Exception ignored) {}
            return a.toString();
        }
        /**
         * Returns a flat array with five numbers per point: time, lat, lon, speed, accuracy. Two
         * points give [t1,lat1,lon1,spd1,acc1,t2,...]. Speed is the stored value, so a missing
         * speed stays negative.
         */
        @JavascriptInterface public String points(long tripId, long since) {
            StringBuilder sb = new StringBuilder("[");
            boolean f = true;
            try (Cursor c = Db.get(MainActivity.this).points(tripId, since)) {
                while (c.moveToNext()) {
                    if (!f) sb.append(','); f = false;
                    sb.append(c.getLong(0)).append(',')
                      .append(String.format(Locale.ROOT,"%.7f,%.7f,%.2f,%.1f",
                        c.getDouble(1), c.getDouble(2), c.getFloat(5), c.getFloat(4)));
                    // flat positional array: [t, lat, lon, speed, acc, ...]
                }
            }
            return sb.append(']').toString();
        }
        @JavascriptInterface public void rename(long id, String name, String mode) {
            Db.get(MainActivity.this).rename(id, name, mode);
        }
        @JavascriptInterface public void delete(long id) {
            // The trip being recorded is left untouched.
            if (TrackService.on && id==TrackService.trip) return;   // can't delete the live trip
            Db.get(MainActivity.this).delete(id);
        }
        // export: "all" | comma-separated ids | single "id".  returns status text
        @JavascriptInterface public String export(String which, String fmt) {
            try {
                List<Long> ids = new ArrayList<>();
                // "all" exports every trip in the order the trips cursor returns them.
                if (which.equals("all")) try (Cursor c = Db.get(MainActivity.this).trips()) {
                    while (c.moveToNext()) ids.add(c.getLong(0)); }
                else for (String s : which.split(",")) ids.add(Long.parseLong(s.trim()));
                String out = build(MainActivity.this, ids, fmt);
                String stamp = new SimpleDateFormat("yyMMdd-HHmmss", Locale.ROOT).format(new Date());
                // The name shows the selection: "all" gives traccia-all-…, "3,5" gives
                // traccia-sel-…, and "7" gives traccia-trip7-….
                String name = "traccia-"+(which.equals("all")?"all": which.contains(",")?"sel":"trip"+which)
                              +"-"+stamp+"."+fmt;
                String mime = fmt.equals("csv")?"text/csv":(fmt.equals("gpx")?"application/gpx+xml":"application/geo+json");
                Uri u = save(name, mime, out);
                // Shares the saved MediaStore Uri with a read grant, so the receiving app can open
                // it; CSV is sent as text/csv and the other formats as application/octet-stream.
                Intent share = new Intent(Intent.ACTION_SEND).setType(fmt.equals("csv")?"text/csv":"application/octet-stream")
                        .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser is started on the UI thread, and the status text is returned to the
                // page right away.
                runOnUiThread(() -> startActivity(Intent.createChooser(share, "Send "+name)));
                return "Saved to Download/Traccia/"+name;
            } catch (Exception e) { return "Export failed: "+e.getMessage(); }
        }
    }
}
