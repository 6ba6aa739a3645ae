/*
 * The start: Robolectric stands for Android, the app's host. Launches MainActivity as the
 * launcher does, runs the service Intents the app sends through the real TrackService, hands
 * receivers their alarms when due and registers the media stand-in (MediaStandIn), then prints
 * the loaded page and the bridge's state() and trips().
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package it.traccia.gps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The host's part: delivers started services' Intents and due alarms until none is left. */
    @SuppressWarnings("unchecked")
    public static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String cls = i.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(cls);
            if (sc == null || sc.get().getApplication() != app) services.put(cls, sc = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(cls), i).create());
            sc.withIntent(i).startCommand(0, 0);
        }
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
        if (a != null && a.getTriggerAtMs() <= System.currentTimeMillis()) {
            am.getNextScheduledAlarm();
            Intent i = shadowOf(a.operation).getSavedIntent();
            ((BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                    .onReceive(app, i);
            pump();
        }
    }

    static WebView web(MainActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /** Calls a method of the page's bridge (window.Android) as the page does. */
    static Object bridge(MainActivity a, String name, Object... args) throws Exception {
        Object b = shadowOf(web(a)).getJavascriptInterface("Android");
        for (java.lang.reflect.Method m : b.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        throw new NoSuchMethodException(name);
    }

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        pump();
        System.out.println("page: " + shadowOf(web(a)).getLastLoadedUrl());
        System.out.println("state(): " + bridge(a, "state"));
        System.out.println("trips(): " + bridge(a, "trips"));
    }
}
