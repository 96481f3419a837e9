/*
 * Asks the company SOAP service for the URL that matches a connection id and two type strings. The
 * base address comes from the mobileaccess.companyurl system property when it is set.
 */
package com.talronix.mobileaccess.service;

import org.ksoap2.serialization.SoapObject;

/*
 * Web service in order to set the correct URL for the
 * users company
 */

public class CheckCompanyURLService extends BaseService
{
	public String GetURL(int connectionID, String connectionType, String companyType) throws Exception {
        String result = null;

		SoapObject request = GetSoapObject("GetURL");

        request.addProperty("connectionID", String.valueOf(connectionID));
        request.addProperty("connectionType", connectionType);
        request.addProperty("companyType", companyType);

        SoapObject response = GetBody( System.getProperty("mobileaccess.companyurl", "https://rms.talronix.com") + "/rmswebservices/Company/CheckCompanyURL.asmx", request);
		
		// Only the last property survives. With no properties, null is returned, and an empty
		// element rendered as anyType{} becomes an empty string.
		for (int i = 0; i < response.getPropertyCount(); i++)
		{
			result = response.getProperty(i).toString().trim();
		}

		if ("anyType{}".equals(result))
		{
			result = "";
		}

		return result;
	}
}
