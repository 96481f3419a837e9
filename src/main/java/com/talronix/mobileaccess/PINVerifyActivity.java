/*
 * Shows a four-box passcode prompt that unlocks the app and, on API 23 and later, also listens for
 * a fingerprint. Each text change joins the four boxes. Once four characters are present they are
 * compared with the passcode stored in SkyConfig. A match and a fingerprint success both reach
 * authenticationSuccess(SkyConfig), which unlocks the app, restores the attempt count, picks the
 * next screen and finishes. FingerprintHelper checks hardware, enrollment and permission, creates
 * a keystore key, initialises the cipher and hands it to FingerprintHandler. The shared
 * cancellationSignal field is cancelled on pause, on "Use Passcode", on lockout and on success. A
 * wrong entry costs an attempt, and the last one clears the passcode and all connections.
 */
package com.talronix.mobileaccess;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.business.SkyPinScreenManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Activity for prompting the user for passcode
 *
 */
public class PINVerifyActivity extends SkyPinActivity {

    /**
     * Wrong four-digit entries left before the stored passcode is cleared and all connections
     * purged, read from SkyConfig in onCreate so a new prompt keeps the count. Each full wrong
     * entry costs one, so after the first miss the label reads "4 more attempts".
     */
    int attempts;
    /**
     * Prompt text above the boxes; after a wrong entry it is replaced with the number of attempts
     * left.
     */
    TextView label;
    /**
     * Read from the "modal" intent extra, default false. When true, back sends the user to the
     * home screen instead of leaving this screen. A successful unlock then starts the next screen
     * only if this activity is the task root.
     */
    boolean modal;
    /**
     * Request code passed with the USE_FINGERPRINT permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final static int FINGERPRINT_AUTH_REQUEST = 1;

    @RequiresApi(api = Build.VERSION_CODES.M)
    private KeyStore keyStore;
    /**
     * AES/CBC/PKCS7 cipher set up by initCipher in encrypt mode with the keystore key, then
     * wrapped in the CryptoObject passed to authenticate.
     */
    private Cipher cipher;
    private KeyGenerator keyGenerator;
    private KeyguardManager keyguardManager;
    /**
     * Replaced on every FingerprintHandler.startAuth; cancelling it stops the current fingerprint
     * listen. It is null until the first startAuth, hence the null checks before each cancel.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Alias of the Android Keystore key. generateKey runs under this alias on every
     * startFingerprintAuth call.
     */
    private static final String KEY_NAME = "mobileaccess";
    /**
     * Set in onPause, so onResume restarts fingerprint listening only after a real pause, not on
     * the first resume that follows onCreate.
     */
    boolean appWasInBackground = false;
    private FingerprintHelper fingerprintHelper;
    /**
     * Dialog built by createDialog; onResume builds a new one only while this is still null.
     */
    private AlertDialog dlgAlert;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        modal = intent.getBooleanExtra("modal", false);
        attempts = new SkyConfig(this).getPasscodeAttempts();

        setContentView(R.layout.passcode);
        setTitle("Mobile Access");

