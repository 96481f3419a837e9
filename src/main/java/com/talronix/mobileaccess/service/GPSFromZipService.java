package com.talronix.mobileaccess.service;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class GPSFromZipService extends BaseService
{

    /**
     * Get the GPS Latitude and Longitude of a zip This SOAP
     * object is to invoke the web service located at
     * GetGPSfromZip which is
     * /rmswebservices/Company/GPSfromZip.
     * asmx:GetGPSfromZip
     *
     * @param Zip			String query with a zip code
     * @return				An ArrayList of ZipGPSInfo
     * @throws Exception	Error parsing any invalid SoapObject
     */
    public ArrayList<ZipGPSInfo> GetGPSFromZip(String Zip) throws Exception
    {
        ArrayList<ZipGPSInfo> list = new ArrayList<ZipGPSInfo>();

        SoapObject request = GetSoapObject("GetGPSfromZip");

        request.addProperty("zip",Zip);

        SoapObject response = GetResponse(System.getProperty("mobileaccess.services", "http://services.example") + "/rmswebservices/Company/GPSfromZip.asmx", request);

        // A zip with no result children gives an empty list. Callers must check size before
        // reading element 0.
        for(int i=0;i<response.getPropertyCount();i++)
        {
            SoapObject sZipInfo = (SoapObject)response.getProperty(i);
            list.add(new ZipGPSInfo(sZipInfo));
        }

        return list;
    }
}
