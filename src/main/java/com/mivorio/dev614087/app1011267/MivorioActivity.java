package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through the setContentView() hook;
 * once the subclass has built its views, the action bar colours are handed to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar() is asked only after the layout is set. When there is no action bar
        // it returns null and nothing is hidden.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isToolbarEnabled()) {
            actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate and onStart, so the subclass's views exist when the
        // swatch is handed over.
        super.onPostCreate(savedInstanceState);
        // The action bar shows colorPrimary behind the text colour of the toolbar theme (-1 without
        // one).
        int background = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
        int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        int text = style != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, style)) : -1;
        onToolbarSwatchReady(background, text);
    }

    /**
     * Does nothing here. Note that -1 is also the ARGB value of opaque white, so a missing toolbar
     * theme and a white text colour arrive as the same value.
     */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when the ad service is ready to load ads later than onCreate; the ad stand-in never is.
     */
    public void onDelayedAdLoad() {
    }

    /** Ends the screens' onCreateOptionsMenu after they inflated their items; the flag has no use here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // Returns the platform's answer, which decides whether the menu is shown. The inflater is
        // not used here.
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether the app's theme (the app_theme string) is the one named. */
    public static class ThemeChecker {
        public boolean isTheme(Context context, String name) {
            // The comparison is case-sensitive, and a null name throws NullPointerException.
            return name.equals(context.getString(R.string.app_theme));
        }
    }
}
