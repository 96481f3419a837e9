/*
 * Reads the stored FCM token from the default shared preferences and posts it, with each chosen
 * connection's login details and a device description, to a notificationregister.html address
 * derived from that connection's URL. onHandleIntent picks either every "SMS 2.0" connection or
 * the one whose identifier matches connId, sends through updateTokenForAccount, and records the
 * outcome in the SENT_TOKEN_TO_SERVER flag. Each reply is parsed as XML by isSuccessResponse,
 * which counts only a success child of the first document node reading true and logs any errors
 * children. Network and parse failures are logged and turned into false rather than thrown.
 */
package com.talronix.mobileaccess.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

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

/**
 * Submit the stored FCM token to Talronix so that any existing connection is updated.
 */
public class SendFCMtokenToServerNonService {
    public static final String INTENT_EXTRA_CONN_ID = "intent_extra_conn_id";

    private static final String TAG = "SendFCMtokenToServer";

    /**
     * A null or empty connId means every connection. Otherwise only the connection with that
     * identifier is updated.
     */
    public static void onHandleIntent(Context context, String connId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // The empty default means a missing token is still sent as an empty device-link rather
            // than skipping the post.
            String token = sharedPreferences.getString(NotificationPreferences.TOKEN, "");
            // Only whether a token exists is logged, never its value.
            Log.i(TAG, "FCM Token present: " + (token != null && !token.isEmpty()));

            // This flag lets an all-connections call be skipped once a previous one fully
            // succeeded.
            boolean success = sharedPreferences.getBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, false);

            // With no connection given, all connections are updated unless the token was already sent.
            if (null == connId || connId.isEmpty()) {
                if (!success) {
                    success = sendRegistrationToServer(context, token);
                }
            } else
                success = sendRegistrationToServer(context, token, connId);

            // Update the state of the token. A success for a single connection says nothing of
            // the others and leaves it.
            if (!success || null == connId || connId.isEmpty())
                sharedPreferences.edit().putBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, success).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Any exception, including one from reading connections or building a URL, clears the
            // flag, so the next call without a connection retries every connection.
            sharedPreferences.edit().putBoolean(NotificationPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    private static boolean sendRegistrationToServer(Context context, String token) {
        // Starting at true makes an empty connection list count as success, so the flag becomes
        // true with nothing sent. With two connections where one post fails, the result is false
        // and the flag stays false.
        boolean result = true;

        SkyConfig skyConfig = new SkyConfig(context);
        List<SkyConnection> connList = skyConfig.getAllConnections("SMS 2.0");

        for (SkyConnection skyConn : connList)
            if (!updateTokenForAccount(token, skyConn))
                result = false;

        return result;
    }

    private static boolean sendRegistrationToServer(Context context, String token, String connIdentifier) {
        // Starting at false makes an unknown identifier return false. If several connections share
        // the identifier, each is posted and only the last one's result is kept.
        boolean result = false;

        SkyConfig skyConfig = new SkyConfig(context);
        List<SkyConnection> connList = skyConfig.getAllConnections("SMS 2.0");

        for (SkyConnection skyConn : connList)
            if (connIdentifier.equals(skyConn.getConnectionIdentifier()))
                result = updateTokenForAccount(token, skyConn);

        return result;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match is case-sensitive. For example, manufacturer "Google" with model "Pixel 7"
        // gives "Google Pixel 7", while model "Google Pixel" gives just "Google Pixel".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character is changed, so "samsung" becomes "Samsung" and the rest keeps
        // its case.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private static boolean updateTokenForAccount(String token, SkyConnection skyConn) {
        HttpClient client = new DefaultHttpClient();

        String urlPath = skyConn.getUrlPath();
        String destURL = urlPath.substring(0, urlPath.lastIndexOf("/")) + "/notificationregister.html";

        HttpPost httpPost = new HttpPost(destURL);
        boolean success = false;

        try {

            // Add data
            List<NameValuePair> postParameters = new ArrayList<>(6);
            postParameters.add(new BasicNameValuePair("login", skyConn.getUserName()));
            postParameters.add(new BasicNameValuePair("password", skyConn.getPassword()));
            postParameters.add(new BasicNameValuePair("device-link", token));
            postParameters.add(new BasicNameValuePair("conn-identifier", skyConn.getConnectionIdentifier()));
            postParameters.add(new BasicNameValuePair("device-type", "android"));
            postParameters.add(new BasicNameValuePair("device-name", getDeviceName()));

            // The six fields are form-encoded into the POST body.
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters));

            // Connection, protocol and I/O failures land in the catch below and leave success
            // false.
            HttpResponse response = client.execute(httpPost);
            InputStream inputStream = response.getEntity().getContent();

            success = isSuccessResponse(inputStream);
            Log.i(TAG, "Success: " + success);
        } catch (Exception e) {
            Log.i(TAG, "Exception: " + e.getMessage());
        } finally {
            // Closes the connection and its response stream.
            client.getConnectionManager().shutdown();
        }

        return success;
    }

    public static boolean isSuccessResponse(String xmlResponse) {
        //Create InputStream
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            InputStream inStream = new ByteArrayInputStream(xmlResponse.getBytes("UTF-8"));
            return isSuccessResponse(inStream);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isSuccessResponse(InputStream xmlResponse) {
        // Look for a true value in the top child node success; false otherwise.
        boolean success = false;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // Rejecting any DOCTYPE stops the reply from declaring or pulling in external
                // entities. Parsers that lack this feature fall back to the defaults.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Not supported by every parser; go on with the defaults.
            }
            dbFactory.setExpandEntityReferences(false);

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document docInStream = dBuilder.parse(xmlResponse);
            // The first child of the document is the root element only when no comment or
            // processing instruction comes before it. Only the direct children of this node are
            // examined, not deeper descendants.
            Node parent = docInStream.getFirstChild();


            if (parent != null) {
                NodeList nodes = parent.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node != null) {
                        String nodeName = node.getNodeName();

                        if (nodeName.equalsIgnoreCase("success")) {
                            String successText = node.getTextContent();
                            // Trimming and case-insensitive matching make " TRUE " count as
                            // success. If several success children appear, the last one decides
                            // the result.
                            success = successText.trim().equalsIgnoreCase("True");
                            Log.i(TAG, "Success Text: " + successText + " Result: " + success);
                        } else if (nodeName.equalsIgnoreCase("errors")) {
                            NodeList errorNodes = node.getChildNodes();
                            for (int j = 0; j < errorNodes.getLength(); j++) {
                                Node errNode = errorNodes.item(j);
                                // Attribute-less children, such as whitespace text between
                                // elements, are skipped. An error element that has attributes but
                                // no id attribute throws here; the generic catch then returns
                                // whatever success held by that point.
                                if (errNode.hasAttributes()) {
                                    String errText = errNode.getTextContent();
                                    Log.i(TAG, "Error(" + errNode.getAttributes().getNamedItem("id").getNodeValue() + "): " + errText);
                                }
                            }
                        }

                    } else
                        Log.i(TAG, "Unable to parse response");
                }
            }
        } catch (SAXException e) {
            // The broker may not have notificationregister.html yet.
            Log.i(TAG, "Broker most likely doesn't have notificationregister.html yet or is down:" + e.getMessage());
        } catch (Exception e) {
            // Any other failure, such as a null content stream, returns the success value reached
            // so far, which is false unless a success node was already read.
            Log.i(TAG, "Exception: " + e.getMessage());
        }

        return success;
    }
}
