package com.talronix.mobileaccess;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;


import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.service.GooglePlayServices;

/**
 * Enters or edits the name, user name and password of the connection in the intent. A connection
 * with ID 0 is new and is inserted on save; any other is updated.
 */
public class CompanyCredentialsActivity extends SkyActivity {

    private SkyConnection connection;

    private EditText nameText;
    private EditText userNameText;
    private EditText passwordText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connection = new SkyConnection(getIntent());

        this.setTitle(" " + connection.getHostName());

        setContentView(R.layout.companycredentials);

        nameText = findViewById(R.id.credentials_name);
        userNameText = findViewById(R.id.credentials_username);
        passwordText = findViewById(R.id.credentials_password);

        // A new connection has no name yet, so the district's name is offered.
        final String name = connection.getConnectionName();
        nameText.setText(name == null || name.isEmpty() ? connection.getHostName() : name);
        userNameText.setText(connection.getUserName());
        passwordText.setText(connection.getPassword());

        findViewById(R.id.credentials_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Refuses an empty user name or password. Otherwise stores the connection and opens the
     * passcode setup when no passcode exists yet, else the account itself.
     */
    private void save() {
        final String userName = userNameText.getText().toString();
        final String password = passwordText.getText().toString();

        if (userName.isEmpty() || password.isEmpty()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage("Please enter your user name and password.");
            dialogBuilder.setPositiveButton("OK", null);
            dialogBuilder.show();
            return;
        }

        // Read before the change: the device is registered for notifications under this identifier.
        final boolean isSmsEdit = connection.getConnectionID() != 0 && "SMS 2.0".equalsIgnoreCase(connection.getSystem());
        final String oldIdentifier = connection.getConnectionIdentifier();
        final String oldUrl = connection.getUrlPath();

        connection.setConnectionName(nameText.getText().toString());
        connection.setUserName(userName);
        connection.setPassword(password);

        final SkyConfig config = new SkyConfig(this);
        config.saveConnection(connection);

        // A new user name moves the registration: the old one is dropped and the token is sent
        // for the new one.
        if (isSmsEdit && !oldIdentifier.equals(connection.getConnectionIdentifier())) {
            GooglePlayServices.removeNotifToken(this, oldIdentifier, oldUrl);
            GooglePlayServices.updateNotifTokens(this, connection);
        }

        if (config.getCurrentPasscode() == null) {
            startActivity(new Intent(this, PINSetupActivity.class));
        } else {
            startActivity(connection.getIntent(this, WebViewActivity.class));
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_exit) {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
