/*
 * Preference category whose header view gets a black background and light gray text. The three
 * constructors only pass their arguments through.
 */
package com.talronix.mobileaccess;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SkyPreferenceCategory extends PreferenceCategory {
    public SkyPreferenceCategory(Context context){
        super(context);
    }

    public SkyPreferenceCategory(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public SkyPreferenceCategory(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(final ViewGroup parent){
        // The cast requires the parent's view to be a TextView, or a ClassCastException is thrown.
        final TextView title = (TextView)super.onCreateView(parent);
        title.setBackgroundColor(Color.BLACK);
        title.setTextColor(Color.LTGRAY);
        return title;
    }
}
