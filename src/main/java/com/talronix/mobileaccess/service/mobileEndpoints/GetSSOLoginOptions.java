/*
 * Lists the SSO login options a server offers. A GET goes to baseUrl plus the GetSSOLoginOptions
 * path, and each element of the JSON array reply becomes an AuthenticationRole.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import com.talronix.mobileaccess.business.MobileEndpointModel.AuthenticationRole;

import java.util.AbstractMap;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSSOLoginOptions {
    private static final String endpoint = "/MobileApp/GetSSOLoginOptions";

    /**
     * Never returns null. A non-2xx reply or a failure before the loop gives an empty list. A
     * failure partway through, such as a bad third element, keeps the roles already added, here
     * the first two.
     */
    public static ArrayList<AuthenticationRole> MakeRequest(String baseUrl) throws JSONException {
        ArrayList<AuthenticationRole> results = new ArrayList<AuthenticationRole>();
        String url = baseUrl + endpoint;

        try {
            AbstractMap.SimpleEntry<Response, String> response = MobileEndpoint.get(url);
            Response resp = response.getKey();
            String respContent = response.getValue();
            if (resp.isSuccessful()) {
                JSONArray jsonArray = new JSONArray(respContent);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    AuthenticationRole role = new AuthenticationRole(obj);
                    results.add(role);
                }
            }
        }catch(Exception e){
        }
        return results;
    }
}
