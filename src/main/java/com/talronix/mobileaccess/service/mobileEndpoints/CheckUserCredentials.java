/*
 * Verifies a username and password by posting the credentials' JSON, with no cookie, to url plus
 * the CheckUserCredentials path, and reports only the HTTP status.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import com.talronix.mobileaccess.business.MobileEndpointModel.UserCredentials;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;

import okhttp3.Response;

public class CheckUserCredentials {
    private static final String endpoint = "/MobileApp/CheckUserCredentials";
    private static final String contentType = "json";
    /**
     * The response body is never read. Example: 200 gives (true, "200") and 401 gives (false,
     * "401"). An IOException gives (false, "500"), so a real 500 and a network failure look the
     * same to the caller.
     */
    public static AbstractMap.SimpleEntry<Boolean,String> MakeRequest(UserCredentials credentials, String url) throws UnsupportedEncodingException {
        AbstractMap.SimpleEntry<Boolean,String> result = null;
        url = url + endpoint;
        String jsonString = credentials.getJSONString();
        try {
            Response response = MobileEndpoint.post(url,jsonString,contentType).getKey();
            if(response.isSuccessful()){
                result = new AbstractMap.SimpleEntry<>(true, String.valueOf(response.code()));
            }
            else{
                result = new AbstractMap.SimpleEntry<>(false,String.valueOf(response.code()));
            }
        } catch (IOException e) {
            result = new AbstractMap.SimpleEntry<>(false,"500");
        }
        return result;
    }
}
