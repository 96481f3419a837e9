/*
 * Fetches the URL of a SAML login request for one authentication method with a GET and returns the
 * reply body as text.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import java.io.IOException;
import java.util.AbstractMap;

import okhttp3.Response;

public class CreateMobileSAMLLoginRequest {
    private static final String endpoint = "/SSOAuthentication/CreateMobileSAMLLoginRequest";
    public static String MakeRequest(int authID, String device, String baseUrl){
        String samlLoginRequestURL = "";
        String url = baseUrl + endpoint;
        // Example: authID 3 and device "android" give
        // "?authenticationMethodID=3&mobileDevice=android&version=2". The version is always 2, and
        // device is inserted as given.
        String params = String.format("?authenticationMethodID=%s&mobileDevice=%s&version=%s",authID, device, 2);
        url = url + params;
        try {
            AbstractMap.SimpleEntry<Response,String> response = MobileEndpoint.get(url);
            if(response.getKey().isSuccessful()){
                samlLoginRequestURL = response.getValue();
            }
        } catch (IOException e) {
        }
        // Stays empty on a non-2xx reply or an IOException.
        return samlLoginRequestURL;
    }
}
