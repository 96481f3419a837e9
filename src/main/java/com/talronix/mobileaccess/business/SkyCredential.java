/*
 * Carries the result of a sign-in, which is either an error or a session and UID pair, along with
 * a notification token that starts empty. newLogin becomes true through the two-argument
 * constructor, and through the session and UID setters once both values are non-null.
 * updateNewLogin never resets newLogin to false; only setNewLogin or the three-argument
 * constructor can make it false.
 */
package com.talronix.mobileaccess.business;

public class SkyCredential {
    private SkyError error = null;
    private boolean newLogin = false;
    private String mfwSession = null;
    private String mfwUID = null;
    private String notifToken = "";

    public SkyCredential()
    {

    }

    public SkyCredential(SkyError error) {
        this.error = error;
    }

    public SkyCredential(String session, String uid)
    {
        this.mfwSession = session;
        this.mfwUID = uid;
        this.newLogin = true;
    }

    /**
     * Lets the caller supply newLogin directly, including false, which the two-argument
     * constructor cannot do.
     */
    public SkyCredential(String session, String uid, boolean newLogin)
    {
        this.mfwSession = session;
        this.mfwUID = uid;
        this.newLogin = newLogin;
    }

    public String getNotifToken() {
        return notifToken;
    }

    public void setNotifToken(String notifToken) {
        this.notifToken = notifToken;
    }

    public SkyError getError()
    {
        return error;
    }

    public void setError(SkyError value)
    {
        error = value;
    }

    public boolean isNewLogin()
    {
        return newLogin;
    }

    public void setNewLogin(boolean value)
    {
        newLogin = value;
    }

    public String getMfwSession()
    {
        return mfwSession;
    }

    public void setMfwSession(String value)
    {
        mfwSession = value;
        updateNewLogin();

    }

    public String getMfwUID()
    {
        return mfwUID;
    }

    public void setMfwUID(String value)
    {
        mfwUID = value;
        updateNewLogin();
    }

    private void updateNewLogin()
    {
        if (mfwSession != null && mfwUID != null)
        {
            newLogin = true;
        }
    }


}
