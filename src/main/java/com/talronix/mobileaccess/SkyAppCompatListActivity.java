package com.talronix.mobileaccess;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity with ListActivity's list methods, working on the ListView whose id the
 * subclass gives from getListViewId. The content view must be set before they are used.
 */
public abstract class SkyAppCompatListActivity extends AppCompatActivity {

    /**
     * Kept here rather than read back from the ListView, which wraps it when headers are added.
     */
    private ListAdapter adapter;

    protected abstract int getListViewId();

    public ListView getListView() {
        return findViewById(getListViewId());
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        getListView().setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return adapter;
    }
}
