package com.selleto.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.selleto.iolettore.AppActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ServerTest extends AppTestCase {

    private static JSONObject fetch(String path) throws Exception {
        try (InputStream in = new URL("https://localhost:48443/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (java.io.FileNotFoundException notFound) {
            return null;
        }
    }

    @Test
    public void handshakeStoresTheDeviceSignsAndSendsThePushToken() throws Exception {
        AppActivity activity = startApp();
        post(top(activity), "{\"what\":\"generateKey\",\"k\":\"key\",\"t\":\"time\"}");
        JSONObject handshake = argument(js("app().handshake("));
        String d = Tap.getValue(activity, "d", "");
        assertFalse(d.isEmpty());
        assertEquals(d, handshake.getString("d"));

        post(top(activity), "{\"what\":\"handshake\"}");
        assertEquals("app().sign('" + d + "')", js("app().sign("));

        post(top(activity), "{\"what\":\"sign\",\"sign\":\"signature\"}");
        JSONObject preferences = argument(js("app().run("));
        assertEquals("signature", Tap.getValue(activity, "sign", null));
        assertEquals("https://localhost:48443/", Tap.getValue(activity, "serverURL", null));
        assertEquals(d, preferences.getString("d"));

        TapWhat.sendPushToken(activity, "push-token-1");
        waitFor(() -> fetch("api/push-token/push-token-1") != null);
        JSONObject record = fetch("api/push-token/push-token-1");
        assertEquals(d, record.getString("device"));
        assertEquals("signature", record.getString("sign"));
    }

    @Test
    public void setStoresAPreferenceThatSignHandsToThePage() throws Exception {
        AppActivity activity = startApp();
        post(top(activity), "{\"what\":\"set\",\"name\":\"color\",\"value\":\"red\"}");
        assertEquals("red", Tap.getValue(activity, "color", null));
        post(top(activity), "{\"what\":\"sign\",\"sign\":\"s\"}");
        assertEquals("red", argument(js("app().run(")).getString("color"));
    }

    @Test
    public void dataServiceAndHttpBringTheServersAnswer() throws Exception {
        AppActivity activity = startApp();
        Tap.setValue(activity, "d", "device");
        Tap.setValue(activity, "sign", "signature");
        post(top(activity), "{\"what\":\"dataService\",\"service\":\"api/list\"}");
        JSONObject result = argument(js("app().data("));
        assertEquals("/api/list", result.getJSONObject("data").getString("service"));
        assertEquals("device", result.getJSONObject("data").getString("token"));
        assertEquals("signature", result.getJSONObject("data").getString("sign"));
        assertEquals("api/list", result.getJSONObject("message").getString("service"));

        // Another host: no token and sign headers.
        post(top(activity), "{\"what\":\"http\",\"service\":\"https://127.0.0.1:48443/api/other\",\"params\":{\"a\":\"1\",\"b\":\"città\"}}");
        waitFor(() -> count("app().data(") == 2);
        String script = js("app().data(");
        assertTrue(script.endsWith(", true)"));
        JSONObject data = argument(script).getJSONObject("data");
        assertEquals("/api/other", data.getString("service"));
        assertEquals("1", data.getJSONObject("params").getString("a"));
        assertEquals("città", data.getJSONObject("params").getString("b"));
        assertTrue(data.isNull("token"));
        assertTrue(data.isNull("sign"));

        // The full request sends its JSON and files as parts as well.
        File note = new File(activity.getCacheDir(), "note.txt");
        Tap.writeString(note, "note");
        byte[][] answer = new byte[1][];
        new TapHttp("https://localhost:48443/api/full", null, null, new JSONObject("{\"x\":1}"), Arrays.asList(note), new TapHttp.OnTapHttp() {
            public void ok(byte[] bytes) {
                answer[0] = bytes;
            }

            public void ko() {
            }
        }).post();
        waitFor(() -> answer[0] != null);
        JSONObject full = new JSONObject(new String(answer[0], "UTF-8"));
        assertEquals("{\"x\":1}", full.getJSONObject("params").getString("json"));
        assertEquals("note.txt", full.getJSONArray("files").getJSONObject(0).getString("name"));
    }

    @Test
    public void httpSyncRunsOnlyTheLastOfQuickCalls() throws Exception {
        AppActivity activity = startApp();
        for (int i = 1; i <= 3; i++) {
            post(top(activity), "{\"what\":\"http-sync\",\"service\":\"api/search\",\"params\":{\"q\":\"" + i + "\"}}");
        }
        JSONObject data = argument(js("app().data(")).getJSONObject("data");
        assertEquals("3", data.getJSONObject("params").getString("q"));
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals(1, count("app().data("));
    }

    @Test
    public void resourcesComeAsDataUrlsAndThenFromTheCache() throws Exception {
        AppActivity activity = startApp();
        String base64 = Base64.encodeToString(Files.readAllBytes(Paths.get("stubs/ui/logo.png")), Base64.NO_WRAP);
        post(top(activity), "{\"what\":\"backgroundResource\",\"resource\":\"logo.png\",\"type\":\"image/png\"}");
        assertEquals("url(data:image/png;base64," + base64 + ")", argument(js("app().resource(")).getString("url"));
        post(top(activity), "{\"what\":\"imageResource\",\"resource\":\"logo.png\",\"type\":\"image/png\"}");
        assertEquals("data:image/png;base64," + base64, argument(js("app().image(")).getString("url"));

        // The cached copy answers without the server.
        Tap.writeBytes(Tap.getFile(activity, Tap.md5("https://localhost:48443/logo.png")), "cached".getBytes());
        post(top(activity), "{\"what\":\"asyncBackgroundResource\",\"resource\":\"logo.png\",\"type\":\"text/plain\"}");
        assertEquals("url(data:text/plain;base64," + Base64.encodeToString("cached".getBytes(), Base64.NO_WRAP) + ")",
                argument(js("app().asyncResource(")).getString("url"));
    }
}