        // checkForFingerprintAuth returns true only when authentication has actually started, so
        // the dialog appears only while the sensor is listening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           fingerprintHelper = new FingerprintHelper();
           if(fingerprintHelper.checkForFingerprintAuth(this)){
               createDialog();
           }
        }

        label = findViewById(R.id.enter_passcode_label);
        label.setText("Enter your passcode to unlock your Talronix Mobile Access account.");

        passcodeText1 = findViewById(R.id.passcodeEntry1);
        passcodeText2 = findViewById(R.id.passcodeEntry2);
        passcodeText3 = findViewById(R.id.passcodeEntry3);
        passcodeText4 = findViewById(R.id.passcodeEntry4);

        // All four boxes feed afterTextChanged, which moves focus and checks the passcode.
        passcodeText1.addTextChangedListener(this);
        passcodeText2.addTextChangedListener(this);
        passcodeText3.addTextChangedListener(this);
        passcodeText4.addTextChangedListener(this);

        // Key listeners go on boxes 2 to 4 only; box 1 has none.
        passcodeText2.setOnKeyListener(this);
        passcodeText3.setOnKeyListener(this);
        passcodeText4.setOnKeyListener(this);

        passcodeText1.requestFocus();
    }

    @Override
    public void onPause() {
        // Cancelling stops the pending fingerprint authentication while the screen is not in
        // front; onResume starts a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(cancellationSignal!= null) {
                cancellationSignal.cancel();
            }
        }
        appWasInBackground = true;
        super.onPause();
    }

    @Override
    public void onResume() {

        if(appWasInBackground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // fingerprintHelper is always set on API 23 and later, because onCreate creates it
                // under the same version check.
                if(fingerprintHelper.checkForFingerprintAuth(this)){
                    if(dlgAlert == null) {
                        createDialog();
                    }
                }
            }
            appWasInBackground = false;
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Each setText("") fires afterTextChanged, but the joined text is already shorter than
        // four after the first clear, so no comparison runs.
        setIntent(intent);

        passcodeText1.setText("");
        passcodeText2.setText("");
        passcodeText3.setText("");
        passcodeText4.setText("");

        passcodeText1.requestFocus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (!modal) {
            super.onBackPressed();
        } else {
            // Starting the home screen puts the app in the background while this prompt stays on
            // top, so a modal prompt cannot be skipped with back.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * s is the Editable of whichever box changed, and the == checks find that box by identity.
     * Focus moves forward only when the next box is empty. For example, typing "7" into box 2
     * while box 3 is empty moves focus to box 3. A filled box 4 just drops focus.
     */
    public void afterTextChanged(Editable s) {
        String text = passcodeText1.getText().toString() + passcodeText2.getText().toString() + passcodeText3.getText().toString() + passcodeText4.getText().toString();
        if (s.length() > 0) {
            if (passcodeText4.getText() == s) {
                passcodeText4.clearFocus();
            } else if (passcodeText3.getText() == s && passcodeText4.getText().length() == 0) {
                passcodeText4.requestFocus();
            } else if (passcodeText2.getText() == s && passcodeText3.getText().length() == 0) {
                passcodeText3.requestFocus();
            } else if (passcodeText1.getText() == s && passcodeText2.getText().length() == 0) {
                passcodeText2.requestFocus();
            }
        }
        // The comparison runs once the four boxes together hold four characters, for example "1",
        // "2", "3" and "4" giving "1234".
        if(text.length() == 4) {
            SkyConfig config = new SkyConfig(this);
            if(text.equals(config.getCurrentPasscode())){
                authenticationSuccess(config);
            } else {
                // Saved at once, so a recreated or relaunched prompt continues from the reduced
                // count.
                attempts--;
                config.setPasscodeAttempts(attempts);
                // For example, with 2 attempts left a miss brings the count to 1, the boxes are
                // cleared and the label ends "You have 1 more attempt before your data will be
                // reset."
                if (attempts > 0) {
                    passcodeText1.setText("");
                    passcodeText2.setText("");
                    passcodeText3.setText("");
                    passcodeText4.setText("");
                    passcodeText1.requestFocus();
                    label.setText(String.format(
                            "Incorrect passcode. Please enter your correct passcode. " +
                                    "You have %d more attempt%s before your data will be reset.",
                            attempts, attempts > 1 ? "s" : ""
                    ));
                } else {
                    // With no attempts left, the stored passcode and every saved connection are
                    // wiped. The user is sent back to locating a company.
                    config.setCurrentPasscode(null);
                    config.purgeConnections();
                    startActivity(new Intent(this, CompanyLocateActivity.class));
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }


    /**
     * Receives the fingerprint framework callbacks for one authenticate call and reports to the
     * enclosing activity.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

        private Context context;
        private int tries;

        public FingerprintHandler(Context context){
            this.context = context;
        }

        public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject){
            // The failure count restarts with each listen.
            tries = 0;
            cancellationSignal = new CancellationSignal();

            // Without the permission it returns before authenticating, although a fresh
            // cancellationSignal has already been assigned.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        public void onAuthenticationError(int errorCode, CharSequence errString){
            // Only lockout is handled here. Other codes, including the cancel error that follows
            // cancellationSignal.cancel(), fall through with no action.
            if(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT){
                // Forces exit of use of fingerMethod
                Toast.makeText(context, "A fingerprint error occured: " + errString + " Please use your passcode to continue.", Toast.LENGTH_LONG).show();
                if(cancellationSignal!= null) {
                    cancellationSignal.cancel();
                }
                closeFingerprintDialog();
            }
        }

        public void onAuthenticationFailed() {
            // For example, the fifth failed finger cancels listening and asks for the passcode;
            // failures one to four only show a retry toast.
            tries++;
            // Prompts user that many failed attempts have happened
            // and stops listening so the user inputs their passcode
            if(tries >= 5 && cancellationSignal != null) {
                cancellationSignal.cancel();
                Toast.makeText(context, "Too many attempts. Please use passcode to continue.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Authentication failed. Please try again.", Toast.LENGTH_LONG).show();
            }
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            Toast.makeText(context, "Authentication help\n" + helpString, Toast.LENGTH_LONG).show();
        }


        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result){
            // Goes through the no-argument overload so the fingerprint dialog is closed before
            // unlocking.
            authenticationSuccess();
        }

    }

    /**
     * The dialog only tells the user to touch the sensor; listening runs independently. It cannot
     * be cancelled, so only "Use Passcode" or closeFingerprintDialog removes it.
     */
    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton("Use Passcode", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(cancellationSignal!= null) {
                    cancellationSignal.cancel();
                }
                passcodeText1.requestFocus();
                dialog.dismiss();
            }
        });
        builder.setIcon(R.drawable.fingerprint_image); // icon
        builder.setMessage("Confirm fingerprint to continue"); // set the message
        builder.setTitle("Sign In");
        builder.setCancelable(false);

        dlgAlert = builder.create();
        dlgAlert.show();
    }

    /**
     * Overload for the fingerprint callback, which has no SkyConfig at hand. The fingerprint
     * dialog is closed first, while this screen is not yet finishing.
     */
    private void authenticationSuccess(){
        closeFingerprintDialog();
        authenticationSuccess(new SkyConfig(this));
    }

    /**
     * Dismisses the fingerprint dialog only when it exists and is showing.
     */
    private void closeFingerprintDialog() {
        // Skip when the activity is already finishing
        if (!isFinishing()) {
            if(dlgAlert != null) {
                if (dlgAlert.isShowing()) {
                    dlgAlert.dismiss();
                }
            }
        }
    }

    /**
     * Shared end point for passcode and fingerprint unlock.
     */
    private void authenticationSuccess(SkyConfig config){
        SkyPinScreenManager.unlockApplication(this);
        // Restores the full attempt count after any successful unlock.
        config.setPasscodeAttempts(SkyConfig.PASSCODE_ATTEMPTS);
        // A modal prompt that is not the task root just finishes, uncovering the screen it was
        // shown over.
        if (!modal || isTaskRoot()) {
            Intent intent;
            ArrayList<SkyConnection> connections = config.getAllConnections();

            // One connection with getRequirePassPrompted set opens that connection's web view
            // directly. Two or more show the connection list, and none starts company lookup.
            if(connections.size() == 1 && config.getRequirePassPrompted()){
                intent = connections.get(0).getIntent(this, WebViewActivity.class);
            } else if (connections.size() > 0) {
                intent = new Intent(this, ConnectionsActivity.class);
            } else {
                intent = new Intent(this, CompanyLocateActivity.class);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // Stops any fingerprint listen still running before leaving.
                if(cancellationSignal!= null) {
                    cancellationSignal.cancel();
                }
            }
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case FINGERPRINT_AUTH_REQUEST:
                // On grant, startFingerprintAuth is called directly, because hardware and
                // enrollment were already checked before the request.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (fingerprintHelper.startFingerprintAuth(this)) {
                        createDialog();
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Steps to enable fingerprint unlock; checkForFingerprintAuth is the entry point and leads to
     * startFingerprintAuth.
     */
    public class FingerprintHelper{

        @RequiresApi(api = Build.VERSION_CODES.M)
        public boolean checkForFingerprintAuth(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            // Stored in a field that startFingerprintAuth reads, so startFingerprintAuth must not
            // run before this method has.
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager == null || keyguardManager == null) {
                return false;
            }
            if(!fingerprintManager.isHardwareDetected()){
                return false;
            }
            // Any exception from the enrollment check is treated as "no fingerprint unlock".
            try {
                if(!fingerprintManager.hasEnrolledFingerprints()){
                    return false;
                }
            } catch (Exception e){
                return false;
            }
            // Without the permission it asks for it and reports false. The answer comes back
            // through onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        PINVerifyActivity.this,
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        FINGERPRINT_AUTH_REQUEST);
                return false;
            }
            else {
                return startFingerprintAuth(context);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        private boolean startFingerprintAuth(Context context){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            // Keys that require user authentication can only be created when a secure lock screen
            // is set, so fingerprint unlock is skipped without one.
            if(!keyguardManager.isKeyguardSecure()){
                return false;
            }
            try{
                // Any failure creating the key turns off fingerprint unlock for this attempt.
                generateKey();
            }catch (Exception e) {e.printStackTrace();return false;}
            if(initCipher()){
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                FingerprintHandler handler = new FingerprintHandler(context);
                handler.startAuth(fingerprintManager, cryptoObject);
                return true;
            }
            return false;
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        private void generateKey() throws FingerprintException {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyStore.load(null);
                // An AES key for CBC with PKCS7 padding that needs user authentication, so the
                // cipher built from it is usable only after the fingerprint check succeeds.
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            }
            catch (KeyStoreException
                    | NoSuchAlgorithmException
                    | NoSuchProviderException
                    | InvalidAlgorithmParameterException
                    | CertificateException
                    | IOException exc) {
                exc.printStackTrace();
                throw new FingerprintException(exc);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        private boolean initCipher() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }
            try {
                // The transformation must match the key's block mode and padding, otherwise
                // cipher.init fails.
                cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException |
                    NoSuchPaddingException e) {
                return false;
            }

            try {
                // Reloads the Android Keystore, which takes no input stream, before reading the
                // key by alias.
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                        null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return false;
            } catch (KeyStoreException
                    | CertificateException
                    | UnrecoverableKeyException
                    | IOException
                    | NoSuchAlgorithmException e) {
                return false;
            }
        }

        /**
         * Carries keystore setup failures up to startFingerprintAuth, which returns false on it.
         */
        private class FingerprintException extends Exception {
            public FingerprintException(Exception e) {
                super(e);
            }
        }

    }

}
