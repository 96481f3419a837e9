/*
 * Fetches a single location fix for an Activity and hands it to the subclass. getLocation first
 * calls startLocation, then registers a listener on each enabled provider, GPS and network. The
 * first fix from either listener cancels the timer, delivers the fix to gotLocation and
 * unregisters both listeners. If neither provider is enabled, gotLocation(null) is called at once.
 * Otherwise, after 20 s, GetLastLocation unregisters both listeners and posts the newer of the
 * providers' last-known locations, or null, to the UI thread. The listeners and the timer task
 * share lm, timer and the two enabled flags.
 */
package com.talronix.mobileaccess.business;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SkyLocation {
    /**
     * Created on the first getLocation call and reused by every later call.
     */
    LocationManager lm;
    /**
     * Refreshed on each getLocation call and read by GetLastLocation to decide which providers to
     * query; a failed check keeps the flag's earlier value.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Timer timer;
    private Activity context;

    public SkyLocation(Activity ctx)
    {
        context = ctx;
    }

    /**
     * requestLocationUpdates without a Looper delivers callbacks on the calling thread's Looper,
     * so these listeners call gotLocation directly, with no posting.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Cancelling here stops the fallback task if it has not yet started, so it cannot
            // deliver a second result.
            timer.cancel();

            gotLocation(location);

            // Both listeners are removed, so a later fix from the other provider does not call
            // gotLocation again.
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider,int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer.cancel();

            gotLocation(location);

            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider,int status, Bundle extras) {}
    };

    public void getLocation()
    {
        startLocation();

        if(lm == null)
            lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
        try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

        if (gps_enabled || network_enabled)
        {
            if (gps_enabled)
            {
                try
                {
                    // A minimum time and distance of 0 asks for every fix, though only the first
                    // one is used. A missing permission is swallowed here, which leaves only the
                    // timer fallback to deliver a result.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                }
                catch (SecurityException ignored) { }
            }

            if(network_enabled)
            {
                try {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                }
                catch (SecurityException ignored) { }
            }

            // After 20000 ms (20 s) without a fix, the timer falls back to last-known fixes. It
            // runs on the Timer's own thread, which is why its results are posted to the UI
            // thread. A timer left from an earlier call is cancelled so it cannot fire too.
            if (timer != null)
                timer.cancel();
            timer=new Timer();
            timer.schedule(new GetLastLocation(), 20000);
        }
        else
        {
            // With neither provider enabled, the result is delivered synchronously on the calling
            // thread and no timer is started.
            gotLocation(null);
        }
    }

    private class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // Cancelling from inside the task makes this run the timer's last, ending its thread.
            timer.cancel();
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);

            Location net_loc=null;
            Location gps_loc = null;

            if(gps_enabled)
            {
                try {
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                catch (SecurityException ignored) { }
            }

            if(network_enabled)
            {
                try {
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                catch (SecurityException ignored) { }
            }

            //if there are both values use the latest one
            if(gps_loc!=null && net_loc!=null){
                // The newer fix by getTime wins; if both times are equal, the network fix is used.
                if(gps_loc.getTime()>net_loc.getTime())
                    gotLocationThreaded(gps_loc);
                else
                    gotLocationThreaded(net_loc);
                return;
            }

            if(gps_loc!=null){
                gotLocationThreaded(gps_loc);
                return;
            }
            if(net_loc!=null){
                gotLocationThreaded(net_loc);
                return;
            }
            gotLocationThreaded(null);
        }
    }

    private void gotLocationThreaded(Location location)
    {
        context.runOnUiThread(new GotLocationRunnable(location));
    }

    private class GotLocationRunnable implements Runnable {
        private Location location;

        public GotLocationRunnable(Location location)
        {
            this.location = location;
        }

        public void run()
        {
            gotLocation(location);
        }
    }

    public abstract void gotLocation(Location location);
    /**
     * Runs at the start of every getLocation call, before any provider is checked, even when
     * neither provider is enabled and the result will be null.
     */
    public abstract void startLocation();
}
