package com.talronix.mobileaccess;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talronix.mobileaccess.business.SkyPinScreenManager;
import com.talronix.mobileaccess.business.SkyTimer;

/**
 * A base class for the non-list activities that sit behind the passcode, with the same lock
 * behaviour as SkyListActivity.
 */
public abstract class SkyActivity extends AppCompatActivity {
    /**
     * Turned off by logout so later touches cannot refresh activity or the timer after locking.
     */
    private boolean userInteractionHandlerIsEnabled = true;

    /**
     * The theme has no window action bar, so a layout's Toolbar becomes the action bar that shows
     * the title and the options menu.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        final Toolbar toolbar = findViewById(R.id.action_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key press restarts the lock countdown.
        if ( userInteractionHandlerIsEnabled ) {
            SkyPinScreenManager.updateActivity(this);
            SkyTimer.getInstance().resetTimer(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SkyPinScreenManager.pauseActivity(this);
    }

    /**
     * Returns to the connections list, locks the application and stops
     * user interaction from resetting the lock timer.
     */
    protected void logout() {
        // CLEAR_TOP goes back to the list already in the task instead of stacking another.
        Intent intent = new Intent(this, ConnectionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        // Locks after starting the list, so the lock applies to the screen now shown.
        SkyPinScreenManager.lockApplication(this);
        userInteractionHandlerIsEnabled = false;
    }
}
