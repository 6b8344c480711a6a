package com.dalrovik.rayvnny;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar, and
 * offers the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Delay, in milliseconds, between onCreate and onDelayedAdLoad.
     */
    private static final long AD_DELAY_MILLIS = 1000;

    /** Says whether a screen can navigate up to a parent screen of the app. */
    public static class ParentChecker {
        /** True when the screen's parent list names another screen of the app. */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Parent entries are relative to the package. An entry naming this screen itself does
            // not count, so an empty list, or one naming only this screen, gives false.
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Must set the screen's layout. onCreate calls it before looking up R.id.toolbar, so the
     * toolbar has to be in that layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called once the toolbar's colours are known; -1 where the screen keeps its theme's. */
    protected void onToolbarSwatchReady(int windowColor, int swatchColor) {
    }

    /** Called a moment after the screen starts, so ads load after its content. */
    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so the retained object always comes from onRetainCustomNonConfigurationInstance.
     * Subclasses override that method instead; its default keeps nothing.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // A layout without R.id.toolbar keeps the window's own action bar. The up arrow shows on a
        // detail screen or one with a reachable parent.
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                if (getActionBar() != null) {
                    getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
        // Posted to the looper of the thread running onCreate, so the hook runs on that thread one
        // second later.
        new Handler().postDelayed(this::onDelayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 means the theme's colour is kept. Both arguments always get the same value here.
        int color = getHandleCustomWindowColor() ? ThemeAttributes.getColor(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(color, color);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Finishes the options menu that a screen has inflated; the flag asks for a search item. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean search) {
        // The base ignores the inflater and the search flag and returns the platform default.
        return super.onCreateOptionsMenu(menu);
    }
}
