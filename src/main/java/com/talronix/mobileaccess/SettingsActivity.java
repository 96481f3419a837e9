/*
 * Shows the application settings from two preference resources. The screen closes itself on return
 * when no passcode is stored, and otherwise restarts the inactivity timer.
 */
package com.talronix.mobileaccess;

import android.content.res.Configuration;
import android.os.Bundle;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyTimer;

/**
 * Activity for viewing application settings
 *
 */
public class SettingsActivity extends SkyPreferenceActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setTitle(" Application Settings");
        // Both resources are added to the same screen, in this order.
        addPreferencesFromResource(R.xml.screen_settings);
        addPreferencesFromResource(R.xml.screen_settings_v14);


        setContentView(R.layout.settinglist);
		registerToolBar();

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //check to see if we still have a passcode
        SkyConfig config = new SkyConfig(this);
        // With no passcode left, for example after a reset, the screen finishes with RESULT_OK
        // instead of resetting the timer.
        if(config.getCurrentPasscode() == null){
            setResult(RESULT_OK);
            finish();
        }
        else
            SkyTimer.getInstance().resetTimer(this);
    }
}
