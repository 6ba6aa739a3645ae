/*
 * Guards the contract between index.html and the Java bridge. Every Android.name( call in the page
 * must match a @JavascriptInterface method of the object registered as Android, and the page must
 * define the callbacks that Java calls back.
 */
package it.traccia.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class PageTest extends AppTest {
    @Test public void everyBridgeCallOfThePageExists() throws Exception {
        MainActivity a = launch();
        String page = new String(a.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        Set<String> bridge = new HashSet<>();
        for (Method m : shadowOf(Start.web(a)).getJavascriptInterface("Android").getClass().getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) bridge.add(m.getName());
        Set<String> called = new TreeSet<>();
        for (Matcher m = Pattern.compile("Android\\.(\\w+)\\(").matcher(page); m.find(); ) called.add(m.group(1));
        // At least 20 calls must be found, so a regex that matched nothing fails instead of
        // passing.
        assertTrue(called.size() >= 20);
        called.removeAll(bridge);
        assertTrue("not on the bridge: " + called, called.isEmpty());
        // Keys such as mapsChanged: are searched for as plain text.
        for (String cb : new String[]{"resumed:", "night:", "back:", "mapsChanged:", "updDone:"})
            assertTrue(cb, page.contains(cb));
    }
}
