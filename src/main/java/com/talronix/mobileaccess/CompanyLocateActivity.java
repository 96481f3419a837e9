/*
 * Lists the ways to search for a company and opens the matching search screen when one is tapped.
 * A single adapter supplies the rows from SkySearchMethod.getItems() and also handles taps,
 * starting the chosen screen with request code 0. When that screen reports RESULT_OK, this
 * activity also returns RESULT_OK and finishes. A success deeper in the flow therefore passes back
 * through this list instead of leaving the user on it.
 */
package com.talronix.mobileaccess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talronix.mobileaccess.business.SkySearchMethod;

public class CompanyLocateActivity extends SkyListActivity {

    /**
     * Acts as both row builder and click listener, so onCreate registers the same instance for
     * both roles.
     */
    private class ListAdapter extends ArrayAdapter<SkySearchMethod> implements AdapterView.OnItemClickListener {

        public ListAdapter(Context context) {
            super(context, R.layout.companylocateitem, SkySearchMethod.getItems());
        }

        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row is reused as is, so the layout is inflated only when the list has no
            // view to hand back.
            if (v == null) {
                final LayoutInflater factory = LayoutInflater.from(getContext());
                v = factory.inflate(R.layout.companylocateitem, null);
            }

            final SkySearchMethod searchMethod = getItem(position);
            // A null item leaves the row as inflated or recycled, so a reused row keeps its
            // earlier text and icon.
            if (searchMethod != null) {
                final TextView description = v.findViewById(R.id.companylocateitem_description);

                description.setText(searchMethod.getDescription());
                description.setCompoundDrawablesWithIntrinsicBounds(searchMethod.getDrawable(), 0, 0, 0);
            }

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final SkySearchMethod searchMethod = getItem(position);
            // The LOCATION, POSTAL and NAME search types open their searches. Any other
            // identifier makes the tap do nothing.
            int type = searchMethod.getIdentifier();

            Intent intent;

            switch (type) {
                case SkySearchMethod.SearchType.LOCATION:
                    intent = new Intent(getContext(), CompanyLocateLocationActivity.class);
                    // Every launch uses request code 0, the only code onActivityResult acts on.
                    startActivityForResult(intent, 0);
                    break;
                case SkySearchMethod.SearchType.POSTAL:
                    intent = new Intent(getContext(), CompanyLocatePostalActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                case SkySearchMethod.SearchType.NAME:
                    intent = new Intent(getContext(), CompanyLocateNameActivity.class);
                    startActivityForResult(intent, 0);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(" Add an Account");

        setContentView(R.layout.companylocate);

        registerToolBar();


        final ListAdapter adapter = new ListAdapter(this);
        this.setListAdapter(adapter);
        this.getListView().setOnItemClickListener(adapter);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from a search screen ends this one. A cancel or back press leaves the
        // user on this list to pick another method.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected int getListViewId() {
        return R.id.list;
    }
}
