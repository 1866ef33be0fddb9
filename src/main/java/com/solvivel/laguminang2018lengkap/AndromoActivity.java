/*
 * Base class that fixes the setup order for the app's screens. onCreate calls the abstract
 * setContentView() hook first, then either hides the action bar or turns on its Up arrow according
 * to isParentReachable(). onPostCreate reads the toolbar colours from theme attributes and passes
 * them to onToolbarSwatchReady. It then posts onDelayedAdLoad to the window's message queue. Up
 * navigation finds the parent the same way the arrow check does, through getParentClass on the
 * first name from getParentClassNamesArray(), so a screen whose parent cannot load shows no arrow.
 */
package com.solvivel.laguminang2018lengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content view comes from the setContentView() hook, the action
 * bar shows the title and an Up button to the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, the first of its parent class names, exists. */
    public static class ParentChecker {
        public boolean isAvailable(AndromoActivity activity, String theme) {
            return getParentClass(activity) != null;
        }
    }

    /**
     * Returns null when the name array is null or empty, when the name does not load, or when the
     * loaded class is not an Activity. Only the first name is tried, so later entries never act as
     * fallbacks.
     */
    private static Class<?> getParentClass(AndromoActivity activity) {
        String[] parents = activity.getParentClassNamesArray();
        if (parents == null || parents.length == 0) {
            return null;
        }
        try {
            Class<?> parent = Class.forName(parents[0]);
            return Activity.class.isAssignableFrom(parent) ? parent : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return getParentClass(this) != null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen's views exist, with the toolbar's colour and text colour. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the action bar is looked up, so a subclass that calls
        // super.onCreate first can find its views right after that call.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        // A theme id of 0 means the toolbar_theme attribute did not resolve. In that case -1 is
        // passed in place of a text colour.
        int textColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), textColor);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Adds nothing of its own; true shows the menu that the screen inflated. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance to the
                // front and removes the screens above it, instead of stacking a new copy. This
                // screen then finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
