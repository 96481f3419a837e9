package com.talronix.mobileaccess;

import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;
import com.talronix.mobileaccess.service.mobileEndpoints.GetCompaniesByName;

import java.util.ArrayList;

/**
 * Searches companies by name through the system search UI: the postal code search with the
 * directory's name lookup in place of the postal one.
 */
public class CompanyLocateNameActivity extends CompanyLocatePostalActivity {

    /**
     * A null list means the lookup failed (the network-issue message); an empty one is "no results".
     */
    @Override
    protected ArrayList<CompanyInfo> findCompanies(String query) throws Exception {
        return GetCompaniesByName.MakeRequest(query);
    }

    @Override
    protected String getSearchName() {
        return "name";
    }

    @Override
    protected String getSearchTitle() {
        return "Name";
    }
}
