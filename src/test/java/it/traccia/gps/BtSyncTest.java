/*
 * Drives a whole Bluetooth session through BtSync against a fake live recording. Once the
 * permission and the adapter are ready, a simulated PC connects to BtSync's server socket, writes
 * a batch of commands and reads the replies line by line. The replies come back in command order,
 * so each read matches one command.
 */
package it.traccia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BtSyncTest extends AppTest {
    @Test public void servesTheDesktop() throws Exception {
        launch();
        // Before BLUETOOTH_CONNECT is granted, the status reads perm.
        assertEquals("perm", BtSync.status);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter ad = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(ad).setEnabled(true);
        Db db = Db.get(app);
        long t1 = db.newTrip("Uno", "car", 1000), t2 = db.newTrip("Due", "walk", 2000);
        db.addPoint(t1, 1000, 45, 9, 0, 3, 1, 0);
        // Setting the TrackService statics makes t2 look like a live recording with 7 points,
        // without running the service.
        TrackService.on = true;
        TrackService.trip = t2;
        TrackService.n = 7;
        BtSync.start(app);
        // Polls for up to 100 × 50 ms, 5 s, since start returns before the status turns ready.
        for (int i = 0; i < 100 && !"ready".equals(BtSync.status); i++) Thread.sleep(50);
        assertEquals("ready", BtSync.status);

        java.lang.reflect.Field server = BtSync.class.getDeclaredField("server");   // the PC connects to it
        server.setAccessible(true);
        BluetoothSocket s = shadowOf((BluetoothServerSocket) server.get(null)).deviceConnected(ad.getRemoteDevice("00:11:22:33:44:55"));
        // The feeder is what the phone reads from the socket, and the sink is what it writes.
        OutputStream pc = shadowOf(s).getInputStreamFeeder();
        BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(s).getOutputStreamSink(), StandardCharsets.UTF_8));
        pc.write(("HELLO\nLIST\nGET " + t1 + "\nWHAT\nBYE\n").getBytes(StandardCharsets.UTF_8));
        pc.flush();
        assertEquals("1.5", new JSONObject(in.readLine()).getString("v"));
        JSONArray list = new JSONArray(in.readLine());
        // The live trip t2 comes first and reports n from TrackService.n rather than from Db.
        assertEquals(7, list.getJSONObject(0).getInt("n"));
        assertTrue(list.getJSONObject(0).getBoolean("live"));
        assertEquals(false, list.getJSONObject(1).getBoolean("live"));
        // GET answers with a length line and then that many characters of CSV. The loop keeps
        // reading until all of them arrive, since read may return fewer.
        int len = Integer.parseInt(in.readLine());
        char[] csv = new char[len];
        for (int r = 0; r < len; ) r += in.read(csv, r, len - r);
        String body = new String(csv);
        assertEquals(MainActivity.build(app, java.util.List.of(t1), "csv"), body);
        // WHAT is not a command, so it gets the error reply.
        assertEquals("{\"error\":\"unknown command\"}", in.readLine());
        assertTrue(BtSync.lastSync > 0);
    }
}
