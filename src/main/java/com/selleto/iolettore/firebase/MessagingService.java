/*
 * Turns each incoming Firebase message into a high-priority system notification. onMessageReceived
 * passes the message's key/value data to buildNotification, which serializes the whole map to JSON
 * and attaches it to an intent that reopens AppActivity. showNotification then registers the
 * channel on Android O and later and posts the notification. Every message uses the same channel
 * and the same notification id, so a newer message replaces the one still showing.
 */
package com.selleto.iolettore.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selleto.iolettore.AppActivity;
import com.selleto.iolettore.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

  private static NotificationCompat.Builder buildNotification(Context context, int icon, Map<String, String> data, String channelId) {
    // The full data map, not just the text shown, reaches the activity as the "notification"
    // extra.
    String notification = new JSONObject(data).toString();
    Intent intent = new Intent(context, AppActivity.class);
    intent.putExtra("notification", notification);
    // If AppActivity is already on top of its task, this flag pair makes that instance receive the
    // intent instead of stacking a new one, and clears any activities above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // With request code 0 and FLAG_UPDATE_CURRENT, the one pending intent is reused and its extras
    // are replaced by the latest message's JSON.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // Only the "message" key becomes visible text; the other keys travel only inside the JSON
    // extra.
    return new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(icon)
        .setContentText(data.get("message").toString())
        .setDefaults(Notification.DEFAULT_ALL)
        .setWhen(System.currentTimeMillis())
        .setColor(context.getResources().getColor(R.color.colorAccent))
        .setVibrate(new long[]{500, 500, 500})
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent).setAutoCancel(true);
  }

  private static void showNotification(Context context, NotificationCompat.Builder builder, String channelId) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(channelId, "iolettore", NotificationManager.IMPORTANCE_HIGH);
      // Runs on every message; registering an existing channel id again does not create a second
      // channel.
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // The fixed id 0 means each call replaces the previously posted notification.
    notificationManager.notify(0, builder.build());
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    // One channel for every message.
    String channelId = "iolettore";
    NotificationCompat.Builder builder = buildNotification(this, R.drawable.fcm_icon, data, channelId);
    showNotification(this, builder, channelId);
  }
}
