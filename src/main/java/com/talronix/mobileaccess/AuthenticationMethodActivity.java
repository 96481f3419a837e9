package com.talronix.mobileaccess;

import android.app.AlertDialog;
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

import com.talronix.mobileaccess.business.DeviceName;
import com.talronix.mobileaccess.business.MobileEndpointModel.AuthenticationMethod;
import com.talronix.mobileaccess.business.MobileEndpointModel.AuthenticationRole;
import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.service.CheckCompanyURLService;
import com.talronix.mobileaccess.service.mobileEndpoints.CreateMobileSAMLLoginRequest;

import java.io.UnsupportedEncodingException;

/**
 * Lists the SSO methods of the role in the "authenticationRole" extra. A tap asks the STS for the
 * SAML login page and shows it in SSOWebViewActivity.
 */
public class AuthenticationMethodActivity extends SkyListActivity {

    private class ListAdapter extends ArrayAdapter<AuthenticationMethod> implements AdapterView.OnItemClickListener {

        ListAdapter(Context context, AuthenticationRole role) {
            super(context, R.layout.companylocateitem, role.getAuthenticationMethods());
        }

        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.companylocateitem, null);
            }

            final AuthenticationMethod method = getItem(position);
            if (method != null) {
                ((TextView) v.findViewById(R.id.companylocateitem_description)).setText(method.getName());
            }

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are ignored while a login request is running.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            new LoginRequestTask(AuthenticationMethodActivity.this).execute(getItem(position).getAuthenticationMethodID());
        }
    }

    /**
     * Builds the SAML login request off the UI thread, as WebViewActivity.UpdateSSOLogin does.
     */
    private class LoginRequestTask extends AsyncTask<Integer, Void, String> {

        private AuthenticationMethodActivity context;

        LoginRequestTask(AuthenticationMethodActivity cxt) {
            context = cxt;
        }

        protected void onPreExecute() {
            dialog = ProgressDialog.show(context, "", "Loading, Please wait...", true);
        }

        protected String doInBackground(Integer... params) {
            String deviceDescription;

            try {
                deviceDescription = DeviceName.getUrlEncodedDeviceName();
            } catch (UnsupportedEncodingException e) {
                deviceDescription = "";
            }

            return createSamlLoginRequestAndCheckUrl(context, connection, params[0], deviceDescription);
        }

        protected void onPostExecute(String loadHtml) {
            if (context.isFinishing()) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (loadHtml == null || loadHtml.isEmpty()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setMessage("Something went wrong. If you continue to see this error please notify your school district.");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("OK", null);
                dialogBuilder.show();
                return;
            }

            // A new connection has no name yet, so SSOWebViewActivity names it after the district.
            Intent intent = connection.getIntent(context, SSOWebViewActivity.class);
            intent.putExtra("connectionName", connection.getHostName());
            intent.putExtra("loadHtml", loadHtml);
            context.startActivityForResult(intent, 0);
        }
    }

    private SkyConnection connection;

    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(" Select a Sign In Method");

        connection = new SkyConnection(getIntent());
        final AuthenticationRole role = (AuthenticationRole) getIntent().getSerializableExtra("authenticationRole");

        setContentView(R.layout.companylist);

        registerToolBar();

        final ListAdapter adapter = new ListAdapter(this, role);
        this.setListAdapter(adapter);
        this.getListView().setOnItemClickListener(adapter);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected int getListViewId() {
        return R.id.list;
    }

    /**
     * Asks the connection's STS for the SAML login page. Blocks, so it must run off the UI thread.
     * An empty answer makes it look the district's URL up again, as
     * WebViewActivity.checkUrlAndRetryLogin does; when the URL or system changed, a stored
     * connection is saved and the request is made once more. Returns "" when no page came back.
     */
    public static String createSamlLoginRequestAndCheckUrl(Context context, SkyConnection connection,
                                                           int authenticationMethodID, String deviceDescription) {
        String loadHtml = CreateMobileSAMLLoginRequest.MakeRequest(authenticationMethodID, deviceDescription, connection.getStsUrl());

        if (loadHtml == null || loadHtml.isEmpty()) {
            String newBaseUrl;
            try {
                newBaseUrl = new CheckCompanyURLService().GetURL(connection.getHostID(), connection.getHostType(), connection.getHostURLType());
            } catch (Exception e) {
                newBaseUrl = null;
            }

            if (connection.updateUrlAndProduct(newBaseUrl)) {
                // ID 0 is a connection not stored yet; it is saved once the sign-in succeeds.
                if (connection.getConnectionID() != 0) {
                    new SkyConfig(context).saveConnection(connection);
                }
                loadHtml = CreateMobileSAMLLoginRequest.MakeRequest(authenticationMethodID, deviceDescription, connection.getStsUrl());
            }
        }

        return loadHtml;
    }
}
