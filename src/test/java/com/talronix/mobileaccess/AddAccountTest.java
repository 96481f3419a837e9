/*
 * Walks the add-account path against the stub directory. Product rows map to systems, and the
 * credentials form refuses empty fields with an alert and saves nothing. A valid save leads to PIN
 * setup and stores the password so that it reads back in plain form but not as raw column text.
 * Editing with a passcode set updates the same row and opens the account. A password column
 * holding plain text loads as the empty string.
 */
package com.talronix.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 and 8: picking a district's product and entering the account's credentials. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    /**
     * This config reads the same application database the activities write, so the tests can check
     * storage directly.
     */
    private final SkyConfig config = new SkyConfig(RuntimeEnvironment.getApplication());

    /**
     * No row view is passed; the row index serves as both position and id. awaitStarted idles
     * until the tap has started the next screen.
     */
    private static Intent tap(SkyListActivity screen, int row) {
        screen.getListView().performItemClick(null, row, row);
        return AppTestSupport.awaitStarted(screen);
    }

    private static void type(CompanyCredentialsActivity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /** Student is "SMS 2.0": straight to credentials; Business is "Qmlativ" without SSO roles. */
    @Test
    public void pickProductOpensCredentials() {
        final CompanyProductActivity products = AppTestSupport.openProducts("Lakeside");
        // Row 0 gives "SMS 2.0" and row 1 gives "Qmlativ", and both go straight to the credentials
        // form.
        final Intent sms = tap(products, 0);
        assertEquals(CompanyCredentialsActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("SMS 2.0", new SkyConnection(sms).getSystem());
        final Intent qmlativ = tap(products, 1);
        assertEquals(CompanyCredentialsActivity.class.getName(), qmlativ.getComponent().getClassName());
        assertEquals("Qmlativ", new SkyConnection(qmlativ).getSystem());
    }

    @Test
    public void enterCredentialsAndSave() {
        final Intent credentials = tap(AppTestSupport.openProducts("North Ridge"), 0);
        final CompanyCredentialsActivity form = Robolectric.buildActivity(CompanyCredentialsActivity.class, credentials).setup().get();
        // With both fields empty, saving shows an alert and nothing is stored.
        form.findViewById(R.id.credentials_save).performClick();
        assertEquals("Please enter your user name and password.", shadowOf(AppTestSupport.awaitAlert()).getMessage().toString());
        assertTrue(config.getAllConnections().isEmpty());

        type(form, R.id.credentials_username, "fay");
        type(form, R.id.credentials_password, "fig6");
        form.findViewById(R.id.credentials_save).performClick();
        // With no passcode set yet, a successful save leads to PINSetupActivity.
        assertEquals(PINSetupActivity.class.getName(), AppTestSupport.awaitStarted(form).getComponent().getClassName());
        final SkyConnection saved = config.getAllConnections().get(0);
        // The account's name comes from the district's directory entry, not from the form.
        assertEquals("North Ridge Unified School District", saved.getConnectionName());
        assertEquals("fig6", saved.getPassword());
        // The raw column is read past SkyConfig: it holds SkyCrypto's Base64 of IV, ciphertext and
        // tag, so it differs from "fig6", while getPassword above returned the decrypted text.
        try (Cursor raw = config.getReadableDatabase().rawQuery("SELECT Password FROM Connection", null)) {
            raw.moveToFirst();
            assertNotEquals("fig6", raw.getString(0));
        }

        // Editing with a passcode set updates the row and opens the account.
        config.setCurrentPasscode("1234");
        // The edit form is opened from the saved account's own intent, so it carries the stored
        // connection.
        final CompanyCredentialsActivity edit = Robolectric.buildActivity(CompanyCredentialsActivity.class,
                saved.getIntent(RuntimeEnvironment.getApplication(), CompanyCredentialsActivity.class)).setup().get();
        type(edit, R.id.credentials_name, "Fay");
        edit.findViewById(R.id.credentials_save).performClick();
        assertEquals(WebViewActivity.class.getName(), AppTestSupport.awaitStarted(edit).getComponent().getClassName());
        // A count of 1 shows the edit updated the existing row instead of adding a second.
        assertEquals(1, config.getAllConnections().size());
        assertEquals("Fay", config.getAllConnections().get(0).getConnectionName());
    }

    /** A stored password that SkyCrypto did not make fails the tag check and loads as "". */
    @Test
    public void passwordNotEncryptedLoadsEmpty() throws Exception {
        final SkyConnection account = AppTestSupport.saveAccount("North Ridge", 0, "fay", "fig6");
        final ContentValues plain = new ContentValues();
        plain.put("Password", "fig6");
        // "fig6" is valid Base64 of four characters, which decodes to 3 bytes, fewer than the
        // 12-byte IV, so decrypt throws and the account loads with an empty password.
        config.getWritableDatabase().update("Connection", plain, "ConnectionID = ?", new String[]{String.valueOf(account.getConnectionID())});
        assertEquals("", config.getAllConnections().get(0).getPassword());
    }
}
