/*
 * Reads the token saved in the default shared preferences under NotificationPreferences.TOKEN, or
 * returns an empty string when none is stored.
 */
package com.talronix.mobileaccess.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talronix.mobileaccess.NotificationPreferences;

public class DeviceFCMToken {

    public static String GetToken(Context context){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String token = sharedPref.getString(NotificationPreferences.TOKEN, "");

        return token;

    }
}
