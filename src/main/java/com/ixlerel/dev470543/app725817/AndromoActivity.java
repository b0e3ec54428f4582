package com.ixlerel.dev470543.app725817;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout through the
 * setContentView() hook, then makes the layout's Toolbar (R.id.toolbar) the action bar, with the
 * Up arrow only when a parent screen can be reached. Once the screen is built and shown,
 * onDelayedAdLoad() runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of an activity's parent screens (getParentClassNamesArray()) is an
     * activity this app declares, so Up can lead there. A screen is never its own parent.
     */
    public static class NavigationHelper {

        /**
         * The style names the look the parent screen is drawn in; any declared parent can be
         * reached in each style, so only the declaration decides.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return findParentClassName(activity) != null;
        }

        /**
         * Returns the first listed parent other than this screen's own class that the manifest
         * declares, or null when there is none. Skipping the own class keeps Up from reopening the
         * same screen.
         */
        static String findParentClassName(AndromoActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class the manifest does
                    // not declare, which moves on to the next name.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared in the manifest, try the next one
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set before the toolbar is looked up by id.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            // The Up arrow shows only when the subclass reports a reachable parent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posted, so it runs after the subclass has built the screen and the first layout pass.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Shows the title on the toolbar, or as the window title when the screen has no toolbar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // The support action bar is null when the screen has no toolbar.
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends the options menu the subclass has inflated with inflater. hideMenu true keeps the menu
     * from being shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // With hideMenu true, super is never called and false is returned, so no menu shows.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back on a detail screen, otherwise to the parent screen, which is brought to the
     * front of its task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen goes back instead, so it returns to whichever screen opened it.
            if (isDetailActivity()) {
                onBackPressed();
                return true;
            }
            String parentClassName = NavigationHelper.findParentClassName(this);
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                // If the parent is already in the task, the screens above it are finished and the
                // parent is reused rather than opened a second time.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Up always closes this screen, even when no parent was found.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once the screen is built; the subclasses load their ad banners here.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; it must hold a Toolbar with id toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Fully qualified class names of the screens Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Background and icon colour once toolbar colours are known from a swatch; -1 means none. */
    protected abstract void onToolbarSwatchReady(int primarySwatch, int accentSwatch);
}
