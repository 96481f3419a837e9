/*
 * Abstract base for looking up the device location. Subclasses set context, thisActivity and
 * mLocationCallback, and implement getLocation. They share an error dialog whose OK button can
 * launch an intent and then finishes the activity. They also share a check of whether location is
 * turned on in system settings.
 */
package com.talronix.mobileaccess.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

public abstract class CompatLocation implements ActivityCompat.OnRequestPermissionsResultCallback {
    protected Context context;
    protected Activity thisActivity;
    protected LocationCallback mLocationCallback;

    public abstract void getLocation(LocationCallback callback);

    public void showErrorDialog(String message) {
        showErrorDialog(message, null);
    }

    public void showErrorDialog(final String message, final Intent intent) {
        // No dialog is shown once the activity is finishing, and finish is not called again.
        if(thisActivity.isFinishing()) {
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(message);
        // The dialog can't be dismissed, so OK is the only way out and it always finishes the
        // activity.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (intent != null) {
                    context.startActivity(intent);
                }
                thisActivity.finish();
            }
        });
        alertBuilder.show();
    }

    public boolean isLocationEnabled(Context context) {
        // On KitKat and later, any failure to read LOCATION_MODE counts as disabled. Older
        // versions count a null or empty provider list as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Exception ex) {
                return false;
            }
        } else {
            String mode = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(mode);
        }
    }

    /**
     * Does nothing by default, so a subclass that never requests permissions need not override it.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
