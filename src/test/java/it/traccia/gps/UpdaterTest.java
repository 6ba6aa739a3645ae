/*
 * Tests Updater against a local UpdateFeed on port 8765 whose version code each test picks: 16
 * counts as newer and 15 does not. A newer feed has its APK downloaded to update.apk in the files
 * folder, and install then opens one PackageInstaller session. With no server, check throws and
 * leaves an err in status.
 */
package it.traccia.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class UpdaterTest extends AppTest {
    private HttpServer feed(int code) throws Exception {
        File dir = Files.createTempDirectory("feed").toFile();
        Files.writeString(new File(dir, "traccia.json").toPath(),
                "{\"code\":" + code + ",\"name\":\"1." + (code - 10) + "\",\"apk\":\"traccia.apk\"}");
        Files.write(new File(dir, "traccia.apk").toPath(), "APK".getBytes(StandardCharsets.UTF_8));
        return UpdateFeed.start(8765, dir);
    }

    @Test public void newerVersionIsDownloadedAndInstalled() throws Exception {
        HttpServer s = feed(16);
        try {
            JSONObject st = Updater.check(app);
            assertTrue(st.getBoolean("ready"));
            assertEquals("1.6", st.getString("latest"));
            assertArrayEquals("APK".getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(new File(app.getFilesDir(), "update.apk").toPath()));
            assertNull(Updater.install(app));
            android.content.pm.PackageInstaller pi = app.getPackageManager().getPackageInstaller();
            assertEquals(1, pi.getAllSessions().size());
            shadowOf(pi).setSessionSucceeds(pi.getAllSessions().get(0).getSessionId());   // needs the commit's receiver
        } finally { s.stop(0); }
    }

    @Test public void sameVersionLeavesNothingToInstall() throws Exception {
        HttpServer s = feed(15);
        try {
            assertFalse(Updater.check(app).getBoolean("ready"));
            assertEquals("No update has been downloaded.", Updater.install(app));
        } finally { s.stop(0); }
    }

    @Test public void unreachableFeedThrowsAndKeepsTheError() {
        // No feed is started here, and the other tests stop theirs, so nothing listens on the
        // port.
        try { Updater.check(app); fail(); } catch (Exception expected) {}
        assertFalse(Updater.status(app).optString("err").isEmpty());
    }
}
