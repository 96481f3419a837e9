/*
 * Second step of choosing a passcode. The entry made in PINSetupActivity arrives as the "passcode"
 * extra and is compared with the four fields once they hold 4 characters. A match saves it in
 * SkyConfig and returns RESULT_OK, and a mismatch returns RESULT_CANCELED so setup can ask again.
 * Outside change mode a match also opens the next screen, based on how many connections are
 * stored.
 */
package com.talronix.mobileaccess;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;

import java.util.ArrayList;

public class PINConfirmActivity extends SkyPinActivity implements TextWatcher, View.OnKeyListener {

    String passcode;
    boolean change;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcode);
        setTitle(" Confirm passcode");

        // Both extras come from PINSetupActivity; change is false when the extra is absent.
        passcode = this.getIntent().getStringExtra("passcode");
        change = this.getIntent().getBooleanExtra("change", false);

        TextView label = findViewById(R.id.enter_passcode_label);
        label.setText("Please confirm the passcode you just entered by re-entering it below.");

        passcodeText1 = findViewById(R.id.passcodeEntry1);
        passcodeText2 = findViewById(R.id.passcodeEntry2);
        passcodeText3 = findViewById(R.id.passcodeEntry3);
        passcodeText4 = findViewById(R.id.passcodeEntry4);

        passcodeText1.addTextChangedListener(this);
        passcodeText2.addTextChangedListener(this);
        passcodeText3.addTextChangedListener(this);
        passcodeText4.addTextChangedListener(this);

        passcodeText2.setOnKeyListener(this);
        passcodeText3.setOnKeyListener(this);
        passcodeText4.setOnKeyListener(this);

        passcodeText1.requestFocus();
    }

    public void afterTextChanged(Editable s) {

        final StringBuilder passcode2 = new StringBuilder();
        passcode2.append(passcodeText1.getText().toString());
        passcode2.append(passcodeText2.getText().toString());
        passcode2.append(passcodeText3.getText().toString());
        passcode2.append(passcodeText4.getText().toString());

        // Same forward focus rule as the other passcode screens: it moves only into an empty next
        // field.
        if (s.length() > 0) {
            if (passcodeText3.getText() == s && passcodeText4.getText().length() == 0) {
                passcodeText4.requestFocus();
            } else if (passcodeText2.getText() == s && passcodeText3.getText().length() == 0) {
                passcodeText3.requestFocus();
            } else if (passcodeText1.getText() == s && passcodeText2.getText().length() == 0) {
                passcodeText2.requestFocus();
            }
        }

        if (passcode2.length() == 4) {
            if (passcode2.toString().equals(passcode)) {
                SkyConfig config = new SkyConfig(this);
                config.setCurrentPasscode(passcode);

                // In change mode no screen is started; finishing with OK returns through
                // PINSetupActivity.
                if (change == false) {

                    ArrayList<SkyConnection> all = config.getAllConnections();
                    int companies = all.size();

                    Intent intent;
                    // Exactly one connection with the prompt already answered opens straight in
                    // WebViewActivity. One connection with the prompt not yet shown, or several,
                    // go to ConnectionsActivity, where that prompt runs; zero go to
                    // CompanyLocateActivity.
                    if (companies == 1 && config.getRequirePassPrompted()) {
                        SkyConnection company = all.get(0);
                        intent = company.getIntent(this, WebViewActivity.class);
                    } else {
                        intent = (companies > 0) ? new Intent(this, ConnectionsActivity.class)
                                : new Intent(this, CompanyLocateActivity.class);
                    }

                    startActivity(intent);
                }

                setResult(RESULT_OK);
                finish();
            } else {
                // A mismatch finishes without saving anything; setup then clears its fields and
                // shows the retry text.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
