/*
 * Checks the three export formats on two trips: one has quotes and angle brackets in its name, and
 * one of its points lacks speed and bearing.
 */
package it.traccia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ExportTest extends AppTest {
    private String export(MainActivity a, String which, String fmt) throws Exception {
        String msg = (String) Start.bridge(a, "export", which, fmt);
        // substring(9) strips "Saved to ", leaving a path under external storage.
        assertTrue(msg, msg.startsWith("Saved to Download/Traccia/"));
        return Files.readString(new File(Environment.getExternalStorageDirectory(), msg.substring(9)).toPath());
    }

    @Test public void exportsTwoTripsInEachFormat() throws Exception {
        MainActivity a = launch();
        Db db = Db.get(app);
        long t1 = db.newTrip("Casa \"<Lavoro>\"", "car", 1000), t2 = db.newTrip("Giro", "bike", 5000);
        db.addPoint(t1, 1000, 45.1234567, 9.5, 120, 4, 10, 90);
        db.addPoint(t1, 2000, 45.2, 9.6, 121, 5, -1, -1);
        db.addPoint(t2, 5000, 46, 10, 0, 3, 2.5f, 180);
        String ids = t1 + "," + t2;

        String[] csv = export(a, ids, "csv").split("\n");
        assertEquals("trip_id,trip_name,mode,time_utc,unix_ms,lat,lon,alt_m,accuracy_m,speed_kmh,bearing_deg", csv[0]);
        // Double quotes in the name turn into single quotes inside the quoted CSV field. Speed 10
        // m/s shows as 36.0 km/h, and lat and lon carry 7 decimals.
        assertEquals(t1 + ",\"Casa '<Lavoro>'\",car,1970-01-01T00:00:01Z,1000,45.1234567,9.5000000,120.0,4.0,36.0,90", csv[1]);
        // The -1 speed and bearing export as empty fields after the accuracy.
        assertTrue(csv[2].endsWith(",5.0,,"));
        // 2.5 m/s becomes 9.0 km/h.
        assertTrue(csv[3].endsWith(",9.0,180"));
        assertEquals(4, csv.length);

        String gpx = export(a, ids, "gpx");
        // GPX escapes the angle brackets but keeps the quotes, and the speed stays in m/s with two
        // decimals.
        assertTrue(gpx.contains("<name>Casa \"&lt;Lavoro&gt;\"</name><type>car</type>"));
        assertTrue(gpx.contains("<trkpt lat=\"45.1234567\" lon=\"9.5000000\"><ele>120.0</ele><time>1970-01-01T00:00:01Z</time>"
                + "<extensions><speed>10.00</speed></extensions></trkpt>"));
        assertEquals(3, gpx.split("<trkpt").length - 1);

        JSONArray f = new JSONObject(export(a, "all", "geojson")).getJSONArray("features");
        // With all, t1 is feature 1. Coordinates are lon then lat, so the first value is 9.5, and
        // a missing speed is null.
        JSONObject p = f.getJSONObject(1).getJSONObject("properties");
        assertEquals("Casa \"<Lavoro>\"", p.getString("name"));
        assertEquals(36.0, p.getJSONArray("speeds_kmh").getDouble(0), 0);
        assertTrue(p.getJSONArray("speeds_kmh").isNull(1));
        assertEquals(9.5, f.getJSONObject(1).getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).getDouble(0), 0);
    }
}
