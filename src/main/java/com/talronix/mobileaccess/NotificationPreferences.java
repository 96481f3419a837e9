/*
 * Key names for the stored push token and for its sent-to-server flag.
 */
package com.talronix.mobileaccess;

public abstract class NotificationPreferences {
    public static final String TOKEN = "fcmToken";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
