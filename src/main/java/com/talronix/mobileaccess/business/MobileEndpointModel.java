package com.talronix.mobileaccess.business;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON objects exchanged with the district directory and the STS mobile endpoints.
 */
public class MobileEndpointModel
{
    /**
     * Builds a JSON object from name/value pairs. A null value leaves its name out.
     */
    private static String toJSONString(String... pairs)
    {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // put throws only for a null name, and every name here is a constant.
        }
        return json.toString();
    }

    /**
     * A district from the directory with its environments, kept in the directory's order.
     */
    public static class CompanyInfo
    {
        private String companyID;
        private String name;
        private String city;
        private String state;
        private ArrayList<Environment> environments = new ArrayList<Environment>();

        public CompanyInfo(JSONObject json) throws JSONException
        {
            companyID = json.getString("CompanyID");
            name = json.getString("Name");
            city = json.getString("City");
            state = json.getString("State");
            JSONArray array = json.getJSONArray("Environments");
            for (int i = 0; i < array.length(); i++) {
                environments.add(new Environment(array.getJSONObject(i)));
            }
        }

        /**
         * Reads the extras that getIntent writes.
         */
        @SuppressWarnings("unchecked")
        public CompanyInfo(Intent data)
        {
            companyID = data.getStringExtra("companyID");
            name = data.getStringExtra("name");
            city = data.getStringExtra("city");
            state = data.getStringExtra("state");
            environments = (ArrayList<Environment>) data.getSerializableExtra("environments");
        }

        public Intent getIntent(Context context, Class<?> cls)
        {
            Intent intent = new Intent(context, cls);
            intent.putExtra("companyID", companyID);
            intent.putExtra("name", name);
            intent.putExtra("city", city);
            intent.putExtra("state", state);
            intent.putExtra("environments", environments);
            return intent;
        }

        /**
         * Text that parses as an int, for example "1234".
         */
        public String getCompanyID()
        {
            return companyID;
        }

        public String getName()
        {
            return name;
        }

        public String getCity()
        {
            return city;
        }

        public String getState()
        {
            return state;
        }

        public ArrayList<Environment> getEnvironments()
        {
            return environments;
        }
    }

    /**
     * One product of a district. A missing STS override reads as "".
     */
    public static class Environment implements Serializable
    {
        private int environmentID;
        private String product;
        private String system;
        private String url;
        private String stsOverrideUrl;

        Environment(JSONObject json) throws JSONException
        {
            environmentID = json.getInt("EnvironmentID");
            product = json.getString("Product");
            system = json.getString("System");
            url = json.getString("Url");
            stsOverrideUrl = json.optString("StsOverrideUrl");
        }

        /**
         * Negative for WSIPC hosts.
         */
        public int getEnvironmentID()
        {
            return environmentID;
        }

        /**
         * A name SkyProduct.getProductTypeForProduct knows, for example "Student".
         */
        public String getProduct()
        {
            return product;
        }

        /**
         * "SMS 2.0" or "Qmlativ".
         */
        public String getSystem()
        {
            return system;
        }

        public String getUrl()
        {
            return url;
        }

        public String getStsOverrideUrl()
        {
            return stsOverrideUrl;
        }
    }

    /**
     * The position of a postal code. Only the first entry of the array is read, so an empty array
     * throws.
     */
    public static class ZipCoordinates
    {
        private double latitude;
        private double longitude;

        public ZipCoordinates(JSONArray array) throws JSONException
        {
            JSONObject json = array.getJSONObject(0);
            latitude = json.getDouble("Latitude");
            longitude = json.getDouble("Longitude");
        }

        public double getLatitude()
        {
            return latitude;
        }

        public double getLongitude()
        {
            return longitude;
        }
    }

    /**
     * A sign-in role with the SSO methods it offers. Serializable so the list can travel in an
     * intent.
     */
    public static class AuthenticationRole implements Serializable
    {
        private String name;
        private ArrayList<AuthenticationMethod> authenticationMethods = new ArrayList<AuthenticationMethod>();

        public AuthenticationRole(JSONObject json) throws JSONException
        {
            name = json.getString("Name");
            JSONArray array = json.getJSONArray("AuthenticationMethods");
            for (int i = 0; i < array.length(); i++) {
                authenticationMethods.add(new AuthenticationMethod(array.getJSONObject(i)));
            }
        }

        public String getName()
        {
            return name;
        }

        public ArrayList<AuthenticationMethod> getAuthenticationMethods()
        {
            return authenticationMethods;
        }
    }

    public static class AuthenticationMethod implements Serializable
    {
        private int authenticationMethodID;
        private String name;

        AuthenticationMethod(JSONObject json) throws JSONException
        {
            authenticationMethodID = json.getInt("AuthenticationMethodID");
            name = json.getString("Name");
        }

        public int getAuthenticationMethodID()
        {
            return authenticationMethodID;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * A sign-in payload: the endpoint path below the STS URL and the JSON body posted there.
     */
    public interface IJsonCredentials
    {
        String getEndpoint();
        String getJSONString();
    }

    /**
     * Checked by CheckUserCredentials, which posts to its own copy of this endpoint.
     */
    public static class UserCredentials implements IJsonCredentials
    {
        private String userName;
        private String password;

        public UserCredentials(String userName, String password)
        {
            this.userName = userName;
            this.password = password;
        }

        public String getEndpoint()
        {
            return "/MobileApp/CheckUserCredentials";
        }

        public String getJSONString()
        {
            return toJSONString("UserName", userName, "Password", password);
        }
    }

    /**
     * Password sign-in. CheckSessionActivity posts the same body.
     */
    public static class MobileSignIn implements IJsonCredentials
    {
        private String userName;
        private String password;
        private String deviceID;
        private String deviceType;
        private String fcmToken;

        public MobileSignIn(String userName, String password, String deviceID, String deviceType, String fcmToken)
        {
            this.userName = userName;
            this.password = password;
            this.deviceID = deviceID;
            this.deviceType = deviceType;
            this.fcmToken = fcmToken;
        }

        public String getEndpoint()
        {
            return "/MobileApp/MobileSignIn";
        }

        public String getJSONString()
        {
            return toJSONString("UserName", userName, "Password", password, "DeviceID", deviceID,
                    "DeviceType", deviceType, "FCMToken", fcmToken);
        }
    }

    /**
     * Sign-in with a saved SSO token. CheckSSOSessionActivity posts the same body.
     */
    public static class SSOCredentials implements IJsonCredentials
    {
        private String ssoToken;
        private String userID;
        private String deviceID;
        private String deviceType;

        public SSOCredentials(String ssoToken, String userID, String deviceID, String deviceType)
        {
            this.ssoToken = ssoToken;
            this.userID = userID;
            this.deviceID = deviceID;
            this.deviceType = deviceType;
        }

        public String getEndpoint()
        {
            return "/MobileApp/MobileSSOSignIn";
        }

        public String getJSONString()
        {
            return toJSONString("SSOToken", ssoToken, "UserID", userID, "DeviceID", deviceID,
                    "DeviceType", deviceType);
        }
    }

    /**
     * A successful SSO sign-in. Every field is required, so any other JSON throws.
     */
    public static class MobileSSOResponse
    {
        private String token;
        private String tokenExpirationDate;
        private int userID;
        private int authenticationMethodID;

        public MobileSSOResponse(JSONObject json) throws JSONException
        {
            token = json.getString("Token");
            tokenExpirationDate = json.getString("TokenExpirationDate");
            userID = json.getInt("UserID");
            authenticationMethodID = json.getInt("AuthenticationMethodID");
        }

        public String getToken()
        {
            return token;
        }

        public String getTokenExpirationDate()
        {
            return tokenExpirationDate;
        }

        public int getUserID()
        {
            return userID;
        }

        public int getAuthenticationMethodID()
        {
            return authenticationMethodID;
        }
    }

    /**
     * A failed SSO sign-in. Throws on a null JSON or one without the message.
     */
    public static class MobileSSOErrorResponse
    {
        private String errorMessage;

        public MobileSSOErrorResponse(JSONObject json) throws JSONException
        {
            errorMessage = json.getString("ErrorMessage");
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }
    }
}
