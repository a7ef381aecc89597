package com.mivorio.dev674155.app715704;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every page: lays out the page's content with its toolbar, offers Up to the list that
 * holds the page, and reports the page view to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent list holds it, so that Up can return to that list.
     */
    public static class ParentChecker {
        /** The theme name tells which parent layout is meant; every page here uses "material". */
        public boolean isReachable(Activity activity, String theme) {
            return activity instanceof MivorioActivity && Arrays.asList(
                    ((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }

    /** Sets the page's layout, which holds a Toolbar with id toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the list that holds this page. */
    public abstract String[] getParentClassNamesArray();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** The toolbar's colour (and a text colour, -1 for the theme's) is known; pages tint their views. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
    }

    /** The toolbar's colour is known once the page has set up its views in its own onCreate. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            TypedValue color = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
            onToolbarSwatchReady(color.data, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Pages inflate their own menu first, then pass it here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // the parent list started this page, so it lies right below it
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
