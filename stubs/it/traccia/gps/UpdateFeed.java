/*
 * Stand-in for Traccia's update server: serves the files of one folder (the feed JSON
 * {"code": versionCode, "name": versionName, "apk": "file.apk"} and the APK it names)
 * over HTTP on loopback, with the JDK's own HTTP server.
 * Run: java stubs/it/traccia/gps/UpdateFeed.java 8765 <folder>
 */
package it.traccia.gps;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateFeed {
    public static HttpServer start(int port, File dir) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", x -> {
            File f = new File(dir, new File(x.getRequestURI().getPath()).getName());
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            x.sendResponseHeaders(f.isFile() ? 200 : 404, b.length == 0 ? -1 : b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        s.start();
        return s;
    }

    public static void main(String[] a) throws Exception {
        start(Integer.parseInt(a[0]), new File(a[1]));
        System.out.println("update feed on http://localhost:" + a[0] + "/ from " + a[1]);
    }
}
