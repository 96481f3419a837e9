/*
 * Asks the server whether an SSO session is still active. It posts the credentials' JSON with the
 * given cookie through MobileEndpoint.post to baseUrl plus the endpoint path, then packs the
 * outcome into a success flag paired with a pair of strings.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import com.talronix.mobileaccess.business.MobileEndpointModel.SSOCredentials;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;

import okhttp3.Response;

public class CheckSSOSessionActivity {

    private static final String endpoint = "/MobileApp/CheckSSOSessionActivity";
    private static final String contentType = "json";

    /**
     * A 2xx reply gives (true, (body, Set-Cookie value)). Any other status gives (false, (code,
     * "")), for example (false, ("401", "")). An IOException gives (false, ("500", "Unable to get
     * valid response")). Only getJSONString runs outside the try, so the declared exception can
     * come only from there.
     */
    public static AbstractMap.SimpleEntry<Boolean, AbstractMap.SimpleEntry<String, String>> MakeRequest(SSOCredentials creds, String baseUrl, String cookie) throws UnsupportedEncodingException {
        AbstractMap.SimpleEntry<Boolean, AbstractMap.SimpleEntry<String, String>> result = null;

        String url = baseUrl + endpoint;
        String jsonString = creds.getJSONString();
        try {
            AbstractMap.SimpleEntry<Response, String> resultContainer = MobileEndpoint.post(url, jsonString, contentType, cookie);
            Response response = resultContainer.getKey();
            String bodyContent = resultContainer.getValue();
            if (response.isSuccessful()) {
                // OkHttp returns null when the reply has no Set-Cookie header, so the cookie half
                // of the pair may be null.
                String newCookie = response.header("Set-Cookie");
                AbstractMap.SimpleEntry<String, String> responseTuple = new AbstractMap.SimpleEntry<>(bodyContent, newCookie);
                result = new AbstractMap.SimpleEntry<>(true, responseTuple);
            } else {
                AbstractMap.SimpleEntry<String, String> responseTuple = new AbstractMap.SimpleEntry<>(String.valueOf(response.code()), "");
                result = new AbstractMap.SimpleEntry<>(false, responseTuple);
            }
        } catch (IOException e) {
            AbstractMap.SimpleEntry<String, String> responseTuple = new AbstractMap.SimpleEntry<>("500", "Unable to get valid response");
            result = new AbstractMap.SimpleEntry<>(false, responseTuple);
        }
        return result;
    }
}
