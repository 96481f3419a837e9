/*
 * Checks the current passcode before it may be changed. On every text change the four entry fields
 * are joined, and once that reaches 4 characters a match restores the attempt count and opens
 * PINSetupActivity in change mode. Each miss lowers the stored count, and when it reaches zero the
 * passcode is cleared, connections are purged and CompanyLocateActivity opens.
 */
package com.talronix.mobileaccess;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

import com.talronix.mobileaccess.business.SkyConfig;

public class PINChangeActivity extends SkyPinActivity {

    TextView label;
    /**
     * Wrong entries left before the stored passcode and all connections are wiped, read from
     * SkyConfig in onCreate so reopening this screen keeps the count.
     */
    int attempts;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcode);
        setTitle(" Enter current passcode");
        attempts = new SkyConfig(this).getPasscodeAttempts();

        label = findViewById(R.id.enter_passcode_label);
        label.setText("Please enter your current passcode before continuing.");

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

        // Focus moves forward only when the changed field is non-empty and the next one is still
        // empty; s is compared by identity to find which field's Editable fired.
        if (s.length() > 0) {
            if (passcodeText3.getText() == s && passcodeText4.getText().length() == 0) {
                passcodeText4.requestFocus();
            } else if (passcodeText2.getText() == s && passcodeText3.getText().length() == 0) {
                passcodeText3.requestFocus();
            } else if (passcodeText1.getText() == s && passcodeText2.getText().length() == 0) {
                passcodeText2.requestFocus();
            }
        }

        // The check runs only when the joined text is exactly 4 characters, such as after the last
        // field is filled.
        if (passcode.length() == 4) {
            SkyConfig config = new SkyConfig(this);

            if (passcode.toString().equals(config.getCurrentPasscode())) {
                // A correct entry restores the full allowance of SkyConfig.PASSCODE_ATTEMPTS.
                config.setPasscodeAttempts(SkyConfig.PASSCODE_ATTEMPTS);

                Intent intent = new Intent(this, PINSetupActivity.class);
                intent.putExtra("change", true);
                startActivity(intent);
                finish();
            } else {
                // The decrement is saved at once, so closing the screen cannot undo a miss. With 3
                // left a miss leaves 2 and the message says "2 more attempts"; with 2 left it says
                // "1 more attempt".
                attempts --;
                config.setPasscodeAttempts(attempts);

                if (attempts > 0) {
                    // Clearing fires afterTextChanged again, but the joined text is then under 4
                    // characters, so no check runs.
                    passcodeText1.setText("");
                    passcodeText2.setText("");
                    passcodeText3.setText("");
                    passcodeText4.setText("");
                    passcodeText1.requestFocus();
                    label.setText(String.format("Incorrect passcode. Please enter your correct passcode. You have %d more attempt%s before your data will be reset.",
                            attempts, (attempts > 1 ? "s" : "")));

                } else {
                    // Out of attempts: the passcode and the connections are wiped, and setup
                    // restarts from locating a company.
                    config.setCurrentPasscode(null);
                    config.purgeConnections();

                    startActivity(new Intent(this, CompanyLocateActivity.class));
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }
}
