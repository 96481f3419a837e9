/*
 * Shows the roles from the intent in a list whose adapter is also its click listener. A tap passes
 * the connection's extras on to the next sign-in screen and waits for its result. When that screen
 * ends with RESULT_OK, this one returns RESULT_OK and finishes too, so a finished sign-in closes
 * each screen of the chain in turn.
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

import com.talronix.mobileaccess.business.MobileEndpointModel.AuthenticationRole;
import com.talronix.mobileaccess.business.SkyConnection;

import java.util.ArrayList;

/**
 * Lists the login roles the STS offers for the connection in the intent ("authenticationRoles"
 * extra). A role with SSO methods leads to the method choice, one without to the credentials.
 */
public class AuthenticationRoleActivity extends SkyListActivity {

    private class ListAdapter extends ArrayAdapter<AuthenticationRole> implements AdapterView.OnItemClickListener {

        ListAdapter(Context context, ArrayList<AuthenticationRole> roles) {
            super(context, R.layout.companylocateitem, roles);
        }

        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row is reused; a row is inflated only when the list has none to give.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.companylocateitem, null);
            }

            final AuthenticationRole role = getItem(position);
            // For a null item a recycled row keeps the text it showed before.
            if (role != null) {
                ((TextView) v.findViewById(R.id.companylocateitem_description)).setText(role.getName());
            }

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final AuthenticationRole role = getItem(position);
            Intent intent;

            // A null method list and an empty one both count as having no SSO methods, so either
            // leads to the credentials screen.
            if (role.getAuthenticationMethods() != null && !role.getAuthenticationMethods().isEmpty()) {
                // getIntent copies the connection's extras, so the next screen rebuilds the same
                // SkyConnection from its own intent.
                intent = connection.getIntent(AuthenticationRoleActivity.this, AuthenticationMethodActivity.class);
                intent.putExtra("authenticationRole", role);
            } else {
                intent = connection.getIntent(AuthenticationRoleActivity.this, CompanyCredentialsActivity.class);
            }
            // Request code 0 is the one onActivityResult passes up.
            startActivityForResult(intent, 0);
        }
    }

    private SkyConnection connection;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(" Select a Role");

        connection = new SkyConnection(getIntent());
        // Unchecked cast: the extra must be an ArrayList of AuthenticationRole, which travels in
        // the intent because the role is Serializable.
        final ArrayList<AuthenticationRole> roles = (ArrayList<AuthenticationRole>) getIntent().getSerializableExtra("authenticationRoles");

        setContentView(R.layout.companylist);

        registerToolBar();

        final ListAdapter adapter = new ListAdapter(this, roles);
        this.setListAdapter(adapter);
        this.getListView().setOnItemClickListener(adapter);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as backing out, leaves this list open so another role can be
        // chosen.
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
