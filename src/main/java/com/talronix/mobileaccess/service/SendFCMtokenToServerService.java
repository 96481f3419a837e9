/*
 * Registers the device's push token with the server behind each saved "SMS 2.0" connection and
 * records in shared preferences whether that worked. Work arrives through enqueueWork.
 * onHandleWork then reads the stored token and either updates the one connection named by
 * INTENT_EXTRA_CONN_ID or, when the SENT_TOKEN_TO_SERVER flag is false, every such connection.
 * Each update goes through updateTokenForAccount, which posts a form to notificationregister.html
 * beside the connection's URL and judges the XML reply with isSuccessResponse. The flag is shared
 * with SkyFirebaseMessagingService.onNewToken, which clears it before enqueuing work so that the
 * next run without an id sends again.
 */
package com.talronix.mobileaccess.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.talronix.mobileaccess.NotificationPreferences;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SendFCMtokenToServerService extends JobIntentService
{
    /**
     * Intent extra carrying one connection identifier; when it is present and non-empty, the run
     * is limited to the "SMS 2.0" connection with that identifier.
     */
    public final static String INTENT_EXTRA_CONN_ID = "intent_extra_conn_id";

    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 1;
    private static final String TAG = "SendFCMtokenToServer";

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work)
    {
        enqueueWork(context, SendFCMtokenToServerService.class, JOB_ID, work);
    }

    /**
     * Runs on a worker thread. When no token is stored, the empty-string default is what gets
     * posted.
     */
    @Override
    protected void onHandleWork(Intent intent)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sent = false;
        try
        {
            String token = sp.getString(NotificationPreferences.TOKEN, "");
            Log.i(TAG, "FCM Token: " + token);

            String connId = intent.getStringExtra(INTENT_EXTRA_CONN_ID);
            // Check to see if we need to send new token to all accounts or specific id
            if(connId != null && !connId.isEmpty())
            {
                sent = sendRegistrationToServer(token, connId);
            }
            else
            {
                // Check to see if it's already been sent to all enabled accounts
                sent = sp.getBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, false);
                // When the flag is already true, no request is made and the write below stores
                // true again.
                if(!sent)
                {
                    sent = sendRegistrationToServer(token);
                }
            }

            // A failed send for a single id clears the shared flag, so the next run without an id
            // retries every connection. Its success says nothing of the others and leaves the flag.
            if (!sent || connId == null || connId.isEmpty())
            {
                sp.edit().putBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
            }
        }
        catch (Exception e)
        {
            // Any exception lands here, such as one from the URL split in updateTokenForAccount,
            // and clears the flag so that a later run without an id tries every connection again.
            Log.d(TAG, "Failed to complete token refresh", e);
            sp.edit().putBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    /**
     * Sends the FCM registration token to every "SMS 2.0" connection.
     *
     * @param token The new token.
     */
    private boolean sendRegistrationToServer(String token)
    {
        // Starts true, so with no "SMS 2.0" connections the call counts as sent and the flag gets
        // set. A failure does not stop the loop: with three connections where the second fails,
        // all three are posted and the result is false.
        boolean success = true;
        SkyConfig config = new SkyConfig(this);
        for(SkyConnection conn : config.getAllConnections("SMS 2.0"))
        {
            if(!updateTokenForAccount(token, conn))
            {
                success = false;
            }
        }
        return success;
    }

    private boolean sendRegistrationToServer(String token, String connUID)
    {
        // Starts false, so an identifier that matches no "SMS 2.0" connection counts as a failed
        // send and clears the shared flag. If several connections share the identifier, each is
        // posted and the last result wins.
        boolean success = false;
        SkyConfig config = new SkyConfig(this);
        for(SkyConnection conn : config.getAllConnections("SMS 2.0"))
        {
            if(connUID.equals(conn.getConnectionIdentifier()))
            {
                success = updateTokenForAccount(token, conn);
            }
        }
        return success;
    }

    /**
     * Builds a display name from the build constants and drops the maker when the model already
     * begins with it; the prefix check is case-sensitive. Example: maker "maker" with model "maker
     * M1" gives "Maker M1", and model "M1" also gives "Maker M1".
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
        {
            return capitalize(model);
        }
        else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives
     * the empty string.
     */
    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private boolean updateTokenForAccount(String token, SkyConnection conn)
    {
        boolean success = false;

        HttpClient httpclient = new DefaultHttpClient();
        String urlPath = conn.getUrlPath();
        int index = urlPath.lastIndexOf("/");
        String urlSubPath = urlPath.substring(0, index);
        String urlStr = urlSubPath + "/notificationregister.html";
        HttpPost httpPost = new HttpPost(urlStr);

        try
        {
            // Add our data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
            nameValuePairs.add(new BasicNameValuePair("login", conn.getUserName()));
            nameValuePairs.add(new BasicNameValuePair("password", conn.getPassword()));
            nameValuePairs.add(new BasicNameValuePair("device-link", token));
            nameValuePairs.add(new BasicNameValuePair("conn-identifier", conn.getConnectionIdentifier()));
            nameValuePairs.add(new BasicNameValuePair("device-type", "android"));
            nameValuePairs.add(new BasicNameValuePair("device-name", getDeviceName()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httpPost);
            success = isSuccessResponse(response.getEntity().getContent());
            Log.i(TAG, "Success: " + success);
        }
        catch (Exception e)
        {
            Log.i(TAG, "Exception: " + e.getMessage());
        }
        finally
        {
            // Closes the connection and its response stream.
            httpclient.getConnectionManager().shutdown();
        }
        return success;
    }

    /**
     * Wraps a reply held as text in a UTF-8 byte stream and defers to the stream overload; UTF-8
     * is a charset every Java platform must support.
     */
    public static boolean isSuccessResponse(String responseContent)
    {
        boolean success = false;
        try
        {
            success = isSuccessResponse(new ByteArrayInputStream(responseContent.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns true only when a child named success (any case) of the document's first node has
     * text that trims to "True" (any case). Example: <response><success> true
     * </success></response> gives true, while a success of "False" or no success element gives
     * false. If there are several success children, the last one decides.
     */
    public static boolean isSuccessResponse(InputStream responseContent)
    {
        boolean success = false;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep external entities out of the parsed response
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException pce)
            {
                // The parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(responseContent);
            Node response = doc.getFirstChild();
            if(response != null)
            {
                NodeList responseChildren = response.getChildNodes();
                String successStr = "";
                Node item = null;
                String itemName;
                for(int i = 0; i < responseChildren.getLength(); i++)
                {
                    item = responseChildren.item(i);
                    if(item != null)
                    {
                        itemName = item.getNodeName();
                        if(itemName.equalsIgnoreCase("success"))
                        {
                            successStr = item.getTextContent();
                            success = successStr.trim().equalsIgnoreCase("True");
                            Log.i(TAG, "Success Text: " + successStr + " Result: " + success);
                        }
                        else if(itemName.equalsIgnoreCase("errors"))
                        {
                            NodeList errChildren = item.getChildNodes();
                            for(int e = 0; e < errChildren.getLength(); e++)
                            {
                                Node errItem = errChildren.item(e);
                                // Only child nodes with attributes are logged; the whitespace text
                                // between elements has none and is skipped.
                                if(errItem.hasAttributes())
                                {
                                    String errStr = errItem.getTextContent();
                                    String idStr = errItem.getAttributes().getNamedItem("id").getNodeValue();
                                    Log.i(TAG, "Error(" + idStr + "): " + errStr);
                                }
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Unable to parse response");
                    }
                }
            }
        }
        catch(SAXException se)
        {
            // A body that is not well-formed XML, such as an HTML error page, fails to parse here
            // and the result stays false.
            Log.i(TAG, "Broker most likely doesn't have notificationregister.html yet or is down:" + se.getMessage());
        }
        catch (Exception e)
        {
            Log.i(TAG, "Exception: " + e.getMessage());
        }
        return success;
    }
}
