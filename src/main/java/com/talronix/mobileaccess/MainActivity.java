package com.talronix.mobileaccess;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.service.GooglePlayServices;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It shows nothing: it opens the first screen and finishes. The passcode screen is
 * put on top of that screen by SkyLifecycleHandler, which locks on the first start.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GooglePlayServices.checkAndSendNotifTokens(this);

        SkyConfig config = new SkyConfig(this);
        ArrayList<SkyConnection> connections = config.getAllConnections();

        // Accounts without a passcode go to passcode setup. Otherwise the same routing as after
        // an unlock: the only account, the accounts list, or adding a first account.
        Intent intent;
        if (connections.size() > 0 && config.getCurrentPasscode() == null) {
            intent = new Intent(this, PINSetupActivity.class);
        } else if (connections.size() == 1 && config.getRequirePassPrompted()) {
            intent = connections.get(0).getIntent(this, WebViewActivity.class);
        } else if (connections.size() > 0) {
            intent = new Intent(this, ConnectionsActivity.class);
        } else {
            intent = new Intent(this, CompanyLocateActivity.class);
        }
        startActivity(intent);
        // Finishing in onCreate means this activity is never started, so the first start the
        // lifecycle handler counts is the screen opened above.
        finish();
    }

    /**
     * Whether the app's task has left the foreground, i.e. the top running task shows another
     * package's activity (the home screen, for instance).
     */
    public static boolean isApplicationBroughtToBackground(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return !tasks.isEmpty()
                && !tasks.get(0).topActivity.getPackageName().equals(activity.getPackageName());
    }
}
