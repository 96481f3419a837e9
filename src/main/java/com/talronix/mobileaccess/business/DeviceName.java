/*
 * Builds a readable device name from Build.MANUFACTURER and Build.MODEL, capitalizing words and
 * not repeating the maker when the model already starts with it. Also returns a UTF-8 URL-encoded
 * form of the name.
 */
package com.talronix.mobileaccess.business;

import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceName {
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. With maker "maker" and model "maker m2", the result
        // is "Maker M2"; with model "Maker M2", it is "Maker Maker M2".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        // Only the first letter after the start or after whitespace is uppercased, and other
        // letters keep their case. Non-letters leave the flag set, so "9abc" becomes "9Abc".
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));

                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    public static String getUrlEncodedDeviceName() throws UnsupportedEncodingException {
        return URLEncoder.encode(getDeviceName(), "UTF-8");
    }
}
