/*
 * Holds the settings of one saved connection and converts them between their sources and
 * destinations. It can be filled from a company directory entry plus a chosen environment, from a
 * legacy company record, from a database cursor row or from Intent extras. It can be written back
 * out as Intent extras, whose keys match Parse(Intent), or as ContentValues for storage. The
 * password goes through SkyCrypto: it is encrypted into ContentValues and decrypted from the
 * cursor, and becomes an empty string if either step throws. updateUrlAndProduct reclassifies the
 * URL and rewrites the system and STS override to match it.
 */
package com.talronix.mobileaccess.business;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;
import com.talronix.mobileaccess.business.MobileEndpointModel.Environment;
import com.talronix.mobileaccess.service.CompanyNameInfo;

import java.util.Arrays;
import java.util.List;

public class SkyConnection
{
    /**
     * Read from cursor column 0 and carried through Intents, but getContentValues never writes it;
     * both company parsers set it to 0.
     */
    private int connectionID;
    private String connectionName;
    private String userName;
    private String password;
    private int hostID;
    /**
     * Lower-cased when written to ContentValues and when read from a cursor. It is taken as given
     * from an Intent or a CompanyInfo environment, and trimmed by its setter.
     */
    private String hostURLType;
    /**
     * getStsUrl appends "STS" directly to this value when there is no override.
     */
    private String urlPath;
    private String hostName;
    private String hostType;
    private String system;
    /**
     * When non-null and non-empty, getStsUrl returns it instead of the derived URL;
     * updateUrlAndProduct empties it for non-SMS URLs.
     */
    private String stsOverrideUrl;
    private boolean isSSOLogin;
    private String sSOToken;
    private String sSOTokenExpirationDate;
    private int userID;
    private int authenticationMethodID;

    /**
     * environmentIndex must be a valid index into the company's environments, and the company ID
     * must parse as an int; otherwise Parse throws.
     */
    public SkyConnection(CompanyInfo company, int environmentIndex)
    {
        Parse(company, environmentIndex);
    }

    @Deprecated
    public SkyConnection(CompanyNameInfo data)
    {
        Parse(data);
    }

    /**
     * The cursor must already be positioned on a row whose columns are in the order Parse(Cursor)
     * reads them.
     */
    public SkyConnection(Cursor data)
    {
        Parse(data);
    }

    public SkyConnection(Intent data)
    {
        Parse(data);
    }

    /**
     * Every key here is read back by Parse(Intent) under the same name, so an Intent round trip
     * keeps all fields. hostType is lower-cased, which means it must be non-null here. The
     * password travels as given, not encrypted as it is in getContentValues.
     */
    public Intent getIntent(Context context, Class<?> cls)
    {
        Intent intent = new Intent(context, cls);
        intent.putExtra("connectionID", this.connectionID);
        intent.putExtra("connectionName", this.connectionName);
        intent.putExtra("userName", this.userName);
        intent.putExtra("password", this.password);
        intent.putExtra("hostID", this.hostID);
        intent.putExtra("hostType", this.hostType.toLowerCase());
        intent.putExtra("hostName", this.hostName);
        intent.putExtra("hostURLType", this.hostURLType);
        intent.putExtra("urlPath", this.urlPath);
        intent.putExtra("system", this.system);
        intent.putExtra("stsOverrideUrl", this.stsOverrideUrl);
        intent.putExtra("isSSOLogin", this.isSSOLogin);
        intent.putExtra("sSOToken", this.sSOToken);
        intent.putExtra("sSOTokenExpirationDate", this.sSOTokenExpirationDate);
        intent.putExtra("userID", this.userID);
        intent.putExtra("authenticationMethodID", this.authenticationMethodID);

        return intent;
    }

    /**
     * connectionID is left out of the map. isSSOLogin is put as a boolean, and Parse(Cursor) reads
     * it back as an int compared with 1.
     */
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();

        values.put("ConnectionName", this.connectionName);
        values.put("UserName", this.userName);
        try {
            // If encryption throws, the row is still written, but with an empty password.
            values.put("Password", SkyCrypto.encrypt(this.password));
        } catch (Exception ex) {
            values.put("Password", "");
        }
        values.put("HostType", this.hostType);
        values.put("HostID", this.hostID);
        values.put("HostName", this.hostName);
        values.put("URLPath", this.urlPath);
        // A null product is stored as "", so it reads back as "" rather than null.
        values.put("HostURLType", this.hostURLType != null ? this.hostURLType.toLowerCase() : "");
        values.put("System", this.system);
        values.put("STSOverrideURL", this.stsOverrideUrl);
        values.put("IsSSOLogin", this.isSSOLogin);
        values.put("SSOToken", this.sSOToken);
        values.put("SSOTokenExpirationDate", this.sSOTokenExpirationDate);
        values.put("UserID", this.userID);
        values.put("AuthenticationMethodID", authenticationMethodID);

