/*
 * Checks that MainActivity loads the page from the assets, registers the Android bridge on its
 * WebView and ships a non-empty index.html.
 */
package it.traccia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test public void startsWithThePageAndTheBridge() throws Exception {
        MainActivity a = launch();
        assertEquals("file:///android_asset/index.html", shadowOf(Start.web(a)).getLastLoadedUrl());
        assertNotNull(shadowOf(Start.web(a)).getJavascriptInterface("Android"));
        assertTrue(a.getAssets().open("index.html").read() > 0);
    }
}
