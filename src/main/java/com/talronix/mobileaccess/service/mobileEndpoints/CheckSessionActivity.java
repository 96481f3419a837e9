/*
 * Checks whether a signed-in session is still live by posting the sign-in model's JSON, with the
 * caller's cookie, to url plus the CheckSessionActivity path. The result pairs a success flag with
 * two strings whose meaning depends on the outcome.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import com.talronix.mobileaccess.business.MobileEndpointModel.MobileSignIn;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;

import okhttp3.Response;

public class CheckSessionActivity {
    private static final String endpoint = "/MobileApp/CheckSessionActivity";
    private static final String contentType = "json";
    /**
     * A 2xx reply gives (true, (body, Set-Cookie)), where the cookie is null if the header is
     * missing. Any other status gives (false, (code, "")), so 403 gives ("403", ""). An
     * IOException from the post gives (false, ("500", "Unable to get valid response")).
     */
    public static AbstractMap.SimpleEntry<Boolean,AbstractMap.SimpleEntry<String,String>> MakeRequest(MobileSignIn credentials, String url, String cookie) throws UnsupportedEncodingException {
        AbstractMap.SimpleEntry<Boolean,AbstractMap.SimpleEntry<String,String>> result = null;
        url = url + endpoint;
        String jsonString = credentials.getJSONString();
        try {
            AbstractMap.SimpleEntry<Response,String> resultContainer = MobileEndpoint.post(url,jsonString,contentType, cookie);
            Response response = resultContainer.getKey();
            String bodyContent = resultContainer.getValue();
            if(response.isSuccessful()) {
                String cookieRet = response.header("Set-Cookie");
                AbstractMap.SimpleEntry<String,String> responseTuple = new AbstractMap.SimpleEntry<>(bodyContent,cookieRet);
                result = new AbstractMap.SimpleEntry<>(true,responseTuple);
            }
            else{
                AbstractMap.SimpleEntry<String,String> responseTuple = new AbstractMap.SimpleEntry<>(String.valueOf(response.code()),"");
                result = new AbstractMap.SimpleEntry<>(false,responseTuple);
            }
        } catch (IOException e) {
            AbstractMap.SimpleEntry<String,String> responseTuple = new AbstractMap.SimpleEntry<>("500","Unable to get valid response");
            result = new AbstractMap.SimpleEntry<>(false,responseTuple);
        }
        return result;
    }
}
