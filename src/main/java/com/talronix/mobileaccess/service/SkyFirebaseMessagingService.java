/*
 * Handles push-messaging callbacks. onNewToken saves a fresh token, clears the sent flag and
 * enqueues SendFCMtokenToServerService without a connection id, so the job sends the token to
 * every "SMS 2.0" connection. onMessageReceived finds the saved connection whose identifier equals
 * the message's conn_identifier. generateNotification then posts a notification whose tap opens
 * WebViewActivity for that connection, carrying the message's screen code and params. The static
 * UNIQUE_REQUEST_CODE counter supplies both the PendingIntent request codes and the notification
 * ids.
 */
package com.talronix.mobileaccess.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talronix.mobileaccess.NotificationPreferences;
import com.talronix.mobileaccess.R;
import com.talronix.mobileaccess.WebViewActivity;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;

import java.util.Map;

public class SkyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Extra keys under which the message's screen_code and screen_params values are put on the
     * intent that the notification opens.
     */
    public static final String SCREEN_CODE_EXTRA = "screen_code";
    public static final String SCREEN_PARAMS_EXTRA = "screen_params";
    private static final String TAG = "SkyFirebaseMSGService";
    // for UNIQUE_REQUEST_CODE, MUST be static to ensure unique across all service instances. It
    // starts at the process's start time in seconds, past the codes that an earlier process used.
    static int UNIQUE_REQUEST_CODE = (int) (System.currentTimeMillis() / 1000);
    /**
     * Looked up from the system on first use and kept for the life of this service instance.
     */
    private NotificationManager notifManager;

    @Override
    public void onNewToken(String token)
    {
        // Store the new token and send it to the servers of the saved connections.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is cleared before the job is enqueued. apply updates the in-memory preferences
        // at once, so the job reads false and takes the send-to-all path.
        pref.edit().putBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        pref.edit().putString(NotificationPreferences.TOKEN, token).apply();
        Log.i(TAG, "New token: " + token);
        Intent intent = new Intent(this, SendFCMtokenToServerService.class);
        SendFCMtokenToServerService.enqueueWork(this, intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> messageData = remoteMessage.getData();
        String messageConnId = messageData.get("conn_identifier").toString();

        SkyConfig config = new SkyConfig(this);
        // Searches all saved connections, not only "SMS 2.0" ones. The first match gets the
        // notification, and a message whose identifier matches none shows nothing.
        for(SkyConnection conn : config.getAllConnections())
        {
            if(conn.getConnectionIdentifier().equals(messageConnId))
            {
                generateNotification(this, messageData, conn);
                break;
            }
        }
    }

    private void generateNotification(Context context, Map<String, String> messageData, SkyConnection connection)
    {
        String channelId = context.getString(R.string.default_notification_channel_id);
        String channelTitle = context.getString(R.string.default_notification_channel_title);

        String message = messageData.get("body").toString();
        String screenCode = messageData.get("screen_code").toString();
        // screen_params is optional and becomes the empty string when absent.
        String screenParams = messageData.get("screen_params") != null ? messageData.get("screen_params") : "";

        Intent intent = connection.getIntent(context, WebViewActivity.class);
        intent.putExtra(SCREEN_CODE_EXTRA, screenCode);
        intent.putExtra(SCREEN_PARAMS_EXTRA, screenParams);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A fresh request code per notification keeps each PendingIntent distinct, so one
        // message's extras never overwrite those of another notification still showing.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                UNIQUE_REQUEST_CODE++,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        // The counter advances twice per message. Example: request code 4 and notification id 5,
        // then 6 and 7 for the next message.
        int notificationID = UNIQUE_REQUEST_CODE++;
        if (notifManager == null)
        {
            notifManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }
        // If device is 8.0 and above and there is no existing notification channel then create a new notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifManager.getNotificationChannel(channelId) == null)
        {
            // Importance and vibration take effect only when the channel is first created. Once
            // the channel exists, the check above skips this block and the system keeps the
            // channel's existing settings.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelTitle, importance);
            channel.enableVibration(true);
            notifManager.createNotificationChannel(channel);
        }
        final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, channelId);
        // The message body is the title and the app name is the text; tapping sends the intent,
        // and auto-cancel removes the notification.
        notifBuilder
                .setContentTitle(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Notification notification = notifBuilder.build();
        // Each message gets a new id, so notifications pile up instead of replacing one another.
        notifManager.notify(notificationID, notification);
    }
}
