/*
 * Sends bridge messages from the top web view and checks what the app does with each one. Options
 * messages become dialogs that run the chosen option's code in the page. Facebook messages start
 * login, clear the current token or log an app event. share-url, tel, mailto and navigator each
 * start one matching intent. An unknown kind of message and non-JSON text are both logged, and the
 * bridge still answers a handshake afterwards.
 */
package com.selleto.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginClient;
import com.selleto.iolettore.AppActivity;
import com.selleto.iolettore.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AppsTest extends AppTestCase {

    @Test
    public void optionsShowTheirDialogAndRunTheChosenCode() throws Exception {
        AppActivity activity = startApp();
        // With two options, the last one (Confirm) sits on the positive button and the first one
        // (Cancel) on the negative button, as the clicks below show.
        post(top(activity), "{\"what\":\"options\",\"title\":\"Delete?\",\"options\":[{\"text\":\"Cancel\",\"code\":\"no()\"},{\"text\":\"Confirm\",\"code\":\"yes()\"}]}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete?", shadowOf(dialog).getTitle().toString());
        // A click runs that option's code as a script in the page; js waits until the script
        // appears in the log.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("yes()", js("yes()"));
        // The negative button of the same dialog carries the first option's code.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("no()", js("no()"));

        // With no title and a single option, that option is placed on the positive button.
        post(top(activity), "{\"what\":\"options\",\"message\":\"Saved\",\"options\":[{\"text\":\"Close\",\"code\":\"closed()\"}]}");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("closed()", js("closed()"));

        post(top(activity), "{\"what\":\"options\",\"title\":\"Sort\",\"options\":[{\"text\":\"Name\",\"code\":\"byName()\"},{\"text\":\"Date\",\"code\":\"byDate()\"}]}");
        // This dialog is read as a list: item 1 is the second option, and clicking it runs that
        // option's code.
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Date", list.getListView().getAdapter().getItem(1).toString());
        shadowOf(list).clickOnItem(1);
        assertEquals("byDate()", js("byDate()"));
    }

    @Test
    public void facebookLogsInOutAndLogsEvents() throws Exception {
        AppActivity activity = startApp();
        post(top(activity), "{\"what\":\"facebook-login\"}");
        // facebook-login starts FacebookActivity for a result rather than logging in directly.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The SDK's login request travels in a bundle under this key, and its permissions must
        // include public_profile and email.
        LoginClient.Request request = (LoginClient.Request) login.getBundleExtra("com.facebook.LoginFragment:Request").get("request");
        assertTrue(request.getPermissions().containsAll(Arrays.asList("public_profile", "email")));

        // A current token is set first, so the logout below has something to clear.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user",
                Arrays.asList("email"), null, null, null, null, null, null));
        post(top(activity), "{\"what\":\"facebook-logout\"}");
        assertNull(AccessToken.getCurrentAccessToken());

        // Debug mode together with APP_EVENTS logging makes the SDK write events to the log, which
        // ShadowLog collects.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        post(top(activity), "{\"what\":\"facebook-logger\",\"eventName\":\"opened\",\"params\":[{\"name\":\"screen\",\"value\":\"home\"}]}");
        // The event is matched by its name and by its params entry {name, value}, which becomes
        // the parameter "screen":"home". waitFor lets logging that happens later still count.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"_eventName\":\"opened\"") && log.msg.contains("\"screen\":\"home\"")));
    }

    @Test
    public void shareDialMailAndNavigateStartTheirIntents() throws Exception {
        AppActivity activity = startApp();
        post(top(activity), "{\"what\":\"share-url\",\"url\":\"https://example.org/a\"}");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent uses the app's name as its subject and the url as its text.
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.org/a", share.getStringExtra(Intent.EXTRA_TEXT));

        post(top(activity), "{\"what\":\"tel\",\"value\":\"+39020000\"}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The value becomes a tel: URI for ACTION_DIAL, which opens the dialer without placing a
        // call.
        assertEquals("tel:+39020000", dial.getDataString());

        post(top(activity), "{\"what\":\"mailto\",\"value\":\"info@example.org\"}");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());

        post(top(activity), "{\"what\":\"navigator\",\"lat\":45.5,\"lng\":9.25,\"name\":\"Duomo\"}");
        Intent geo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // lat and lng are written with six decimals and name becomes the query, so 45.5 becomes
        // 45.500000 and the result is geo:45.500000,9.250000?q=Duomo.
        assertEquals("geo:45.500000,9.250000?q=Duomo", geo.getDataString());
    }

    @Test
    public void unknownAndMalformedMessagesAreLoggedAndTheBridgeGoesOn() throws Exception {
        AppActivity activity = startApp();
        post(top(activity), "{\"what\":\"teleport\"}");
        post(top(activity), "not json");
        // The unknown kind is logged under Tap.TAG with its name, and the text that is not JSON is
        // logged with JSONException.
        assertTrue(ShadowLog.getLogsForTag(Tap.TAG).stream().anyMatch(log -> log.msg.contains("teleport")));
        assertTrue(ShadowLog.getLogsForTag(Tap.TAG).stream().anyMatch(log -> log.msg.contains("JSONException")));
        // handshake answers with app().sign, quoting the value stored under "d".
        Tap.setValue(activity, "d", "device");
        post(top(activity), "{\"what\":\"handshake\"}");
        assertEquals("app().sign('device')", js("app().sign("));
    }
}
