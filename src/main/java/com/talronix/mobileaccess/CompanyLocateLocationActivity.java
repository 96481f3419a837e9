/*
 * Finds companies near the device's current location and lists them. onCreate picks a
 * CompatLocation implementation by SDK level, shows a "Locating" progress dialog and asks for a
 * location. The callback closes that dialog and, for a non-null location, starts SearchTask. The
 * task calls GetCompaniesByLocation off the main thread and installs the resulting
 * CompanyListAdapter as both list adapter and click listener. The vDialog field is shared by the
 * locating step and the task, and a RESULT_OK from a screen started with request code 0 is passed
 * back as this activity's result.
 */
package com.talronix.mobileaccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.talronix.mobileaccess.business.CompatLocation;
import com.talronix.mobileaccess.business.CompatLocationGingerbread;
import com.talronix.mobileaccess.business.CompatLocationMarshmallow;
import com.talronix.mobileaccess.business.LocationCallback;
import com.talronix.mobileaccess.business.MobileEndpointModel.CompanyInfo;
import com.talronix.mobileaccess.service.mobileEndpoints.GetCompaniesByLocation;

import java.util.ArrayList;

public class CompanyLocateLocationActivity extends SkyListActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The adapter is the task's only result; null stands for a failed request or a null company
     * list, and onPostExecute turns it into the network-issue message.
     */
    private class SearchTask extends AsyncTask<Location, Void, CompanyListAdapter> {
        private SkyAppCompatListActivity context;

        private SearchTask(SkyAppCompatListActivity cxt) {
            context = cxt;
        }

        ArrayList<CompanyInfo> companies;

        protected CompanyListAdapter doInBackground(Location... params) {
            // Only the first Location passed to execute is used.
            final Location location = params[0];
            CompanyListAdapter adapter = null;
            try {
                 companies = GetCompaniesByLocation.MakeRequest(location.getLatitude(), location.getLongitude());
                if (companies != null) {
                    adapter = new CompanyListAdapter(this.context, companies);
                }
            } catch (Exception e) {
                // The exception is printed and swallowed, so the adapter stays null and the user
                // sees the network-issue dialog.
                e.printStackTrace();
            }
            return adapter;
        }

        protected void onPreExecute() {
            // Assigns the activity's shared vDialog, replacing the locating dialog's reference, so
            // dismissDialog and onDestroy now close this one.
            vDialog = ProgressDialog.show(this.context, "", "Searching, Please wait...", true);
        }

        protected void onPostExecute(CompanyListAdapter adapter) {
            // dismissDialog does nothing once the activity is finishing, and the early return
            // below then skips every dialog and list update.
            dismissDialog();
            if (context.isFinishing()) {
                return;
            }
            if (vDialog != null && vDialog.isShowing()) {
                vDialog.dismiss();
            }
            if (adapter != null) {
                context.setListAdapter(adapter);
                context.getListView().setOnItemClickListener(adapter);
                if (adapter.getCount() == 0) {
                    // An empty list still becomes the adapter. The message's OK button finishes
                    // this screen through showDialog.
                    showDialog("No results were found for your current location.");
                }
            } else {
                showDialog("Encountered issue with network response. Please try again.");
            }
        }
    }

    private ProgressDialog vDialog;

    private CompatLocation mCompatLocation;

    /**
     * Kept so the anonymous click listener in showDialog can finish the activity, since this
     * inside that listener is the listener itself.
     */
    private Activity thisActivity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(" Districts nearest you");
        setContentView(R.layout.companylist);
        registerToolBar();
        // API 23 and above use CompatLocationMarshmallow, older releases use
        // CompatLocationGingerbread; both take the context and this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mCompatLocation = new CompatLocationMarshmallow(context, this);
        } else {
            mCompatLocation = new CompatLocationGingerbread(context, this);
        }
        vDialog = ProgressDialog.show(context, "", "Locating, Please wait...");
        mCompatLocation.getLocation(new LocationCallback() {
            @Override
            public void execute(Location lastLocation) {
                dismissDialog();
                // A null location ends the flow here: the dialog is already closed, no search runs
                // and no message is shown.
                if (lastLocation != null) {
                    new SearchTask(context).execute(lastLocation);
                }
            }
        });
    }

    private void dismissDialog() {
        if (context.isFinishing()) {
            return;
        }
        if (vDialog != null && vDialog.isShowing()) {
            vDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the permission outcome to the CompatLocation built in onCreate, so it is only
        // valid after onCreate has run.
        mCompatLocation.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 with RESULT_OK means a later step succeeded, so that success is passed
        // back and this screen closes.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void showDialog(final String message) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(message);
        // The dialog can't be cancelled, so the user must press OK, and OK always finishes this
        // activity.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                thisActivity.finish();
            }
        });
        dialogBuilder.show();
    }

    @Override
    protected int getListViewId() {
        return R.id.list;
    }
}
