/*
 * Drives the accounts list with one saved account through each way out of the screen, on a single
 * activity in a fixed order. A row tap opens WebViewActivity for that account, and the context
 * menu's edit opens the credentials form. The options menu opens the locate and settings screens,
 * and the third child of the list's parent sends a VIEW intent to the privacy policy. Removal asks
 * first, then empties the list and storage and starts the deregistration service. Each
 * getNextStartedActivity call takes the queued intent, so every check reads only what its own
 * action started.
 */
package com.talronix.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talronix.mobileaccess.business.SkyConfig;
import com.talronix.mobileaccess.business.SkyConnection;
import com.talronix.mobileaccess.service.DeregistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Job 15: the accounts list: open, edit, delete, add, settings and the privacy policy link.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsListTest {

    @Test
    public void useTheAccountsList() throws Exception {
        // The account is stored before the activity is built, so the list loads with exactly one
        // row.
        final SkyConnection amy = AppTestSupport.saveAccount("Lakeside", 0, "amy", "apple1");
        final ConnectionsActivity list = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        final ListView rows = list.getListView();
        // populateItems makes the ListView lay out its rows, so getChildAt(0) returns a view
        // instead of null.
        shadowOf(rows).populateItems();
        // An item of the row's context menu.
        final ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(rows.getChildAt(0), 0, 0);
        // The menu item overrides getMenuInfo to hand back the row's info, because
        // onContextItemSelected reads the chosen row from it; the same item is reused for removal
        // by changing its id.
        final RoboMenuItem edit = new RoboMenuItem(R.id.edit_item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        };

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // new SkyConnection(next) rebuilds the account from the intent's extras, so the user name
        // shows which row was opened.
        assertEquals("amy", new SkyConnection(next).getUserName());
        assertTrue(list.onContextItemSelected(edit));
        next = shadowOf(list).getNextStartedActivity();
        assertEquals(CompanyCredentialsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(amy.getConnectionID(), new SkyConnection(next).getConnectionID());
        assertTrue(shadowOf(list).clickMenuItem(R.id.connections_add));
        assertEquals(CompanyLocateActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(list).clickMenuItem(R.id.connections_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        ((ViewGroup) rows.getParent()).getChildAt(2).performClick();
        next = shadowOf(list).getNextStartedActivity();
        // Only the action and the end of the URL are checked, not the host.
        assertTrue(Intent.ACTION_VIEW.equals(next.getAction()) && next.getDataString().endsWith("/privacy-policy"));

        // Delete asks first, then drops the account and the device's registration for it.
        edit.setItemId(R.id.remove_item);
        assertTrue(list.onContextItemSelected(edit));
        // The positive button confirms the removal.
        AppTestSupport.awaitAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal completes asynchronously, so await keeps idling the main looper until the
        // adapter has no rows.
        AppTestSupport.await(() -> rows.getAdapter().getCount() == 0);
        assertTrue(new SkyConfig(list).getAllConnections().isEmpty());
        // The deregistration intent carries the account's identifier and URL path, read from the
        // saved account before it was removed.
        final Intent deregister = shadowOf(list).getNextStartedService();
        assertEquals(DeregistrationIntentService.class.getName(), deregister.getComponent().getClassName());
        assertEquals(amy.getConnectionIdentifier(), deregister.getStringExtra(DeregistrationIntentService.INTENT_EXTRA_CONN_ID));
        assertEquals(amy.getUrlPath(), deregister.getStringExtra(DeregistrationIntentService.INTENT_EXTRA_HOST_URL));
    }
}
