/*
 * Gets the location through Google Play services without asking for runtime permissions.
 * getLocation first requires location to be on and airplane mode to be off; each failed check
 * shows a dialog that opens the matching settings screen. Otherwise it builds a client and
 * connects. onConnected reads the last known location, disconnects and hands the location to the
 * callback. Any failure ends in the "unavailable" dialog.
 */
package com.talronix.mobileaccess.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class CompatLocationGingerbread extends CompatLocation
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private GoogleApiClient mGoogleApiClient;

    public CompatLocationGingerbread(Context context, Activity thisActivity) {
        this.context = context;
        this.thisActivity = thisActivity;
    }

    @Override
    public void getLocation(LocationCallback callback) {
        mLocationCallback = callback;

        if (!isLocationEnabled(thisActivity)) {
            // On OK, both early failures open the matching settings screen and finish the
            // activity.
            showErrorDialog("Unable to find your location, please check to ensure location services are enabled.", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }

        // The airplane flag is read with a default of 0, so a missing setting counts as off.
        if (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 ) {
            showErrorDialog("Location cannot be found when Airplane Mode is enabled.  Please disable Airplane Mode to continue.", new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
            return;
        }

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(@NonNull Bundle bundle) {
        Location location;

        try {
            // A null result, such as when no location is cached, is thrown as a SecurityException
            // so it takes the same disconnect-and-dialog path as a denied permission.
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(location == null){
                throw new SecurityException();
            }else{
                // The client is disconnected before the callback runs, so it is released even if
                // the callback throws.
                mGoogleApiClient.disconnect();
                mLocationCallback.execute(location);
            }
        } catch (SecurityException ex) {
            mGoogleApiClient.disconnect();
            showErrorDialog("Location services are currently unavailable.  Please use a different method or try again later.");
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The client is not disconnected here; tapping OK finishes the activity.
        showErrorDialog("Location services are currently unavailable.  Please use a different method or try again later.");
    }
}
