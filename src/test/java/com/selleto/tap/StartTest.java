package com.selleto.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import com.selleto.iolettore.AppActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartDownloadsTheUiAndTheNextShowsTheStoredOne() throws Exception {
        AppActivity activity = startApp();
        assertEquals("https://localhost:48443/", activity.getServerUrl());
        assertSame(activity.getContainer(), activity.getProgress().getParent());
        waitFor(() -> !"0".equals(Tap.getValue(activity, "releaseBuild", "0")));
        assertEquals("4.0", Tap.getValue(activity, "releaseVersion", null));
        File html = Tap.getFile(activity, "app.html");
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/ui/app.html")), "UTF-8"), Tap.readString(html));
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/ui/logo.png")), Tap.readBytes(Tap.getFile(activity, "logo.png"))));
        assertEquals(Uri.fromFile(html).toString(), shadowOf(top(activity)).getLastLoadedUrl());
        assertEquals(Boolean.FALSE, ScriptLog.debugging);

        Tap.writeString(html, "stored");
        AppActivity again = startApp();
        assertEquals(Uri.fromFile(html).toString(), shadowOf(top(again)).getLastLoadedUrl());
        assertEquals("stored", Tap.readString(html));
    }

    @Test
    public void aUiThatCannotBeWrittenTakesTheOverlayAway() throws Exception {
        File logo = Tap.getFile(RuntimeEnvironment.getApplication(), "logo.png");
        assertTrue(new File(logo, "in-the-way").mkdirs());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        waitFor(() -> activity.getProgress().getVisibility() == View.GONE);
        assertEquals("0", Tap.getValue(activity, "releaseBuild", "0"));
    }
}
