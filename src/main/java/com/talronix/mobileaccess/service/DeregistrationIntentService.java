/*
 * Runs on an IntentService worker to tell the server that this device's FCM token no longer
 * belongs to one connection. onHandleIntent reads the token and two required extras.
 * deleteTokenForAccount then posts them as a form, through a one-off Volley queue, to a deregister
 * page beside the host URL. Every failure is only logged, and nothing is reported back to the
 * caller.
 */
package com.talronix.mobileaccess.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talronix.mobileaccess.business.DeviceFCMToken;

import java.util.HashMap;
import java.util.Map;

/**
 * De-registers the current device token from the server for a connection
 */
public class DeregistrationIntentService extends IntentService {

    private static final String TAG = "DeregIntentService";

    /**
     * These are the extra keys the starter must fill: the connection identifier, and the host URL
     * whose folder holds the deregister page.
     */
    public static final String INTENT_EXTRA_CONN_ID = "intent_extra_conn_id";
    public static final String INTENT_EXTRA_HOST_URL = "intent_extra_host_url";

    public DeregistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");
        try {
            String deviceToken = DeviceFCMToken.GetToken(this);

            String connectionId = intent.getStringExtra(INTENT_EXTRA_CONN_ID);
            if (connectionId == null || connectionId.isEmpty()) {
                // Missing or empty extras are thrown as exceptions only to reach the catch below,
                // which logs them and ends the request.
                throw new Exception("Failed to get connection id from intent extras");
            }
            String urlString = intent.getStringExtra(INTENT_EXTRA_HOST_URL);
            if (urlString == null || urlString.isEmpty()) {
                throw new Exception("Failed to get host url from intent extras");
            }
            //deregister on talronix's backend side
            deleteTokenForAccount(deviceToken, connectionId, urlString);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token remove", e);
        }
    }

    /**
     * Removes this device from the server using connection id and device token
     */

    private void deleteTokenForAccount(final String deviceLinkFCMToken, final String connectionId,
                                       final String urlString) {
        // Keeps everything before the last slash, so "a/b/page.html" posts to
        // "a/b/notificationderegister.html". A URL with no slash throws here, outside the inner
        // try, and the exception is logged by onHandleIntent.
        String urlHost = urlString.substring(0, urlString.lastIndexOf("/"));
        String urlPath = urlHost + "/notificationderegister.html";

        final Map<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put("device-link", deviceLinkFCMToken);
        keyValuePairs.put("conn-identifier", connectionId);

        try {
        //asynchronous post method
            final RequestQueue requestQueue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlPath,
                    new Response.Listener<String>() { @Override public void onResponse(String rsp) {
                        requestQueue.stop();
                        // Success is decided by SendFCMtokenToServerService.isSuccessResponse, and
                        // either outcome only writes a log line.
                        if (!SendFCMtokenToServerService.isSuccessResponse(rsp)) {
                            Log.i(TAG, "Error deregistering this device after account delete");
                        } else {
                            Log.i(TAG, "Success deregistering this device after account delete");
                        }
                    }
                    }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    requestQueue.stop();
                    Log.i(TAG, "Error deregistering this device after account delete");
                }
            }) { @Override protected Map<String, String> getParams() { return keyValuePairs; } @Override public String getBodyContentType() { return "application/x-www-form-urlencoded; charset=ISO-8859-1"; } };
            stringRequest.setShouldCache(false);
            // A 45-second timeout with zero retries means a slow server gets exactly one attempt.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(45000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            Log.i(TAG, "Exception in deregistering this device after account delete");
        }
    }
}
