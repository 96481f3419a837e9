/*
 * Exercises SkyConfig's account table: saves, deletes, purges, filtering by system regardless of
 * case, and opening older database versions. Accounts are created with AppTestSupport.saveAccount,
 * changed and saved again, and every result is read back through getAllConnections. The upgrade
 * helper writes an older-schema table straight into the app's database file and sets its version.
 * It then opens the file through a new SkyConfig, so the upgrade runs on that row as it would on a
 * device.
 */
package com.talronix.mobileaccess.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talronix.mobileaccess.AppTestSupport;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved accounts' storage. */
@RunWith(RobolectricTestRunner.class)
public class SkyConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SkyConfig config = new SkyConfig(app);

    @Test
    public void saveInsertsThenUpdatesById() throws Exception {
        final SkyConnection amy = AppTestSupport.saveAccount("Lakeside", "amy");
        // Insert gives a new account a positive ID. Saving again with that ID updates the same
        // row, so the list still holds one account.
        assertTrue(amy.getConnectionID() > 0);
        amy.setConnectionName("Amy at school");
        config.saveConnection(amy);

        final List<SkyConnection> all = config.getAllConnections();
        assertEquals(1, all.size());
        assertEquals(amy.getConnectionID(), all.get(0).getConnectionID());
        assertEquals("Amy at school", all.get(0).getConnectionName());
    }

    @Test
    public void deleteRemovesOneAndPurgeRemovesAll() throws Exception {
        final SkyConnection amy = AppTestSupport.saveAccount("Lakeside", "amy");
        AppTestSupport.saveAccount("North", "fay");
        // Deletion goes by the account passed in, and fay's row stays.
        config.deleteConnection(amy);
        final List<SkyConnection> left = config.getAllConnections();
        assertEquals(1, left.size());
        assertEquals("fay", left.get(0).getUserName());

        config.purgeConnections();
        assertTrue(config.getAllConnections().isEmpty());
    }

    @Test
    public void filtersBySystemIgnoringCase() throws Exception {
        AppTestSupport.saveAccount("Lakeside", "amy");
        final SkyConnection fay = AppTestSupport.saveAccount("North", "fay");
        // Stored in lower case, yet the "SMS 2.0" filter below still matches it.
        fay.setSystem("sms 2.0");
        config.saveConnection(fay);
        AppTestSupport.saveAccount("Prairie", "dana");

        // amy's and fay's accounts make the two SMS 2.0 matches, and dana's Prairie account is the
        // one found under QMLATIV.
        assertEquals(2, config.getAllConnections("SMS 2.0").size());
        assertEquals("dana", config.getAllConnections("QMLATIV").get(0).getUserName());
    }

    /** Writes a database of an older version with one account row, then opens it as the app does. */
    private SkyConnection upgradeFrom(int version, String newerColumns, ContentValues row) throws Exception {
        // Uses the app's own database name and is opened before any SkyConfig touches it. The
        // table has only that version's columns plus newerColumns.
        final SQLiteDatabase db = app.openOrCreateDatabase("TalronixMobileAccess", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE Connection (ConnectionID INTEGER PRIMARY KEY AUTOINCREMENT, ConnectionName VARCHAR(250),"
                + " UserName VARCHAR(50), Password VARCHAR(250), HostType VARCHAR(25), HostID INT, HostName VARCHAR(250),"
                + " URLPath VARCHAR(250), HostURLType VARCHAR(10)" + newerColumns + ")");
        row.put("UserName", "amy");
        // The password is stored encrypted, so the read-back below shows decryption still works
        // after the upgrade.
        row.put("Password", SkyCrypto.encrypt("apple1"));
        row.put("HostURLType", "student");
        db.insert("Connection", null, row);
        // Setting the file's version to the older number is what makes the next open run the
        // upgrade.
        db.setVersion(version);
        db.close();
        final List<SkyConnection> all = new SkyConfig(app).getAllConnections();
        assertEquals(1, all.size());
        assertEquals("apple1", all.get(0).getPassword());
        assertFalse(all.get(0).getIsSSOLogin());
        return all.get(0);
    }

    @Test
    public void upgradesVersion2And3Databases() throws Exception {
        // A version 2 table has no System column, and the upgraded row reads as SMS 2.0.
        assertEquals("SMS 2.0", upgradeFrom(2, "", new ContentValues()).getSystem());
        // The database is deleted so that the version 3 case starts from a new file rather than
        // the one already upgraded.
        assertTrue(app.deleteDatabase("TalronixMobileAccess"));

        final ContentValues qmlativ = new ContentValues();
        qmlativ.put("System", "Qmlativ");
        qmlativ.put("STSOverrideURL", "https://sts.example/district");
        final SkyConnection upgraded = upgradeFrom(3, ", System VARCHAR(50), STSOverrideURL VARCHAR(250)", qmlativ);
        assertEquals("Qmlativ", upgraded.getSystem());
        assertEquals("https://sts.example/district", upgraded.getStsOverrideUrl());

        // The added SSO columns take the SSO sign-in's values.
        upgraded.setIsSSOLogin(true);
        upgraded.setSSOToken("t0k");
        config.saveConnection(upgraded);
        assertEquals("t0k", config.getAllConnections().get(0).getSSOToken());
    }
}
