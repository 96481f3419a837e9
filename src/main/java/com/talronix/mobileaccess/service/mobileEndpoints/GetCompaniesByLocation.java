/*
 * Looks up companies within a fixed 50-mile radius of a coordinate. It posts form parameters to
 * the directory's GetCompaniesByLocation service and turns each element of the returned JSON array
 * into a CompanyInfo.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;

import java.util.AbstractMap;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCompaniesByLocation {
    /**
     * The directory base comes from the mobileaccess.directory system property, read once when the
     * class loads, and falls back to the built-in default.
     */
    private static final String url = System.getProperty("mobileaccess.directory", "https://directory.example") + "/RmsWebServices/MobileApp.asmx/GetCompaniesByLocation";
    private static final String contentType = "urlEncoded";
    private static final int mileRadius = 50;
    public static ArrayList<CompanyInfo> MakeRequest(double lat,double lon) throws JSONException {
        ArrayList<CompanyInfo> results = new ArrayList<>();
        // %s formats the doubles with toString, so no locale-specific separator creeps in: 40.5
        // and -74.25 give "latitude=40.5&longitude=-74.25&mileRadius=50".
        String params = String.format("latitude=%s&longitude=%s&mileRadius=%d",lat,lon,mileRadius);
        try {
            AbstractMap.SimpleEntry<Response,String> response = MobileEndpoint.post(url,params, contentType);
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
            // Any failure gives null, including a reply that is not a JSON array, so the declared
            // JSONException never escapes. A non-2xx reply gives an empty list instead.
            return null;
        }
        return results;
    }
}
