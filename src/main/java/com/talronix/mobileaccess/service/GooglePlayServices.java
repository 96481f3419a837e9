package com.talronix.mobileaccess.service;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talronix.mobileaccess.NotificationPreferences;
import com.talronix.mobileaccess.business.SkyConnection;

/**
 * Google messaging services utilities
 */
public abstract class GooglePlayServices {

    private static final String TAG = "GooglePlayService";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Remove current device from given connection
     */
    public static void removeNotifToken(Activity activity, SkyConnection conn) {
        if (checkPlayServices(activity)) {
            // Start IntentService to deregister the device token for this connection
            Intent intent = new Intent(activity, DeregistrationIntentService.class);
            intent.putExtra(DeregistrationIntentService.INTENT_EXTRA_CONN_ID, conn.getConnectionIdentifier());
            intent.putExtra(DeregistrationIntentService.INTENT_EXTRA_HOST_URL, conn.getUrlPath());
            activity.startService(intent);
        }
    }

    /**
     * Remove current device from the server using a connection id and host url
     */
    public static void removeNotifToken(Activity context, String connId, String urlPath) {
        if (checkPlayServices(context)) {
            // Start IntentService to deregister the device token for this connection
            Intent intent = new Intent(context, DeregistrationIntentService.class);
            intent.putExtra(DeregistrationIntentService.INTENT_EXTRA_CONN_ID, connId);
            intent.putExtra(DeregistrationIntentService.INTENT_EXTRA_HOST_URL, urlPath);
            context.startService(intent);
        }
    }

    /**
     * Fetches the FCM token and sends it to the server when it differs from the cached one
     */
    public static void checkAndSendNotifTokens(Activity context) {
        if (checkPlayServices(context)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.d(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String freshToken = task.getResult();
                            Log.d(TAG, "FCM token inside onComplete");
                            SharedPreferences sharedPreferences =
                                    PreferenceManager.getDefaultSharedPreferences(context);
                            String storedToken = sharedPreferences.getString(NotificationPreferences.TOKEN, "");
                            if (!freshToken.isEmpty() && !freshToken.equals(storedToken)) {
                                sharedPreferences.edit().putBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, false).apply();
                                sharedPreferences.edit().putString(NotificationPreferences.TOKEN, freshToken).apply();
                                Log.i(TAG, "FCM token is different from cached");
                                SendFCMtokenToServerService.enqueueWork(context, new Intent());
                            }

                        }
                    });
        }
    }

    /**
     * Sends the device token to the server for the given connection
     */
    public static void updateNotifTokens(Activity context, SkyConnection conn) {
        if (checkPlayServices(context)) {
            SendFCMtokenToServerService.enqueueWork(context, new Intent()
                    .putExtra(SendFCMtokenToServerService.INTENT_EXTRA_CONN_ID, conn.getConnectionIdentifier()));
        }
    }

    /**
     * Checks Google Play Services and if user needs to update its google play services package.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
}
