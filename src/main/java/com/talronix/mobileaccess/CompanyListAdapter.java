package com.talronix.mobileaccess;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;

import java.util.ArrayList;

/**
 * Rows of the district searches. The adapter is also the list's click listener, so a tap opens
 * the products of the company shown in that row.
 */
public class CompanyListAdapter extends ArrayAdapter<CompanyInfo> implements AdapterView.OnItemClickListener {

    private final SkyAppCompatListActivity activity;

    public CompanyListAdapter(SkyAppCompatListActivity activity, ArrayList<CompanyInfo> companies) {
        super(activity, R.layout.companylocateitem, companies);
        this.activity = activity;
    }

    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.companylocateitem, null);
        }

        final CompanyInfo company = getItem(position);
        if (company != null) {
            final TextView description = v.findViewById(R.id.companylocateitem_description);
            // The name on the first line, the place on the second.
            description.setText(company.getName() + "\n" + company.getCity() + ", " + company.getState());
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Request code 0: a RESULT_OK from the products closes the search screens in turn.
        activity.startActivityForResult(getItem(position).getIntent(activity, CompanyProductActivity.class), 0);
    }
}
