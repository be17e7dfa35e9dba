/*
 * Launches the activity under Robolectric and checks that its bridge owns a WebView with a
 * JavaScript interface registered as androidBridge.
 */
package com.obritec.finance;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsTheBridgeWithItsWebView() {
        // setup() runs the activity through create, start and resume, so the bridge exists before
        // it is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.getBridge().getWebView();
        assertNotNull(webView);
        assertNotNull(shadowOf(webView).getJavascriptInterface("androidBridge"));
    }
}
