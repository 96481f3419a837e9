/*
 * Lists the products a company offers, one per environment whose product maps to a known
 * SkyProduct, and starts sign-in for the one tapped. onCreate rebuilds the CompanyInfo from the
 * launching intent and reads its environments before the adapter is made. A tap picks an
 * environment index and builds a SkyConnection. For the "SMS 2.0" system it opens the credentials
 * screen at once; otherwise GetAuthenticationRolesTask fetches SSO login options from the STS URL.
 * No roles sends the user to credentials, and any roles go to the role picker. The _loading flag
 * blocks further taps while that fetch runs, and a RESULT_OK from request code 0 is passed back.
 */
package com.talronix.mobileaccess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talronix.mobileaccess.business.MobileEndpointModel.AuthenticationRole;
import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;
import com.talronix.mobileaccess.business.MobileEndpointModel.Environment;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.business.SkyProduct;
import com.talronix.mobileaccess.service.mobileEndpoints.GetSSOLoginOptions;

import java.util.ArrayList;

import org.json.JSONException;

public class CompanyProductActivity extends SkyListActivity {

    /**
     * Acts as both row builder and click listener, so onCreate registers one instance for both
     * roles.
     */
    private class ListAdapter extends ArrayAdapter<SkyProduct> implements AdapterView.OnItemClickListener {

        ListAdapter(Context context) {
            // The super call runs getProductsForEnvironments, which reads environments, so
            // onCreate must fill environments before this adapter is built.
            super(context, R.layout.productlistitem, getProductsForEnvironments());
        }

        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                final LayoutInflater factory = LayoutInflater.from(getContext());
                v = factory.inflate(R.layout.productlistitem, null);
            }

            final SkyProduct product = getItem(position);
            if (product != null) {
                final TextView title = v.findViewById(R.id.productitem_title);

                title.setText(product.getTitle());
                title.setCompoundDrawablesWithIntrinsicBounds(product.getDrawable(), 0, 0, 0);

                final TextView description = v.findViewById(R.id.productitem_description);

                description.setText(product.getDescription());
            }

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are ignored while a role fetch is in progress, so a second tap can't start a
            // second task or screen.
            if (CompanyProductActivity.this._loading) {
                return;
            }
            final SkyProduct product = getItem(position);

            // Stays 0 when no environment matches the tapped product.
            int environmentIndex = 0;

            // The loop never breaks, so a later matching environment replaces an earlier one in
            // the chosen index.
            for (Environment env : environments) {
                if (product.getIdentifier() == SkyProduct.getProductTypeForProduct(env.getProduct())) {
                    environmentIndex = environments.indexOf(env);
                }
            }

            final SkyConnection connection = new SkyConnection(company, environmentIndex);

            // The constant is on the left, so a null system compares unequal and takes the SSO
            // branch. The match ignores case, so "sms 2.0" also goes straight to credentials.
            if  (!("SMS 2.0".equalsIgnoreCase(connection.getSystem()))) {

                final String stsUrl = connection.getStsUrl();
                loadAuthenticationRoles(stsUrl, connection);

            } else {
                startActivityForResult(connection.getIntent(CompanyProductActivity.this, CompanyCredentialsActivity.class), 0);
            }
        }
    }

    private CompanyInfo company;

    private ArrayList<Environment> environments;

    ProgressDialog dialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(" Select a Product");

        company = new CompanyInfo(getIntent());

        environments = company.getEnvironments();

        setContentView(R.layout.productlist);

        registerToolBar();

        final ListAdapter adapter = new ListAdapter(this);
        this.setListAdapter(adapter);
        this.getListView().setOnItemClickListener(adapter);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private ArrayList<SkyProduct> getProductsForEnvironments() {
        // One row is added per matching product for each environment. Two environments mapping to
        // the same type list that product twice, and a product whose type no environment has is
        // left out.
        final ArrayList<SkyProduct> items = new ArrayList<SkyProduct>();

        ArrayList<SkyProduct> products = SkyProduct.getItems();

        for (Environment environment : environments) {
            int identifier = SkyProduct.getProductTypeForProduct(environment.getProduct());
            for (SkyProduct product : products) {
                if (product.getIdentifier() == identifier) {
                    items.add(product);
                }
            }
        }

        return items;
    }

    private void loadAuthenticationRoles(String stsUrl, SkyConnection connection) {
        // Returns at once; the task's onPostExecute decides which screen opens next.
        new GetAuthenticationRolesTask(this, stsUrl, connection).execute();
    }

    @Override
    protected int getListViewId() {
        return R.id.list;
    }

    /**
     * Read and written only on the main thread: in onPreExecute, onPostExecute, onCancelled and
     * the tap handler.
     */
    private boolean _loading;

    class GetAuthenticationRolesTask extends AsyncTask<String, Void, ArrayList<AuthenticationRole>> {

        private CompanyProductActivity context;
        private String stsUrl;
        SkyConnection connection;
        ArrayList<AuthenticationRole> authenticationRoles;

        GetAuthenticationRolesTask(CompanyProductActivity cxt, String stsUrl, SkyConnection connection) {
            context = cxt;
            this.stsUrl = stsUrl;
            this.connection = connection;
        }

        protected void onPreExecute() {
            _loading = true;
        }

        protected ArrayList<AuthenticationRole> doInBackground(String... params) {
            try {
                // Uses the URL given to the constructor; params is ignored, as execute is called
                // with no arguments. A JSONException is treated as having no roles.
                authenticationRoles = GetSSOLoginOptions.MakeRequest(stsUrl);
            } catch (JSONException e) {
                authenticationRoles = null;
            }
            return authenticationRoles;
        }

        @Override
        protected void onCancelled() {
            _loading = false;
        }

        protected void onPostExecute(ArrayList<AuthenticationRole> result) {
            // Cleared before the finishing check, so taps work again even when no screen is
            // opened.
            _loading = false;
            if (context.isFinishing()) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A null or empty role list, including a failed parse, falls back to the credentials
            // screen with request code 0.
            if (authenticationRoles == null || authenticationRoles.isEmpty()) {
                startActivityForResult(connection.getIntent(CompanyProductActivity.this, CompanyCredentialsActivity.class), 0);
            } else {
                Intent intent = connection.getIntent(context, AuthenticationRoleActivity.class);
                // The list goes in as a Serializable extra under the key "authenticationRoles".
                intent.putExtra("authenticationRoles", authenticationRoles);
                // Request code 0 matches the check in onActivityResult, so a success there also
                // finishes this screen.
                context.startActivityForResult(intent, 0);
            }

        }
    }
}
