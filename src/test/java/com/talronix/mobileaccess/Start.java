/*
 * Builds MainActivity from a launcher intent and lets it start its first screen. That screen is
 * then built from the started intent and printed. The walk goes depth-first over the view tree,
 * printing each visible view that has text or an app resource id. Indentation shows the nesting,
 * so the output is a rough text picture of the opened screen.
 */
package com.talronix.mobileaccess;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in Robolectric from its launcher activity with the
 * stub servers up, and prints the screen it opens. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launcher() {
        System.out.println("Stub servers at " + AppTestSupport.server().getBaseUrl());
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.talronix.mobileaccess", MainActivity.class.getName());
        // create() alone is enough here, since the launcher starts its next screen during
        // onCreate.
        final Activity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        final Intent next = AppTestSupport.awaitStarted(main);
        final Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        AppTestSupport.await(() -> true);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class name comes from the started intent's component. An unknown class becomes
            // an unchecked exception, so the run fails with the cause attached.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        // An invisible view hides its whole subtree, so the walk stops here and skips its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            System.out.println(indent + view.getClass().getSimpleName() + " #" + view.getResources().getResourceEntryName(view.getId()));
        }
        // Children are indented two spaces more than their parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
