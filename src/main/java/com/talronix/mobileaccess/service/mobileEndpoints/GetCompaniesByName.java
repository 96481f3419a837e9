/*
 * Searches companies by name through the directory's GetCompaniesByName service. It posts the
 * encoded text as a form parameter and maps each element of the JSON array reply to a CompanyInfo.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import android.net.Uri;

import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;

import java.util.AbstractMap;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCompaniesByName {
    /**
     * The base is the mobileaccess.directory system property as read at class load, or the
     * built-in default when that property is unset.
     */
    private static final String url = System.getProperty("mobileaccess.directory", "https://directory.example") + "/RmsWebServices/MobileApp.asmx/GetCompaniesByName";
    private static final String contentType = "urlEncoded";
    /**
     * Three outcomes: a list, possibly empty, for a 2xx reply; an empty list for any other status;
     * and null for any exception, such as a reply that is not a JSON array.
     */
    public static ArrayList<CompanyInfo> MakeRequest(String search) throws JSONException {
        ArrayList<CompanyInfo> results = new ArrayList<>();
        // Example: "North" gives "nameSearch=North". The text is encoded, so "&" or "=" in a
        // name stays part of the search.
        String params = String.format("nameSearch=%s",Uri.encode(search));
        try {
            AbstractMap.SimpleEntry<Response,String> response = MobileEndpoint.post(url,params,contentType);
            Response resp = response.getKey();
            String respContent = response.getValue();
            if(resp.isSuccessful()){
                JSONArray jsonArray = new JSONArray(respContent);
                for(int i = 0; i < jsonArray.length();i++){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    CompanyInfo company = new CompanyInfo(obj);
                    results.add(company);
                }
            }
        }
        catch (Exception e){
            return null;
        }
        return results;
    }
}
