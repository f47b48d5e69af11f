/*
 * Subclasses supply the layout, the toolbar switch and the parent classes through abstract hooks,
 * and onCreate calls them in a fixed order. ParentChecker can answer isParentReachable by trying
 * to load each parent class name. The analytics, window colour and detail hooks are declared here
 * but never called by this class.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens. onCreate sets the content view and, when the screen enables it,
 * the layout's toolbar (R.id.toolbar) as the action bar, with Up shown when a parent screen is
 * reachable.
 */
public abstract class AndromoActivity extends FragmentActivity {

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, because the toolbar lookup searches the view this
        // hook installs. A layout without R.id.toolbar keeps the default action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // The action bar is read after setActionBar, so the Up flag is set on the bar
                // backed by the toolbar.
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * inflater and hasSearch are ignored, and the result is the platform's default for the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called with the colours of a toolbar image's swatch; the screens have no such image. */
    protected void onToolbarSwatchReady(int colorFromSwatch, int textColorFromSwatch) {
    }

    public void onDelayedAdLoad() {
    }

    /** Tells whether one of the screen's parent classes can be reached for Up navigation. */
    public static class ParentChecker {

        /**
         * theme is unused. The method returns true at the first name Class.forName can load; for
         * example, ["a.Missing", "a.Present"] gives true on the second name. An empty array gives
         * false.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }
}
