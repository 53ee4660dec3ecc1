/*
 * Template for the app's screens: each subclass answers the abstract hooks, and the base calls
 * them at fixed points in the lifecycle. onCreate calls the setContentView hook first, then asks
 * isToolbarEnabled and isParentReachable. onPostCreate follows with onToolbarSwatchReady and then
 * onDelayedAdLoad. The static ParentHelper compares class names only. onOptionsItemSelected reuses
 * that reachability answer to turn the home button into an Up that finishes this screen.
 */
package com.lantavel.postmalonebestsong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate sets the subclass's content view and installs the toolbar
 * before the subclass looks up its views. Up (to the parent named in the manifest) is offered when
 * the parent lists this screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * True when this screen is one of the screens its parent lists, so Up leads back to it.
     */
    public static class ParentHelper {
        public boolean isReachable(AndromoActivity activity, String style) {
            // The match is on the fully qualified class name, so a renamed subclass must also be
            // renamed in its parent's array, or Up is no longer offered.
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the toolbar lookup below, which needs R.id.toolbar to be in
        // it.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            // getSupportActionBar is used without a check here, so a subclass that enables the
            // toolbar must have R.id.toolbar in its layout.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, once its controls exist. The toolbar's colour is the
     * theme's colorPrimary; -1 lets the subclass take the foreground from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs here rather than in onCreate, so the subclass has already found its views when
        // it is recoloured.
        onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The subclass has inflated its own menu; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Up returns to the parent screen the manifest names, bringing back the open one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // finish() removes this screen as well, because CLEAR_TOP only clears the screens
            // above an existing parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