        return values;
    }

    /**
     * Joins userName, hostID and hostURLType (lower case, as stored), then Base64-encodes the
     * result without padding or line breaks. For example, "amy", 12 and "Student" become the
     * encoding of "amy12student".
     */
    public String getConnectionIdentifier() {
        String data = getUserName() + String.valueOf(getHostID()) + getHostURLType().toLowerCase();
        return Base64.encodeToString(data.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public void Parse(Cursor data)
    {
        // Column indexes 0 to 15 must match the column order of the query that produced the
        // cursor; any reorder there shifts every field here.
        this.connectionID = data.getInt(0);
        this.connectionName = data.getString(1);
        this.userName = data.getString(2);
        try {
            // A stored value that fails to decrypt leaves an empty password instead of aborting
            // the load.
            this.password = SkyCrypto.decrypt(data.getString(3));
        } catch (Exception ex) {
            this.password = "";
        }
        this.hostType = data.getString(4);
        this.hostID = data.getInt(5);
        this.hostName = data.getString(6);
        this.urlPath = data.getString(7);
        this.hostURLType = data.getString(8);
        // Lower-casing on read as well as on write means callers such as getConnectionIdentifier
        // see a single case.
        this.hostURLType = this.hostURLType != null ? this.hostURLType.toLowerCase() : this.hostURLType;
        this.system = data.getString(9);
        this.stsOverrideUrl = data.getString(10);
        // Only the stored integer 1 gives true; 0 or any other value gives false.
        this.isSSOLogin = data.getInt(11) == 1 ? true : false;
        this.sSOToken = data.getString(12);
        this.sSOTokenExpirationDate = data.getString(13);
        this.userID = data.getInt(14);
        this.authenticationMethodID = data.getInt(15);
    }

    public void Parse(Intent data)
    {
        // Missing int extras default to 0, a missing boolean to false, and missing strings to
        // null.
        this.connectionID = data.getIntExtra("connectionID", 0);
        this.connectionName = data.getStringExtra("connectionName");
        this.userName = data.getStringExtra("userName");
        this.password = data.getStringExtra("password");
        this.hostID = data.getIntExtra("hostID", 0);
        this.hostType = data.getStringExtra("hostType");
        this.hostName = data.getStringExtra("hostName");
        this.hostURLType = data.getStringExtra("hostURLType");
        this.urlPath = data.getStringExtra("urlPath");
        this.system = data.getStringExtra("system");
        this.stsOverrideUrl = data.getStringExtra("stsOverrideUrl");
        this.isSSOLogin = data.getBooleanExtra("isSSOLogin", false);
        this.sSOToken = data.getStringExtra("sSOToken");
        this.sSOTokenExpirationDate = data.getStringExtra("sSOTokenExpirationDate");
        this.userID = data.getIntExtra("userID", 0);
        this.authenticationMethodID = data.getIntExtra("authenticationMethodID", 0);
    }

    public void Parse(CompanyInfo company, int environmentIndex)
    {
        Environment environment = company.getEnvironments().get(environmentIndex);
        // The account fields start empty. The SSO fields, userID and authenticationMethodID are
        // not touched, so they keep whatever values they already held.
        this.connectionID = 0;
        this.connectionName = "";
        this.userName = "";
        this.password = "";
        // The company ID arrives as a String, and a non-numeric value throws
        // NumberFormatException.
        this.hostID = Integer.parseInt(company.getCompanyID());
        this.hostName = company.getName();

        // Negative environment IDs belong to WSIPC hosts
        if(environment.getEnvironmentID() < 0) {
            this.hostType = "wsipc";
        }
        else {
            this.hostType = "company";
        }

        // The product is copied as-is, not lower-cased; getContentValues lower-cases it when
        // storing.
        this.hostURLType = environment.getProduct();
        this.system = environment.getSystem();
        this.urlPath = environment.getUrl();
        this.stsOverrideUrl = environment.getStsOverrideUrl();
    }

    @Deprecated
    public void Parse(CompanyNameInfo data)
    {
        this.connectionID = 0;
        this.connectionName = "";
        this.userName = "";
        this.password = "";
        this.hostID = data.getHost();
        this.hostName = data.getName();
        this.hostType = data.getHostType();
        if (data.isAllowFinance() && !data.isAllowStudent())
        {
            this.hostURLType = "finance";
            this.urlPath = data.getFinanceURL();
        }
        else if (data.isAllowStudent() && !data.isAllowFinance())
        {
            this.hostURLType = "student";
            this.urlPath = data.getStudentURL();
        }
        else
        {
            this.hostURLType = "";
            this.urlPath = "";
        }
    }

    /**
     * Checks for specific criteria to determine if a URL is an SMS URL or not.
     */
    private static boolean isSmsUrl(String url) {
        // getPathSegments excludes the query string, so "WService=" only counts when it appears as
        // a path segment, not as a query parameter.
        List<String> pathSegments = Uri.parse(url).getPathSegments();
        // Either script name anywhere in the path is enough, not only in the last segment.
        boolean hasWsisaDll = pathSegments.contains("wsisa.dll") || pathSegments.contains("cgiip.exe");
        boolean hasWserviceParam = false;
        for (String segment : pathSegments) {
            if (segment.startsWith("WService=")) {
                hasWserviceParam = true;
                break;
            }
        }
        final String[] knownServices = {
                "fwmenu01",
                "mobilelogin",
                "rwetru09",
                "seplog01",
                "skyport",
                "skyportlogin",
        };
        // A URL that ends at its host has no segments, and so no last one.
        String lastSegment = pathSegments.isEmpty() ? "" : pathSegments.get(pathSegments.size() - 1);
        int periodIndex = lastSegment.lastIndexOf('.');
        // Strips from the last period, so "skyport.w" becomes "skyport" and "a.b.html" becomes
        // "a.b".
        String lastSegmentName = (periodIndex == -1) ? lastSegment : lastSegment.substring(0, periodIndex);
        // "mobile.w" is compared whole because "mobile" is not in the list, while
        // ".../mobilelogin.html" matches through its stripped name "mobilelogin".
        boolean hasKnownService = Arrays.asList(knownServices).contains(lastSegmentName) || lastSegment.equals("mobile.w");
        // Any one of the three signals is enough to classify the URL as SMS.
        return hasWsisaDll || hasKnownService || hasWserviceParam;
    }

    /**
     * Returns true when it changed something. A null or empty URL returns false, as does a URL
     * that equals the stored one while the stored system already agrees with its classification.
     */
    public boolean updateUrlAndProduct(String newUrl) {
        if (newUrl == null || newUrl.isEmpty()) {
        	return false;
        }

        boolean urlIsSms = isSmsUrl(newUrl);
        // The current system is treated as SMS unless it matches the non-SMS system name, ignoring
        // case, so getSystem must be non-null here.
        boolean productIsSms = !getSystem().equalsIgnoreCase("Qmlativ");

        // The same URL with a mismatched system still falls through, so the system gets corrected.
        if (newUrl.equals(this.getUrlPath()) && urlIsSms == productIsSms) {
            return false;
        }

        this.setUrlPath(newUrl);
        // The system is always replaced with one of two fixed strings, chosen only by how the URL
        // classifies.
        this.setSystem(urlIsSms ? "SMS 2.0" : "Qmlativ");

        if (!urlIsSms) {
            // Remove the STS Override when the new URL is not an SMS URL.
            this.setStsOverrideUrl("");
        }

        return true;
    }

    public int getConnectionID()
    {
        return connectionID;
    }

    public void setConnectionID(int newValue)
    {
        connectionID = newValue;
    }

    public int getHostID()
    {
        return hostID;
    }

    public void setHostID(int newValue)
    {
        hostID = newValue;
    }

    public String getHostURLType()
    {
        return hostURLType;
    }

    /**
     * This setter and the other trimming setters (urlPath, hostName, hostType, system,
     * stsOverrideUrl, connectionName) throw NullPointerException on null; the setters for
     * userName, password and the SSO fields store values unchanged.
     */
    public void setHostURLType(String newValue)
    {
        hostURLType = newValue.trim();
    }

    public String getUrlPath()
    {
        return urlPath;
    }

    public void setUrlPath(String newValue)
    {
        urlPath = newValue.trim();
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String newValue)
    {
        hostName = newValue.trim();
    }

    public String getHostType()
    {
        return this.hostType;
    }

    public void setHostType(String newValue)
    {
        this.hostType = newValue.trim();
    }

    public String getSystem()
    {
        return this.system;
    }

    public void setSystem(String newValue)
    {
        this.system = newValue.trim();
    }

    public String getStsUrl()
    {
        return (getStsOverrideUrl() != null && !getStsOverrideUrl().equals("")) ? getStsOverrideUrl() : getUrlPath() + "STS";
    }

    public String getStsOverrideUrl()
    {
        return this.stsOverrideUrl;
    }

    public void setStsOverrideUrl(String newValue)
    {
        this.stsOverrideUrl = newValue.trim();
    }

    public boolean getIsSSOLogin()
    {
        return this.isSSOLogin;
    }

    public void setIsSSOLogin(boolean newValue)
    {
        this.isSSOLogin = newValue;
    }

    public String getSSOToken()
    {
        return this.sSOToken;
    }

    public void setSSOToken(String newValue)
    {
        this.sSOToken = newValue;
    }

    public String getSSOTokenExpirationDate()
    {
        return this.sSOTokenExpirationDate;
    }

    public void setSSOTokenExpirationDate(String newValue)
    {
        this.sSOTokenExpirationDate = newValue;
    }

    public int getUserID()
    {
        return this.userID;
    }

    public void setUserID(int newValue)
    {
        this.userID = newValue;
    }

    public int getAuthenticationMethodID()
    {
        return this.authenticationMethodID;
    }

    public void setAuthenticationMethodID(int newValue)
    {
        this.authenticationMethodID = newValue;
    }

    public String getConnectionName()
    {
        return connectionName;
    }

    public void setConnectionName(String newValue)
    {
        connectionName = newValue.trim();
    }

    public String getUserName()
    {
        return userName;
    }

    /**
     * Unlike connectionName, the user name is stored without trimming.
     */
    public void setUserName(String newValue)
    {
        userName = newValue;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String newValue)
    {
        password = newValue;
    }
}
