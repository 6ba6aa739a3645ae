/*
 * Base for the Robolectric tests. fresh resets shared state before each test, launch brings up
 * MainActivity, and fix feeds a GPS fix to every listener registered on the shadow
 * LocationManager.
 */
package it.traccia.gps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts with the app's static state as after a fresh process start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;

    @Before public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The Db singleton is cleared by reflection so the next Db.get opens a new database.
        java.lang.reflect.Field db = Db.class.getDeclaredField("inst");
        db.setAccessible(true);
        db.set(null, null);
        TrackService.on = TrackService.standby = false;
        TrackService.error = "";
        // MediaStandIn answers for the MediaStore authority, for code that writes through
        // MediaStore.
        Robolectric.setupContentProvider(MediaStandIn.class, android.provider.MediaStore.AUTHORITY);
    }

    MainActivity launch() throws Exception {
        // The activity is launched with the launcher intent and set up through create, start and
        // resume.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Start.pump();
        return a;
    }

    void fix(double lat, double lon, float acc, float speed, long t) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(acc); l.setSpeed(speed); l.setTime(t);
        // Elapsed time follows the fix time: t ms becomes t × 1000000 ns.
        l.setElapsedRealtimeNanos(t * 1000000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        Start.pump();
    }
}
