/*
 * Posts a login and password plus device details as a UTF-8 form to an auth page beside the
 * connection URL, then reads the XML reply into a SkyCredential. The constructor fixes the target
 * path once. Each CheckCredentials call builds its own HTTP client, sends the form, parses the
 * reply and shuts the connection manager down. A rejected or unreadable reply comes back as a
 * credential holding a SkyError, while network and parse failures are thrown.
 */
package com.talronix.mobileaccess.service;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.talronix.mobileaccess.business.SkyCredential;
import com.talronix.mobileaccess.business.SkyError;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WebService interaction for TalronixAuth.w
 */
public class CheckCompanyCredentialService {
	private Context context;
	private String urlPath;

	public CheckCompanyCredentialService(String connectionURL, Context activityContext){
		this.context = activityContext;
		// Keeps everything before the last slash, so "a/b/page.w" becomes "a/b" and then
		// "a/b/skywardauth.w". With no slash the whole URL is kept and the page is appended.
		int index = connectionURL.lastIndexOf("/") != -1 ? connectionURL.lastIndexOf("/") : connectionURL.length();
		String host = connectionURL.substring(0, index);
		this.urlPath = host + "/skywardauth.w";
	}
	public SkyCredential CheckCredentials(String loginID, String password) throws Exception{
		//Setup HTTP Client
        //Create a new HttpClient and Post Header
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Sends the form body with the headers instead of waiting for a 100-continue reply. The
		// connect and read timeouts are both 45 seconds.
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 45000);
		HttpConnectionParams.setSoTimeout(params, 45000);

		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
		HttpPost httppost = new HttpPost(this.urlPath);

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("login", loginID));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("method", "mobile"));

		// For release "10" and SDK 29 this gives "Android 10(API 29)", with no space before the
		// bracket.
		String platform = "Android " + Build.VERSION.RELEASE + "(API " + String.valueOf(Build.VERSION.SDK_INT) + ")";
		nameValuePairs.add(new BasicNameValuePair("os-name", platform));
		nameValuePairs.add(new BasicNameValuePair("os-version", Build.VERSION.RELEASE));
		// The screen size comes from the default display in pixels and is sent as two separate
		// fields.
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		nameValuePairs.add(new BasicNameValuePair("device-width", String.valueOf(size.x)));
		nameValuePairs.add(new BasicNameValuePair("device-height", String.valueOf(size.y)));

		//Execute HTTP Post Request
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		HttpResponse httpResponse = httpClient.execute(httppost);
		HttpEntity entity = httpResponse.getEntity();

		//Check Response XML
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entity.getContent());
		// Shutdown comes only after parse has read the whole entity stream, because closing the
		// connections first would cut off the content.
		ccm.shutdown();

      Node nResponse = doc.getFirstChild();

      if(nResponse != null){
         Node resultAtt = nResponse.getAttributes().getNamedItem("result");
         // The document's first child node must carry result="Valid", matched ignoring case. Any
         // other reply is treated as an error reply.
         if(resultAtt != null && resultAtt.getNodeValue().equalsIgnoreCase("Valid")){
				SkyCredential cred = new SkyCredential();

            NodeList nodeList = nResponse.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); ++i) {
                String nodeName = nodeList.item(i).getNodeName();
                String nodeValue = nodeList.item(i).getTextContent();

                // AllowMobile=False records an error on the credential, but parsing goes on. The
                // session and user id are still filled and the credential is still returned. Child
                // names that match none of these tests are ignored.
                if (nodeName.equalsIgnoreCase("AllowMobile")) {
                    if (nodeValue.equalsIgnoreCase("False")) {
                        cred.setError(new SkyError("Talronix Mobile is currently disabled by your district."));
                    }
                } else if (nodeName.equalsIgnoreCase("mfwSession")) {
                    cred.setMfwSession(nodeValue);
                } else if (nodeName.equalsIgnoreCase("UserID")) {
                    cred.setMfwUID(nodeValue);
                }

            }

				return cred;

			} else{
				if(nResponse.hasChildNodes()){
					SkyError error;
					// A first child named info carries a message meant for the user and is flagged
					// true. Any other first child yields a generic message flagged false.
					if(nResponse.getFirstChild().getNodeName().equalsIgnoreCase("info")) {
						error = new SkyError(nResponse.getFirstChild().getTextContent().trim(), true);
					}else{
						String text = "Talronix received an invalid response from your district. " +
								      "Please try again later or contact your school district if the issue persists.";
						error = new SkyError(text, false);

					}

					return new SkyCredential(error);
				}
			}

      }

		// Reached when the document has no first node, or when the result is not Valid and that
		// node has no children.
		return new SkyCredential(new SkyError("Unable to determine response from server, please try again."));
	}

}
