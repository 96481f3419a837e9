package com.talronix.mobileaccess.service;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class AllCompanyByNameService extends BaseService
{


    /**
     *  Get all the companies with the name This SOAP object
     *  is to invoke the web service located at CompanyNameQuery
     *  which is /rmswebservices/company/allcompanybyname.asmx:CompanyNameQuery
     *
     * @param Query			String query that searches for a company based on the name
     * @return				An ArrayList of CompanyNameInfo
     * @throws Exception	Error parsing any invalid SoapObject
     */
    public ArrayList<CompanyNameInfo> CompanyNameQuery(String Query) throws Exception
    {
        ArrayList<CompanyNameInfo> list = new ArrayList<CompanyNameInfo>();

        // The operation name must match the remote SOAP method, since GetSoapObject builds the
        // request element from it.
        SoapObject request = GetSoapObject("CompanyNameQuery");

        request.addProperty("companySearchString", Query);

        SoapObject response = GetResponse(System.getProperty("mobileaccess.services", "http://services.example") + "/rmswebservices/company/allcompanybyname.asmx", request);

        // Each child is cast to SoapObject, so a primitive child throws ClassCastException. No
        // children gives an empty list, never null.
        for(int i=0;i<response.getPropertyCount();i++)
        {
            SoapObject sNameInfo = (SoapObject)response.getProperty(i);
            list.add(new CompanyNameInfo(sNameInfo));
        }

        return list;
    }

}
