package com.talronix.mobileaccess;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.talronix.mobileaccess.stubs.AndroidKeyStoreProvider;

/**
 * The application. It holds the passcode lock's logged-out flag and the lifecycle handler that
 * locks the app when it returns from the background.
 */
public class SkyApp extends Application {

    /**
     * True while the passcode screen must be passed before the app can be used.
     */
    private boolean loggedOut;
    private SkyLifecycleHandler lifecycleHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The fingerprint unlock keeps its key in the "AndroidKeyStore" provider.
        AndroidKeyStoreProvider.install();
        FirebaseApp.initializeApp(this);
        lifecycleHandler = new SkyLifecycleHandler();
        registerActivityLifecycleCallbacks(lifecycleHandler);
    }

    public SkyLifecycleHandler getLifecycleHandler() {
        return lifecycleHandler;
    }

    public boolean isLoggedOut() {
        return loggedOut;
    }

    public void setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }
}
