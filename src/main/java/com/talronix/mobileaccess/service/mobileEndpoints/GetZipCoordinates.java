/*
 * Resolves a zip code to coordinates by posting it as a form parameter to the directory's
 * GetZipCoordinates service and building a ZipCoordinates from the whole JSON array reply.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import com.talronix.mobileaccess.business.MobileEndpointModel.ZipCoordinates;

import java.util.AbstractMap;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class GetZipCoordinates {
    private static final String url = System.getProperty("mobileaccess.directory", "https://directory.example") + "/RmsWebServices/MobileApp.asmx/GetZipCoordinates";
    private static final String contentType = "urlEncoded";
    public static ZipCoordinates MakeRequest(String zip) throws JSONException {
        // The zip is inserted as given, so "12345" gives "zip=12345".
        String params = String.format("zip=%s", zip);
        ZipCoordinates coordinates = null;
        try {
            AbstractMap.SimpleEntry<Response,String> response = MobileEndpoint.post(url,params, contentType);
            Response resp = response.getKey();
            String respContent = response.getValue();
            if(resp.isSuccessful()) {
                JSONArray jsonArray = new JSONArray(respContent);
                coordinates = new ZipCoordinates(jsonArray);
            }
        } catch (Exception e){
        }
        // Null when the reply is not 2xx or when anything in the try throws, including a reply
        // that is not a JSON array.
        return coordinates;
    }
}
