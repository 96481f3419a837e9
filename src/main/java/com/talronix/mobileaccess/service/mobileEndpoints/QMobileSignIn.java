/*
 * Signs a user in by POSTing the credentials' JSON to baseUrl plus the credentials' endpoint path,
 * and reports the outcome as a nested pair whose Boolean says whether a session cookie was
 * obtained.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import com.talronix.mobileaccess.business.MobileEndpointModel.IJsonCredentials;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.List;

import okhttp3.Response;

/**
 * Posts a user's JSON credentials to the mobile sign-in endpoint and returns the body with the session cookie.
 */
public class QMobileSignIn {

    private final static String contentType = "json";
    /**
     * On a 2xx reply carrying a SessionID cookie the result is (true, (body, cookie)). Any other
     * status, or a 2xx without that cookie, gives (false, (status code as text, empty string)),
     * for example (false, ("401", "")).
     */
    public static AbstractMap.SimpleEntry<Boolean, AbstractMap.SimpleEntry<String, String>> MakeRequest(IJsonCredentials jsonCredentials, String baseUrl) throws UnsupportedEncodingException {
        // Plain concatenation with no separator added, so baseUrl and endpoint must join into a
        // valid URL by themselves.
        String requestUrl = baseUrl + jsonCredentials.getEndpoint();
        String data = jsonCredentials.getJSONString();

        AbstractMap.SimpleEntry<Response, String> rawResponse;
        try{
            rawResponse = MobileEndpoint.post(requestUrl, data, contentType);
            Response response = rawResponse.getKey();
            String bodyStr = rawResponse.getValue();

            if (response.isSuccessful()) {
                // The first Set-Cookie header containing SessionID anywhere is kept whole,
                // attributes included, e.g. SessionID=abc; Path=/.
                List<String> cookieArr = response.headers("Set-Cookie");
                String sessionIDCookie = "";
                for (String cookie : cookieArr) {
                    if (cookie.contains("SessionID")) {
                        sessionIDCookie = cookie;
                        break;
                    }
                }
                if (sessionIDCookie.isEmpty()) {
                    AbstractMap.SimpleEntry<String,String> responseEntry = new AbstractMap.SimpleEntry<>(String.valueOf(response.code()), "");
                    return new AbstractMap.SimpleEntry<>(false, responseEntry);
                }
                AbstractMap.SimpleEntry<String,String> responseEntry = new AbstractMap.SimpleEntry<>(bodyStr, sessionIDCookie);
                return new AbstractMap.SimpleEntry<>(true, responseEntry);
            }
            else {
                AbstractMap.SimpleEntry<String,String> responseEntry = new AbstractMap.SimpleEntry<>(String.valueOf(response.code()), "");
                return new AbstractMap.SimpleEntry<>(false, responseEntry);
            }
        }catch (IOException e){
            // I/O errors become a synthetic "500" entry, so callers get a result instead of an
            // exception.
            AbstractMap.SimpleEntry<String,String> responseEntry = new AbstractMap.SimpleEntry<>("500", "Unable to get valid response");
            return new AbstractMap.SimpleEntry<>(false, responseEntry);
        }
    }
}
