/*
 * Robolectric tests for the three district searches of the add-account flow: by the device's
 * location, by postal code and by name. Location tests set up the GPS provider, fix and permission
 * through device(), then open the location screen by tapping the add-account list and replaying
 * the intent it starts. Postal and name searches are opened directly with an ACTION_SEARCH intent
 * carrying the query. Each test then reads either the first district from the screen's list
 * adapter or the message of the newest alert, and setUp calls server() before any screen sends a
 * request.
 */
package com.talronix.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 2 to 4: finding a district by location, postal code and name, with their errors. */
@RunWith(RobolectricTestRunner.class)
public class FindDistrictTest {

    /**
     * The Robolectric application; its shadow grants permissions, and its LocationManager is the
     * one device() configures.
     */
    private Application app;

    @Before
    public void setUp() {
        // Calls server() so the shared test server exists before any screen queries it.
        AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** Puts a GPS fix at the point, or turns location off when lat is NaN. */
    private void device(double lat, double lon, boolean permitted) {
        final LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // A NaN latitude turns the GPS provider off, which gives the "location unavailable" case;
        // the fix is still stored.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, !Double.isNaN(lat));
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Left ungranted, the location screen has to request permission, which
        // locationPermissionAnswers relies on.
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /** Taps "By Location" on the add-account screen and opens the screen it starts. */
    private CompanyLocateLocationActivity byLocation() {
        final CompanyLocateActivity locate = Robolectric.buildActivity(CompanyLocateActivity.class).setup().get();
        // Position 0 of the add-account list is "By Location"; the click only starts an intent, so
        // the intent is replayed into a new activity built here.
        locate.getListView().performItemClick(null, 0, 0);
        return Robolectric.buildActivity(CompanyLocateLocationActivity.class, AppTestSupport.awaitStarted(locate)).setup().get();
    }

    private static <T extends SkyListActivity> T search(Class<T> screen, String query) {
        // The query goes in SearchManager.QUERY on an ACTION_SEARCH intent, as a system search
        // would deliver it.
        final Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String firstDistrict(SkyListActivity screen) {
        // The adapter stays null until the results arrive, so this waits before reading item 0.
        AppTestSupport.await(() -> screen.getListAdapter() != null);
        return ((CompanyInfo) screen.getListAdapter().getItem(0)).getName();
    }

    private static String alert() {
        // Waits for the newest alert dialog and returns its message as plain text.
        return shadowOf(AppTestSupport.awaitAlert()).getMessage().toString();
    }

    @Test
    public void findByLocationListsNearestDistrictFirst() {
        device(43.08, -89.39, true);
        assertEquals("Lakeside School District", firstDistrict(byLocation()));
    }

    @Test
    public void findByLocationErrors() {
        // No device() call is made: airplane mode alone produces its message.
        ShadowSettings.setAirplaneMode(true);
        byLocation();
        assertEquals("Location cannot be found when Airplane Mode is enabled.  Please disable Airplane Mode to continue.", alert());
        ShadowSettings.setAirplaneMode(false);

        // Provider off through the NaN latitude, with permission granted.
        device(Double.NaN, 0, true);
        byLocation();
        assertEquals("Location services are currently unavailable.  Please use a different method or try again later.", alert());

        // A valid fix for which the search returns no districts.
        device(46.0038, -112.5348, true);
        byLocation();
        assertEquals("No results were found for your current location.", alert());
    }

    /** Both denied, or a single one denied, is refused; one grant of the two goes on. */
    @Test
    public void locationPermissionAnswers() {
        // Permission is withheld, so opening the screen requests it, as the next assertion checks.
        device(44.96, -89.63, false);
        final CompanyLocateLocationActivity screen = byLocation();
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        final String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        final int no = PackageManager.PERMISSION_DENIED;
        final String refused = "Permission is required to access your location in order to locate districts nearest you.";

        screen.onRequestPermissionsResult(0, asked, new int[]{no, no});
        assertEquals(refused, alert());
        ShadowAlertDialog.reset();
        // A single denied answer is refused too; the reset above lets alert() find this second
        // dialog rather than the first.
        screen.onRequestPermissionsResult(0, new String[]{asked[0]}, new int[]{no});
        assertEquals(refused, alert());

        // The coarse permission is also granted on the app, so the location read that follows the
        // mixed answer below is allowed.
        shadowOf(app).grantPermissions(asked[0]);
        screen.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED, no});
        assertEquals("North Ridge Unified School District", firstDistrict(screen));
    }

    @Test
    public void findByPostalCode() {
        assertEquals("Prairie View Schools", firstDistrict(search(CompanyLocatePostalActivity.class, "53590")));
    }

    @Test
    public void findByPostalCodeErrors() {
        // A postal code with no district gives the empty-results alert, while "00000" makes the
        // search end in the network-response alert.
        search(CompanyLocatePostalActivity.class, "59701");
        assertEquals("No results were found for your district postal code search.", alert());
        search(CompanyLocatePostalActivity.class, "00000");
        assertEquals("Encountered issue with network response. Please try again.", alert());
    }

    @Test
    public void findByName() {
        assertEquals("Riverbend Area Schools", firstDistrict(search(CompanyLocateNameActivity.class, "riverbend")));
        // An "&" stays part of the name searched for.
        assertEquals("Lakeside & Cascade Valley Schools", firstDistrict(search(CompanyLocateNameActivity.class, "Lakeside & Cascade")));
    }
}
