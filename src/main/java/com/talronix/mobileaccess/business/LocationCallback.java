/*
 * Single-method callback through which location lookups deliver a found Location.
 */
package com.talronix.mobileaccess.business;

import android.location.Location;

public interface LocationCallback {
    void execute(Location location);
}
