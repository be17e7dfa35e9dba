/*
 * Calls the FileExport plugin's saveToDocuments through the same bridge message the web side
 * posts, then parses the reply the bridge evaluates back into the WebView. Each test launches a
 * fresh activity, which supplies the WebView and a shadow content resolver whose registered output
 * streams capture what MediaStore inserts write. The tests cover the MediaStore path with text and
 * base64 data, missing arguments, the fallback to the app's external files directory when that
 * write fails, and the direct Documents path on Android 9 with its refusal of names that escape
 * it.
 */
package com.obritec.finance.plugins;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import com.obritec.finance.MainActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileExportPluginTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowContentResolver resolver;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        resolver = shadowOf(activity.getContentResolver());
    }

    /** Calls FileExport as the web side does and answers what the bridge sends back. */
    private JSONObject saveToDocuments(String options) throws Exception {
        // The message enters through the interface the WebView exposes, exactly where web code
        // would post it.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The callbackId is fixed at 1; the reply is taken as the last evaluated script rather
        // than matched by id.
        bridge.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"FileExport\",\"methodName\":\"saveToDocuments\",\"options\":" + options + "}");
        // Idling every looper lets the plugin's queued work run; the final main-looper idle then
        // runs anything posted back to it, such as the reply.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Strips the "window.Capacitor.fromNative(" prefix and the closing parenthesis, so
        // "window.Capacitor.fromNative({...})" becomes "{...}".
        return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
    }

    @Test
    public void savesThroughMediaStoreInDocumentsObriTec() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        // Relies on the shadow resolver handing out id 1 to the first insert and id 2 to the
        // second, so each save lands in its own stream.
        resolver.registerOutputStream(Uri.parse("content://media/external/file/1"), text);
        resolver.registerOutputStream(Uri.parse("content://media/external/file/2"), binary);

        // The euro sign checks that text is written as UTF-8, where it takes several bytes.
        JSONObject answer = saveToDocuments("{\"filename\":\"REPORT.PDF\",\"data\":\"Saldo €\"}");
        assertEquals("Documents/ObriTec/REPORT.PDF", answer.getJSONObject("data").getString("path"));
        assertEquals(true, answer.getJSONObject("data").getBoolean("success"));
        assertArrayEquals("Saldo €".getBytes(UTF_8), text.toByteArray());
        // The uppercase ".PDF" still maps to application/pdf.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("REPORT.PDF", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Documents/ObriTec", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // "AAH/" decodes as 0, 0, 7, 63 in six-bit groups, giving the bytes 0x00 0x01 0xFF; the
        // unknown .bin extension gets application/octet-stream.
        answer = saveToDocuments("{\"filename\":\"backup.bin\",\"data\":\"AAH/\",\"isBase64\":true}");
        assertEquals("Documents/ObriTec/backup.bin", answer.getJSONObject("data").getString("path"));
        assertArrayEquals(new byte[] {0, 1, (byte) 0xFF}, binary.toByteArray());
        assertEquals("application/octet-stream",
            resolver.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void rejectsAMissingFilenameOrData() throws Exception {
        // Each case omits one required key, and both must give the same error.
        for (String options : new String[] {"{\"data\":\"x\"}", "{\"filename\":\"a.txt\"}"}) {
            JSONObject answer = saveToDocuments(options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("filename and data are required", answer.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void fallsBackToTheAppFilesDirWhenMediaStoreFails() throws Exception {
        // Any write throws, so the MediaStore save fails after its insert and the plugin has to
        // fall back.
        resolver.registerOutputStream(Uri.parse("content://media/external/file/1"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });

        JSONObject answer = saveToDocuments("{\"filename\":\"a.txt\",\"data\":\"hello\"}");
        String path = new File(activity.getExternalFilesDir(null), "ObriTec/a.txt").getAbsolutePath();
        assertEquals(path, answer.getJSONObject("data").getString("path"));
        assertEquals("hello", read(path));
    }

    @Test
    public void writesToExternalDocumentsOnAndroid9AndRefusesNamesThatLeaveIt() throws Exception {
        // The real level is restored in finally so later tests in the same JVM are unaffected.
        int sdk = Build.VERSION.SDK_INT;
        // API 28 sends the plugin down its direct file write under external storage.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            JSONObject answer = saveToDocuments("{\"filename\":\"a.txt\",\"data\":\"hello\"}");
            String path = new File(Environment.getExternalStorageDirectory(), "Documents/ObriTec/a.txt").getAbsolutePath();
            assertEquals(path, answer.getJSONObject("data").getString("path"));
            assertEquals("hello", read(path));

            // "../x" would resolve outside Documents/ObriTec; the message shows the generic
            // save-failure prefix around the specific reason.
            answer = saveToDocuments("{\"filename\":\"../x\",\"data\":\"hello\"}");
            assertFalse(answer.getBoolean("success"));
            assertEquals("Failed to save file: Invalid filename: ../x", answer.getJSONObject("error").getString("message"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
