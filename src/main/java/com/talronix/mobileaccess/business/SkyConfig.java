package com.talronix.mobileaccess.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * Helper class to create, save, and get configured connections.
 */
public class SkyConfig extends SQLiteOpenHelper {

    /**
     * Wrong passcode entries allowed before the passcode and connections are wiped.
     */
    public static final int PASSCODE_ATTEMPTS = 5;

    /**
     * Default shared preferences, the same store DeviceFCMToken reads.
     */
    private SharedPreferences preferences;

    /**
     * Constructor.
     *
     * @param context The context of the application.
     */
    public SkyConfig(Context context) {
        // Schema version 4. Raising it triggers onUpgrade, which only handles moves to version 4.
        super(context, "TalronixMobileAccess", null, 4);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Create Sqlite tables.
     */
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get every column here, and onUpgrade never runs for them.
        String sql = "CREATE TABLE Connection (";
        sql += "ConnectionID INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "ConnectionName VARCHAR(250),";
        sql += "UserName VARCHAR(50),";
        sql += "Password VARCHAR(250),";
        sql += "HostType VARCHAR(25),";
        sql += "HostID INT,";
        sql += "HostName VARCHAR(250),";
        sql += "URLPath VARCHAR(250),";
        sql += "HostURLType VARCHAR(10),";
        sql += "System VARCHAR(50),";
        sql += "STSOverrideURL VARCHAR(250),";
        sql += "IsSSOLogin BOOLEAN,";
        sql += "SSOToken VARCHAR(36),";
        sql += "SSOTokenExpirationDate DATETIME,";
        sql += "UserID INT,";
        sql += "AuthenticationMethodID INT)";
        db.execSQL(sql);
    }

    /**
     * Upgrade Sqlite tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases coming from version 2 get System and STSOverrideURL, and their existing
        // rows are tagged 'SMS 2.0'.
        if(oldVersion == 2 && newVersion == 4) {
            String sql = "ALTER TABLE Connection ADD COLUMN System VARCHAR(50)";
            db.execSQL(sql);

            sql = "ALTER TABLE Connection ADD COLUMN STSOverrideURL VARCHAR(250)";
            db.execSQL(sql);

            sql = "UPDATE Connection SET System = 'SMS 2.0'";
            db.execSQL(sql);
        }
        // Runs for any old version when moving to 4, so these SSO columns must not exist yet.
        // ALTER TABLE throws on a column that already exists.
        if(newVersion == 4) { //Add SSO fields
            String sql = "ALTER TABLE Connection ADD COLUMN IsSSOLogin BOOLEAN";
            db.execSQL(sql);

            sql = "ALTER TABLE Connection ADD COLUMN SSOToken VARCHAR(36)";
            db.execSQL(sql);

            sql = "ALTER TABLE Connection ADD COLUMN SSOTokenExpirationDate DATETIME";
            db.execSQL(sql);

            sql = "ALTER TABLE Connection ADD COLUMN UserID INT";
            db.execSQL(sql);

            sql = "ALTER TABLE Connection ADD Column AuthenticationMethodID INT";
            db.execSQL(sql);
        }
    }

    /**
     * Get all connections.
     *
     * @return An array list of all connections found.
     */
    public ArrayList<SkyConnection> getAllConnections() {
        ArrayList<SkyConnection> conList = new ArrayList<SkyConnection>();

        SQLiteDatabase db = getReadableDatabase();
        // Each read opens and closes the database. An empty table gives an empty list.
        Cursor cs = db.rawQuery("SELECT * FROM Connection", null);
        while (cs.moveToNext()) {
            conList.add(new SkyConnection(cs));
        }

        cs.close();
        db.close();

        return conList;
    }

    /**
     * Get connections filtered by system type.
     *
     * @return An array list of all connections found by system type provided.
     */
    public ArrayList<SkyConnection> getAllConnections(String system) {
        ArrayList<SkyConnection> conList = new ArrayList<SkyConnection>();

        SQLiteDatabase db = getReadableDatabase();
        // The system match is bound as a parameter and ignores case.
        Cursor cs = db.rawQuery("SELECT * FROM Connection WHERE system = ? COLLATE NOCASE", new String[]{system});
        while (cs.moveToNext()) {
            conList.add(new SkyConnection(cs));
        }

        cs.close();
        db.close();

        return conList;
    }

    /**
     * Save the currently created connection.
     *
     * @param con a new or existing connection
     */
    public void saveConnection(SkyConnection con) {
        // ID 0 means the connection is not stored yet. Insert writes the new ID back onto the
        // object, so a later save updates that row instead.
        if (con.getConnectionID() == 0) {
            insertConnection(con);
        } else {
            updateConnection(con);
        }
    }

