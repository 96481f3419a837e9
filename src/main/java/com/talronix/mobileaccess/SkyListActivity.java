/*
 * Base for the app's list screens. It ties user interaction and pauses to SkyPinScreenManager and
 * the inactivity timer, and supplies the default menu whose exit item locks the app.
 */
package com.talronix.mobileaccess;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.talronix.mobileaccess.business.SkyPinScreenManager;
import com.talronix.mobileaccess.business.SkyTimer;

/**
 * A base class for all the list activities in this application
 */
public abstract class SkyListActivity extends SkyAppCompatListActivity {
    /**
     * Set to false by logout and never set back, so after logout interaction on this instance no
     * longer keeps the session alive.
     */
    private boolean userInteractionHandlerIsEnabled = true;
    /**
     * Lets inner classes refer to the activity.
     */
    protected SkyListActivity context = this;

    private void setUserInteractionHandlerIsEnabled( boolean enabled ) {
        userInteractionHandlerIsEnabled = enabled;
    }

    @Override
    public void onUserInteraction() {
        // Each touch or key marks the app active and restarts the lock timer.
        if ( userInteractionHandlerIsEnabled ) {
            SkyPinScreenManager.updateActivity(this);
            SkyTimer.getInstance().resetTimer(this);
        }
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Needs a layout that contains R.id.action_bar; subclasses call it after setContentView.
     */
    protected void registerToolBar(){
      final Toolbar toolbar = findViewById(R.id.action_bar);
      setSupportActionBar(toolbar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            // The exit item locks the app rather than closing it.
            case R.id.default_exit:
                logout();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports each pause to SkyPinScreenManager.
        SkyPinScreenManager.pauseActivity(this);
    }

    
    /**
     * Returns to the connections list, locks the application and stops
     * user interaction from resetting the lock timer.
     */
    protected void logout() {
        // When already on the connections list, the screen stays and is locked in place.
        if ( getClass() != ConnectionsActivity.class ) {
            startActivity(new Intent(this, ConnectionsActivity.class));
            finish();
        }
        SkyPinScreenManager.lockApplication(this);
        setUserInteractionHandlerIsEnabled(false);
    }
}
