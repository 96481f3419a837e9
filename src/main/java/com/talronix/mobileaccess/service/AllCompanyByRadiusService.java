package com.talronix.mobileaccess.service;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class AllCompanyByRadiusService extends BaseService
{

    /**
     * Get the company's name with in a given distance This SOAP
     * object is to invoke the web service located at
     * CompanyDistanceQueryAll which is
     * /rmswebservices/Company/AllCompanyByRadius.
     * asmx:CompanyDistanceQueryAll
     *
     * @param latitude		latitude coordinate for home
     * @param longitude		longitude coordinate for home
     * @param radius		miles to search within
     * @return				An ArrayList of CompanyNameInfo
     * @throws Exception	Error parsing any invalid SoapObject
     */
    public ArrayList<CompanyNameInfo> CompanyDistanceQueryAll(double latitude, double longitude, float radius) throws Exception
    {
        ArrayList<CompanyNameInfo> list = new ArrayList<CompanyNameInfo>();

        SoapObject request = GetSoapObject("CompanyDistanceQueryAll");

        // All three values are sent as text, e.g. latitude 43.25 becomes "43.25" and radius 2.5f
        // becomes "2.5".
        request.addProperty("latitudeHome", String.valueOf(latitude));
        request.addProperty("longitudeHome", String.valueOf(longitude));
        request.addProperty("radiusMiles", String.valueOf(radius));

        // The results are read the same way as the name query. A radius with no matches gives an
        // empty list.
        SoapObject response = GetResponse(System.getProperty("mobileaccess.services", "http://services.example") + "/rmswebservices/Company/AllCompanyByRadius.asmx", request);

        // Every child must be a SoapObject, or the cast throws ClassCastException and no partial
        // list is returned.
        for(int i=0;i<response.getPropertyCount();i++)
        {
            SoapObject sNameInfo = (SoapObject)response.getProperty(i);
            list.add(new CompanyNameInfo(sNameInfo));
        }

        return list;
    }

}
