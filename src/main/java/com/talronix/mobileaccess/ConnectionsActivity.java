/*
 * Shows the saved connections as a list and routes the user from it. Tapping a row opens that
 * connection in WebViewActivity, and the row's edit control or a long press opens a menu to edit
 * or delete it. The options menu adds a connection, opens settings or logs out. The list is
 * rebuilt from SkyConfig in every onResume, so changes made on other screens show on return, while
 * deletes go through the adapter's remove, which also deletes from SkyConfig. On creation a dialog
 * asks, only while the stored prompted flag is unset, whether the passcode is needed on every open
 * or only after the timeout.
 */
package com.talronix.mobileaccess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.business.SkyTimer;
import com.talronix.mobileaccess.service.GooglePlayServices;

import java.util.ArrayList;

public class ConnectionsActivity extends SkyListActivity {


	/**
	 * Binds SkyConnection items to connectionlistitem rows and also serves as the list's item
	 * click listener, so row taps read from the same items the rows display.
	 */
	private class ListAdapter extends ArrayAdapter<SkyConnection> implements
			AdapterView.OnItemClickListener {

		public ListAdapter(Context context) {
			super(context, R.layout.connectionlistitem);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given; only a null convertView inflates a new
			// layout.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.connectionlistitem, null);
			}
			SkyConnection entry = this.getItem(position);
			if (entry != null) {
				((TextView) convertView
						.findViewById(R.id.connectionlistitem_description))
						.setText(entry.getConnectionName());
				((TextView) convertView
						.findViewById(R.id.connectionlistitem_host))
						.setText(entry.getHostName());
				// The edit control calls openContextMenu instead of starting an edit, so the user
				// chooses edit or delete from connection_item_menu; the listener is set again each
				// time a recycled row is bound.
				convertView
						.findViewById(R.id.connectionlistitem_edit)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ConnectionsActivity.this.openContextMenu(v);
							}
						});
			}

			return convertView;
		}

		/**
		 * Deletes the connection from stored config before dropping it from the adapter, so the
		 * reload in the next onResume does not bring it back.
		 */
		@Override
		public void remove(SkyConnection item) {
			new SkyConfig(ConnectionsActivity.this).deleteConnection(item);
			super.remove(item);
		}

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// position indexes the adapter items, which follow the order getAllConnections
			// returned in the last onResume.
			SkyConnection conn = this.getItem(position);
			ConnectionsActivity.this.startActivity(conn.getIntent(
					ConnectionsActivity.this, WebViewActivity.class));
		}
	}

	/**
	 * The adapter starts empty here and onResume fills it. Registering the list view for context
	 * menus is what lets long presses reach onCreateContextMenu.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		this.setTitle("Accounts");
		this.setContentView(R.layout.connectionlist);

		this.registerToolBar();

		ListAdapter adapter = new ListAdapter(this);
		this.setListAdapter(adapter);

		this.getListView().setOnItemClickListener(adapter);
		this.registerForContextMenu(this.getListView());
		promptRequireOption();
	}



    /*
     *  Asks once whether the passcode is required every time the app opens
     *  or only after the configured timeout has passed.
     */
    protected void promptRequireOption() {
        SkyConfig config = new SkyConfig(this);
		// The flag is saved before the dialog is shown, so the question counts as asked even if
		// the screen closes without an answer.
		if(!config.getRequirePassPrompted()) {
            config.setRequirePassPrompted(true);
            final AlertDialog.Builder dialog = new AlertDialog.Builder(ConnectionsActivity.this);
            dialog.setTitle("Passcode Settings");
            // Plural depends on the current timeout: with 1 the text says "1 minute", with 5 it
            // says "5 minutes"; the positive button below follows the same rule.
            dialog.setMessage(String.format("Would you like Acme to require a passcode every time you open the application or only when you've been away for %d minute%s?" +
                    " Wait time can be adjusted from account settings.", config.getCurrentTimeout(), (config.getCurrentTimeout() == 1 ? "" : "s")));
            // Not cancelable, so back or an outside tap cannot dismiss it and one of the two
            // buttons must be chosen.
            dialog.setCancelable(false);
            dialog.setPositiveButton(String.format("After %s minute%s", config.getCurrentTimeout(), (config.getCurrentTimeout() != 1 ? "s" : "")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updatePasscodePreference(false);
                }
            });
            dialog.setNeutralButton("Right Away", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updatePasscodePreference(true);
                }
            });
            dialog.create().show();
        }
    }

    // saves requirePasscodeImmediately preference and restarts lifecycle activity counts
    private void updatePasscodePreference(boolean noWaitTime) {
        SkyConfig cfg = new SkyConfig(this);
        cfg.setRequirePasscodeImmediately(noWaitTime);

        // Any exception from the application cast or the lifecycle handler is ignored, so the
        // saved preference stands even when the counts are not reset.
        try {
        ((SkyApp)getApplication()).getLifecycleHandler().resetActivityCounts();
        } catch (Exception e) {
            // Intentionally blank.
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.connections_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Add and settings both start their screens with request code 0, which onActivityResult
		// handles the same way for either.
		switch (item.getItemId()) {
		case R.id.connections_add:
			this.showAdd();
			return true;
		case R.id.connections_settings:
			this.showSettings();
			return true;
		case R.id.connections_exit:
			this.logout();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		// Restarts the inactivity timer, then reloads every stored connection; clearing first
		// keeps the previous load from being listed twice.
		super.onResume();
		SkyTimer.getInstance().resetTimer(this);
		ListAdapter adapter = (ListAdapter) this.getListAdapter();
		adapter.clear();
		SkyConfig config = new SkyConfig(this);
		ArrayList<SkyConnection> all = config.getAllConnections();
		for (SkyConnection conn : all) {
			adapter.add(conn);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from either child started with code 0 finishes this screen and passes OK
		// back to whatever started it.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			super.setResult(RESULT_OK);
				this.finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.connection_item_menu, menu);
		// The cast to AdapterContextMenuInfo gives the row position, whose connection name becomes
		// the menu header.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(((ListAdapter) this.getListAdapter()).getItem(
				info.position).getConnectionName());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.remove_item:
			this.handleDelete(item);
			return true;

		case R.id.edit_item:
			this.handleEdit(item);
			return true;
		}

		// Other ids return false so normal context-menu processing carries on.
		return false;
	}

	/**
	 * Opens CompanyCredentialsActivity for the connection under the menu, using the intent that
	 * connection builds.
	 */
	private void handleEdit(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		SkyConnection conn = ((ListAdapter) this.getListAdapter())
				.getItem(info.position);
		this.startActivity(conn.getIntent(this,
				CompanyCredentialsActivity.class));
	}

	/**
	 * The menu position is read only when Delete is pressed, not when the dialog opens; item is
	 * final so the listener can reach it.
	 */
	private void handleDelete(final MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm Delete");
		builder.setMessage("Are you sure you want to delete this account?");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo();
				ListAdapter adapter = (ListAdapter) ConnectionsActivity.this
						.getListAdapter();
				SkyConnection conn = adapter.getItem(info.position);
				//unregister notifications for the user
				GooglePlayServices.removeNotifToken(context, conn);
				// The adapter's remove deletes the connection from config as well as from the
				// list.
				adapter.remove(conn);
			}
		};
		builder.setPositiveButton("Delete", listener);
		// Cancel has no listener, so it only dismisses the dialog.
		builder.setNeutralButton("Cancel", null);
		builder.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void showAdd() {
		Intent add = new Intent(this, CompanyLocateActivity.class);
		this.startActivityForResult(add, 0);
	}

	private void showSettings() {
		Intent settings = new Intent(this, SettingsActivity.class);
		this.startActivityForResult(settings, 0);
	}

    /**
     * Takes a View so it can serve as a click handler; the page opens in whatever app handles
     * ACTION_VIEW.
     */
    public void viewPrivacyPolicy(View v) {
        String PRIVACY_POLICY_URL = "https://www.company.example/privacy-policy";
        Uri url = Uri.parse(PRIVACY_POLICY_URL);
        Intent privacyIntent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(privacyIntent);
    }

	protected int getListViewId() {
		return R.id.list;
	}

}
