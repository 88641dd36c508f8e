/*
 * Checks the notification path in both directions. First, a data message that MessagingService
 * receives becomes one notification with the message text, icon, colour and high priority, whose
 * tap opens AppActivity with all the message data packed as JSON. Second, AppActivity hands that
 * JSON to its page: it stores it when launched with the extra, and when a new intent reaches the
 * running activity it sends it to the page as a script.
 */
package com.selleto.iolettore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.selleto.iolettore.firebase.MessagingService;
import com.selleto.tap.AppTestCase;
import com.selleto.tap.Tap;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NotificationTest extends AppTestCase {

    @Test
    public void aMessageIsShownAsANotificationThatOpensTheApp() throws Exception {
        // The service is built by Robolectric and onMessageReceived is called directly, so no
        // messaging service is involved.
        Robolectric.setupService(MessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("device").addData("message", "Hello").addData("order", "5").build());
        Context context = RuntimeEnvironment.getApplication();
        // The shadow notification manager keeps every posted notification, so exactly one must
        // exist after a single message.
        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.fcm_icon, notification.getSmallIcon().getResId());
        assertEquals(context.getResources().getColor(R.color.colorAccent), notification.color);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        // The saved intent is the one wrapped in the notification's PendingIntent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        // Every data field, here message and order, travels together as one JSON string under the
        // "notification" extra.
        JSONObject data = new JSONObject(intent.getStringExtra("notification"));
        assertEquals("Hello", data.getString("message"));
        assertEquals("5", data.getString("order"));
    }

    @Test
    public void openingFromANotificationHandsItToThePage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("notification", "{\"message\":\"Hello\"}");
        ActivityController<AppActivity> controller = start(Robolectric.buildActivity(AppActivity.class, intent));
        // At launch the JSON is kept as a Tap value under the key "notification".
        assertEquals("{\"message\":\"Hello\"}", Tap.getValue(controller.get(), "notification", null));

        // A second intent to the already running activity instead reaches the page as an
        // app().notification(...) call with the new JSON.
        controller.newIntent(new Intent(intent).putExtra("notification", "{\"message\":\"Again\"}"));
        assertEquals("app().notification({\"message\":\"Again\"})", js("app().notification("));
    }
}
