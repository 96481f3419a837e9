package com.talronix.mobileaccess;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.talronix.mobileaccess.business.SkyPinScreenManager;
import com.talronix.mobileaccess.business.SkyTimer;

/**
 * A base class for the preference screens: a PreferenceActivity that shows its layout's Toolbar
 * through AppCompat, with the same lock behaviour as SkyListActivity.
 */
public abstract class SkyPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Goes through the delegate, which hosts the layout inside AppCompat's decor. The layout
     * still needs the ListView @android:id/list for the preferences.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    protected void registerToolBar() {
        final Toolbar toolbar = findViewById(R.id.action_bar);
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key press restarts the lock countdown.
        SkyPinScreenManager.updateActivity(this);
        SkyTimer.getInstance().resetTimer(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SkyPinScreenManager.pauseActivity(this);
    }
}
