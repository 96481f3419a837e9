/*
 * Finds companies for a postal code entered through the platform search UI and lists them.
 * onCreate and onNewIntent both go through handleIntent. An ACTION_SEARCH intent's query is given
 * to SearchTask, and any other intent opens the search UI. SearchTask shows its own progress
 * dialog and calls findCompanies on a background thread. It then installs a CompanyListAdapter as
 * list adapter and click listener, or shows an alert. findCompanies, getSearchName and
 * getSearchTitle are protected hooks, so a subclass can change the lookup and the wording while
 * keeping this flow.
 */
package com.talronix.mobileaccess;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;
import com.talronix.mobileaccess.business.MobileEndpointModel.ZipCoordinates;
import com.talronix.mobileaccess.service.mobileEndpoints.GetCompaniesByLocation;
import com.talronix.mobileaccess.service.mobileEndpoints.GetZipCoordinates;

import java.util.ArrayList;

public class CompanyLocatePostalActivity extends SkyListActivity {

    /**
     * Holds its own ProgressDialog, so each search opens and closes only the dialog it created.
     */
    private class SearchTask extends AsyncTask<String, Void, CompanyListAdapter> {

        /**
         * Typed as this class so it can call findCompanies and getSearchName, which resolve to a
         * subclass's overrides when one is in use.
         */
        private CompanyLocatePostalActivity context;
        private ProgressDialog dialog;

        ArrayList<CompanyInfo> companies;

        public SearchTask(CompanyLocatePostalActivity cxt) {
            context = cxt;
        }

        protected CompanyListAdapter doInBackground(String... params) {

            final String query = params[0];

            try {
                companies = context.findCompanies(query);
                // A non-null list becomes an adapter, and an empty list gets a fresh empty adapter
                // whose count of 0 triggers the no-results alert. A null list or a caught
                // exception makes this return null, which shows the network-issue alert. The
                // exception is first recorded with Crashlytics.
                if (companies != null) {
                    if (!companies.isEmpty()) {
                        return new CompanyListAdapter(context, companies);
                    } else {
                        return new CompanyListAdapter(context, new ArrayList<>());
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }

        protected void onPreExecute() {
            dialog = ProgressDialog.show(context, "", "Searching, Please wait...", true);
        }

        protected void onPostExecute(CompanyListAdapter adapter) {

            // Once the activity is finishing, no dialog or list change is attempted.
            if (context.isFinishing()) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (adapter != null) {
                context.setListAdapter(adapter);
                context.getListView().setOnItemClickListener(adapter);
                if (adapter.getCount() == 0) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    // With the base hooks this reads "No results were found for your district
                    // postal code search."
                    dialogBuilder.setMessage("No results were found for your district " + context.getSearchName() + " search.");
                    dialogBuilder.setCancelable(false);
                    // A null listener means OK only closes the alert. The activity stays open, and
                    // the menu's search item lets the user try another query.
                    dialogBuilder.setPositiveButton("OK", null);
                    dialogBuilder.show();
                }
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setMessage("Encountered issue with network response. Please try again.");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("OK", null);
                dialogBuilder.show();
            }
        }
    }

    /**
     * The postal code is first turned into coordinates, and those feed the location lookup. When
     * the postal lookup returns null, so does this, and the user sees the network-issue message.
     */
    protected ArrayList<CompanyInfo> findCompanies(String query) throws Exception {
        // Both network calls run on SearchTask's background thread, because findCompanies is only
        // called from doInBackground.
        ZipCoordinates zip = GetZipCoordinates.MakeRequest(query);
        return zip != null ? GetCompaniesByLocation.MakeRequest(zip.getLatitude(), zip.getLongitude()) : null;
    }

    /** Names the search in the "no results" message. */
    protected String getSearchName() {
        return "postal code";
    }

    /** Names the search in the title. */
    protected String getSearchTitle() {
        return "Postal Code";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the base hook the title becomes " Districts By Postal Code"; a subclass changes it
        // through getSearchTitle.
        this.setTitle(" Districts By " + getSearchTitle());

        setContentView(R.layout.companylist);

        registerToolBar();

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Replacing the stored intent keeps getIntent in step with the newest search, and each
        // ACTION_SEARCH intent starts a fresh SearchTask.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            new SearchTask(this).execute(query);
        }
        else {
            // Any launch without a search action opens the search UI so the user can type a query.
            onSearchRequested();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.companies_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.companies_search:
                onSearchRequested();
                return true;
            case R.id.companies_exit:
                // logout is inherited and is not defined in this class.
                logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 with RESULT_OK from a later screen is passed back, and this list closes.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected int getListViewId() {
        return R.id.list;
    }
}
