/*
 * Runs a Bluetooth RFCOMM server on one background daemon thread so a paired computer can list
 * recorded trips and download them as CSV. start launches loop at most once at a time. loop waits
 * for the adapter, keeps one server socket open and accepts one client at a time, passing it to
 * serve, which answers line commands until BYE or end of stream. The volatile status, lastSync and
 * lastPc fields are written by that thread for other code to read. Most errors close the server
 * socket and retry after a pause, while a SecurityException ends the thread with status "perm".
 */
package it.traccia.gps;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BtSync {
    /**
     * The computer must connect with this same service UUID, so changing it breaks existing
     * clients.
     */
    public static final UUID ID = UUID.fromString("7a1c3e52-8f0b-4c7e-9d21-54726163636b");
    public static volatile String status = "off";  // off|perm|btoff|none|ready|busy
    /**
     * Wall-clock millis of the last completed GET, 0 until one succeeds.
     */
    public static volatile long lastSync = 0;
    public static volatile String lastPc = "";
    /**
     * Kept open across accepts; null means the next loop iteration must create it again, which
     * closeServer forces after an error.
     */
    private static volatile BluetoothServerSocket server;
    /**
     * Only read and written inside synchronized start, which stops two loops running at once.
     */
    private static Thread thread;

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31, so older devices always pass.
     */
    public static boolean hasPerm(Context c) {
        return Build.VERSION.SDK_INT < 31
                || c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing while a loop thread is alive; once it has ended (no adapter, permission lost),
     * calling again starts a fresh one.
     */
    public static synchronized void start(Context ctx) {
        Context c = ctx.getApplicationContext();
        if (thread != null && thread.isAlive()) return;
        if (!hasPerm(c)) { status = "perm"; return; }
        thread = new Thread(() -> loop(c), "traccia-bt");
        // Daemon, so this endless loop does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    private static void loop(Context c) {
        BluetoothManager bm = c.getSystemService(BluetoothManager.class);
        BluetoothAdapter a = bm == null ? null : bm.getAdapter();
        // Without an adapter the thread ends for good; only a new start call retries.
        if (a == null) { status = "none"; return; }
        while (true) {
            try {
                // Polls every 5 s until Bluetooth is switched on, without opening a socket.
                if (!a.isEnabled()) { status = "btoff"; Thread.sleep(5000); continue; }
                if (server == null)
                    server = a.listenUsingRfcommWithServiceRecord("Traccia sync", ID);
                status = "ready";
                // Blocks; because serve runs on this same thread, a second computer waits until
                // the first disconnects.
                BluetoothSocket s = server.accept();
                status = "busy";
                // Any failure inside serve is swallowed so the socket is still closed and the loop
                // goes back to accept.
                try { serve(c, s); } catch (Exception ignore) {} finally {
                    try { s.close(); } catch (Exception ignore) {}
                }
            } catch (SecurityException e) {
                status = "perm"; closeServer(); return;
            } catch (Exception e) {
                // Other failures, such as the adapter going off during accept, drop the server
                // socket and retry after 3 s; an interrupt ends the thread.
                closeServer();
                try { Thread.sleep(3000); } catch (InterruptedException ie) { return; }
            }
        }
    }

    private static void closeServer() {
        try { if (server != null) server.close(); } catch (Exception ignore) {}
        server = null;
    }

    // protocollo: il PC scrive una riga, noi rispondiamo. "HELLO" -> identità,
    // "LIST" -> JSON dei viaggi, "GET id1,id2..." -> <bytelen>\n<CSV unisce viaggi>.
    private static void serve(Context c, BluetoothSocket s) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
        OutputStream out = s.getOutputStream();
        String pc = "";
        // The remote name may throw or be null; pc then stays empty or null, and null is turned
        // into "" before being stored.
        try { pc = s.getRemoteDevice().getName(); } catch (Exception ignore) {}
        String line;
        while ((line = r.readLine()) != null) {
            // Trimming lets clients end lines with CRLF.
            line = line.trim();
            if (line.equals("HELLO")) {
                send(out, new JSONObject().put("app", "traccia").put("v", "1.5")
                        .put("device", Build.MODEL).toString() + "\n");
            } else if (line.equals("LIST")) {
                JSONArray arr = new JSONArray();
                try (Cursor cu = Db.get(c).trips()) {
                    while (cu.moveToNext()) {
                        long tid = cu.getLong(0);
                        // Columns follow Db.trips: 0 id, 1 name, 3 start, 4 stop, 6 n. For the
                        // trip being recorded, the count comes from TrackService.n because the
                        // stored n may lag behind.
                        boolean live = TrackService.on && tid == TrackService.trip;
                        arr.put(new JSONObject()
                                .put("id", tid)
                                .put("name", cu.getString(1))
                                .put("start", cu.getLong(3))
                                .put("stop", cu.isNull(4) ? 0 : cu.getLong(4))
                                .put("n", live ? TrackService.n : cu.getInt(6))
                                .put("live", live));
                    }
                }
                send(out, arr.toString() + "\n");
            } else if (line.startsWith("GET ")) {
                List<Long> ids = new ArrayList<>();
                // "GET 3, 5,,7" gives [3, 5, 7]; a non-numeric id throws, which ends serve and
                // closes the connection.
                for (String x : line.substring(4).split(",")) {
                    x = x.trim();
                    if (!x.isEmpty()) ids.add(Long.parseLong(x));
                }
                byte[] b = MainActivity.build(c, ids, "csv").getBytes(UTF_8);
                // The prefix is the UTF-8 byte count, not the char count, so the computer can read
                // exactly that many bytes.
                out.write((b.length + "\n").getBytes(UTF_8));
                out.write(b);
                out.flush();
                // Updated only after the whole payload has been written and flushed.
                lastSync = System.currentTimeMillis();
                lastPc = pc == null ? "" : pc;
            } else if (line.equals("BYE")) {
                // Returning lets loop close the socket.
                return;
            } else {
                send(out, "{\"error\":\"unknown command\"}\n");
            }
        }
    }

    private static void send(OutputStream o, String s) throws Exception {
        o.write(s.getBytes(UTF_8));
        o.flush();
    }
}