    /**
     * Delete the currently selected connection.
     *
     * @param con an existing connection
     */
    public void deleteConnection(SkyConnection con) {

        SQLiteDatabase db = getWritableDatabase();
        // Deleting an ID that has no row removes nothing.
        db.delete("Connection", "ConnectionID = ?", new String[]{Integer.toString(con.getConnectionID())});
        db.close();

    }

    /**
     * Update a connection.
     *
     * @param con an updated connection
     */
    private void updateConnection(SkyConnection con) {
        SQLiteDatabase db = getWritableDatabase();

        String whereClause = "ConnectionID = ?";
        String[] whereArgs = new String[]{String.valueOf(con.getConnectionID())};
        db.update("Connection", con.getContentValues(), whereClause, whereArgs);

        db.close();
    }

    /**
     * Insert a new connection.
     *
     * @param con a new connection
     */
    private void insertConnection(SkyConnection con) {
        SQLiteDatabase db = getWritableDatabase();
        long id;
        id = db.insert("Connection", null, con.getContentValues());
        // db.insert returns -1 on failure, and that value is stored as the ID.
        con.setConnectionID((int)id);
        db.close();
    }

    /**
     * Save the current passcode to the preferences.
     *
     * @param currentPasscode The current pass code set.
     */
    public void setCurrentPasscode(String currentPasscode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("passcode_pref", currentPasscode);
        // A new or cleared passcode starts the wrong-entry count over.
        editor.remove("passcode_attempts");
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    /**
     * Get the current passcode.
     *
     * @return The current configured passcode.
     */
    public String getCurrentPasscode() {
        // Returns null when no passcode has been saved.
        return preferences.getString("passcode_pref", null);
    }

    /**
     * Save how many wrong passcode entries are left before the data is reset.
     *
     * @param attempts The entries left.
     */
    public void setPasscodeAttempts(int attempts) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("passcode_attempts", attempts);
        editor.commit();
    }

    /**
     * Get how many wrong passcode entries are left, kept across screens so that reopening the
     * prompt does not start the count over.
     *
     * @return The entries left, PASSCODE_ATTEMPTS when none has been missed.
     */
    public int getPasscodeAttempts() {
        return preferences.getInt("passcode_attempts", PASSCODE_ATTEMPTS);
    }

    /**
     * Set the current timeout length.
     *
     * @param currentTimeout The length of the timeout currently.
     */
    public void setCurrentTimeout(int currentTimeout) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as a string, for example 5 as "5", and parsed back by getCurrentTimeout.
        editor.putString("timeout_pref", String.valueOf(currentTimeout));
        editor.commit();
    }

    /**
     * Get the current timeout length.
     *
     * @return The current timeout length.
     */
    public int getCurrentTimeout() {
        String timeout = preferences.getString("timeout_pref", "10");
        // With no stored value this gives 10. A non-numeric string throws NumberFormatException.
        return (timeout == null) ? 10 : Integer.valueOf(timeout);
    }

    /**
     * Set the "Require passcode immediately" setting.
     *
     * @param requirePasscode The "immediate" setting.
     */
    public void setRequirePasscodeImmediately(boolean requirePasscode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("require_pass_immediate", requirePasscode);
        editor.commit();
    }

    /**
     * Get the "Require passcode immediately" setting.
     *
     * @return The "immediate" setting.
     */
    public boolean getRequirePasscodeImmediately() {
        // Defaults to false when never set.
        return preferences.getBoolean("require_pass_immediate", false);
    }

    /**
     * Set the time passcode was last accessed.
     *
     * @param time The time this feature was last accessed.
     */
    public void setLastAccessed(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_accessed", time);
        editor.commit();
    }

    /**
     * Get the time the passcode was last accessed.
     *
     * @return The "last accessed" value.
     */
    public long getLastAccessed() {
        // With no stored value this defaults to now, so the time since last access reads as about
        // zero.
        return preferences.getLong("last_accessed", new Date().getTime());
    }

    /**
     * Set the require passcode prompted flag.
     *
     * @param prompted Whether passcode is prompted.
     */
    public void setRequirePassPrompted(boolean prompted) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("require_pass_prompt", prompted);
        editor.commit();
    }

    /**
     * Get whether passcode is prompted.
     *
     * @return True if require passcode is prompted.
     */
    public boolean getRequirePassPrompted() {
        return preferences.getBoolean("require_pass_prompt", false);
    }

    /**
     * Erase all data from Connection table
     */
    public void purgeConnections() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row. The table stays, and with AUTOINCREMENT new IDs
        // keep counting up from the last one used.
        db.delete("Connection", null, null);
        db.close();
    }
}
