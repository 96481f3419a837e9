/*
 * Holds one latitude and longitude pair from an entry of the GPS-from-zip response; the
 * constructor parses the given SoapObject at once, reading fields by position.
 */
package com.talronix.mobileaccess.service;

import org.ksoap2.serialization.SoapObject;

public class ZipGPSInfo
{

    /**
     * Latitude and longitude parsed from a SoapObject of the
     * GPS from zip result list
     */
    private double latitude;
    private double longitude;


    public ZipGPSInfo(SoapObject Soap)
    {
        Parse(Soap);
    }

    public void Parse(SoapObject Soap)
    {
        for(int i=0; i<Soap.getPropertyCount();i++)
        {
            // Position decides the field: property 0 is latitude, property 1 is longitude, later
            // properties are skipped, and a missing one leaves its field at 0.0.
            switch (i)
            {
                case 0:
                {
                    Object latInfo = Soap.getProperty(i);
                    // The property's text must be numeric, such as "40.7"; otherwise
                    // Double.parseDouble throws NumberFormatException out of the constructor.
                    latitude =Double.parseDouble(latInfo.toString());
                    break;
                }
                case 1:
                {
                    Object longInfo = Soap.getProperty(i);
                    longitude = Double.parseDouble(longInfo.toString());
                    break;
                }
                default:
                    break;
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
