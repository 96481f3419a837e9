// Stand-in for Google Play services' LocationServices (the real one needs the Play services app):
// the API token and the fused location reader, which here reads the device's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
