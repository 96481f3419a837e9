/*
 * First step of choosing a passcode: once the four fields hold 4 characters, the entry and the
 * change flag go to PINConfirmActivity. Its result comes back through onActivityResult, which
 * clears the fields either way, then finishes with RESULT_OK on a match or shows a retry message
 * on a mismatch.
 */
package com.talronix.mobileaccess;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

public class PINSetupActivity extends SkyPinActivity {

    boolean change;
    TextView label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcode);
        setTitle(" Choose a passcode");

        label = findViewById(R.id.enter_passcode_label);
        label.setText("Set a passcode to secure your Acme Mobile Access account.");

        // Set to true by PINChangeActivity; false on a first setup.
        change = this.getIntent().getBooleanExtra("change", false);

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

        final StringBuilder passcode = new StringBuilder();
        passcode.append(passcodeText1.getText().toString());
        passcode.append(passcodeText2.getText().toString());
        passcode.append(passcodeText3.getText().toString());
        passcode.append(passcodeText4.getText().toString());

        if (s.length() > 0) {
            if (passcodeText3.getText() == s && passcodeText4.getText().length() == 0) {
                passcodeText4.requestFocus();
            } else if (passcodeText2.getText() == s && passcodeText3.getText().length() == 0) {
                passcodeText3.requestFocus();
            } else if (passcodeText1.getText() == s && passcodeText2.getText().length() == 0) {
                passcodeText2.requestFocus();
            }
        }

        if (passcode.length() == 4) {
            Intent intent = new Intent(this, PINConfirmActivity.class);
            intent.putExtra("passcode", passcode.toString());
            intent.putExtra("change", change);
            // Request code 0 is what onActivityResult matches on.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {

            // The fields are cleared before the result is read; the joined text falls under 4
            // characters, so confirmation does not start again.
            passcodeText1.setText("");
            passcodeText2.setText("");
            passcodeText3.setText("");
            passcodeText4.setText("");
            passcodeText1.requestFocus();

            switch (resultCode) {

                case RESULT_OK:
                    // Passes OK up to whatever started setup, such as the change flow.
                    setResult(RESULT_OK);
                    finish();

                    break;

                // A back press on the confirm screen also arrives as RESULT_CANCELED, so it shows
                // this same message.
                case RESULT_CANCELED:
                    label.setText("Passcode did not match, please enter a passcode and try again.");
                    break;
            }
        }
    }

}
