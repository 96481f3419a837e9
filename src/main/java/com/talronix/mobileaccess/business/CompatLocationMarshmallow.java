/*
 * Gets the location through Google Play services, asking for runtime location permission when
 * needed. getLocation refuses to run while airplane mode is on. Otherwise it stores the callback,
 * builds the client and connects at once if coarse or fine permission is already granted. If
 * neither is granted, it requests both, and the connection waits for onRequestPermissionsResult
 * with a matching code. onConnected reads the last known location, disconnects, and then either
 * delivers the location or shows the unavailable dialog. Whether location is switched on is only
 * checked after a failed connection.
 */
package com.talronix.mobileaccess.business;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class CompatLocationMarshmallow extends CompatLocation
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code used both when asking and when matching the result; results with any other code
     * are ignored.
     */
    private int REQUEST_LOCATION = 0;

    public CompatLocationMarshmallow(Context context, Activity thisActivity) {
        this.context = context;
        this.thisActivity = thisActivity;
    }

    @Override
    public void getLocation(LocationCallback callback) {
        // Unlike the Gingerbread variant, no up-front check that location is on; that case is
        // detected only in onConnectionFailed.
        if (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0 ) {
            showErrorDialog("Location cannot be found when Airplane Mode is enabled.  Please disable Airplane Mode to continue.", new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
            return;
        }

        mLocationCallback = callback;

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        checkLocationPermission();
    }

    private void checkLocationPermission() {
        // Either permission is enough: the request is made only when both coarse and fine are
        // missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_LOCATION) {
            // && binds tighter than ||. The request counts as denied when it was interrupted
            // with no results, when a single result is denied, or when both of two results are
            // denied. One grant out of two connects.
            boolean permissionsDenied = grantResults.length == 0 ||
                    grantResults.length == 1 &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                    grantResults.length == 2 &&
                    grantResults[0] != PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] != PackageManager.PERMISSION_GRANTED;
            if(permissionsDenied) {
               showErrorDialog("Permission is required to access your location in order to locate districts nearest you.");
            }
            else {
                // Connects the client built in getLocation, so getLocation must have run first or
                // this throws NullPointerException.
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location location = null;

        try {
            // A SecurityException is swallowed and leaves location null, which leads to the
            // unavailable dialog below.
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException ex) {
        }

        if(mGoogleApiClient != null){
            // The client is disconnected in every outcome, before the callback or the dialog.
            mGoogleApiClient.disconnect();
        }

        if(location != null){
            mLocationCallback.execute(location);
        }else {
            showErrorDialog("Location services are currently unavailable.  Please use a different method or try again later.");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is split into two cases: location switched off gives a dialog that
        // opens location settings, and anything else gives the generic unavailable message.
        if (!isLocationEnabled(thisActivity)) {
            showErrorDialog("Unable to find your location, please check to ensure location services are enabled.", new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            showErrorDialog("Location services are currently unavailable.  Please use a different method or try again later.");
        }
    }
}
