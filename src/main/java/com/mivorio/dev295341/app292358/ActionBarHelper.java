package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu set-up shared by the podcast screens. A screen's panel index is its
 * position in the launcher's panel list (R.array.activity_000_names); the same position gives its
 * title in R.array.activity_000_titles.
 */
public final class ActionBarHelper {

    /** The managed dialog the common "about" item opens; DialogFactory builds it. */
    static final int DIALOG_ABOUT = 0;

    private ActionBarHelper() {
    }

    /**
     * The panel index of the given screen, or -1 when it is not in the panel list.
     */
    public static int getThemeIndex(final Context context) {
        return findActivityIndex(context, context.getClass().getName());
    }

    /**
     * The panel index of a screen given by its full class name, or -1 when it is not listed.
     */
    public static int findActivityIndex(final Context context, final String className) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        final String prefix = context.getPackageName() + ".";
        for (int i = 0; i < names.length; i++) {
            if (className.equals(names[i]) || className.equals(prefix + names[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The panel's title; app_name for an index outside the panel list.
     */
    public static String getActivityTitle(final Context context, final int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }

    /**
     * The home button shows the given icon (the launcher's grid) and always leads back to the
     * launcher; showUp adds the "up" caret.
     */
    public static void setHomeButton(final ActionBar actionBar, final boolean showUp, final int iconId) {
        if (iconId != 0) {
            actionBar.setIcon(iconId);
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(showUp);
    }

    /**
     * Titles a list screen's bar with its panel title.
     */
    public static void applyTheme(final Activity activity, final ActionBar actionBar, final int index) {
        setTitle(actionBar, getActivityTitle(activity, index));
    }

    public static void setTitle(final ActionBar actionBar, final CharSequence title) {
        actionBar.setTitle(title);
    }

    /**
     * Re-applies the panel title when the screen starts again; a screen without a bar is skipped.
     */
    public static void refreshTheme(final ActionBar actionBar, final int index) {
        if (actionBar != null) {
            setTitle(actionBar, getActivityTitle(actionBar.getThemedContext(), index));
        }
    }

    public static void addCommonMenuItems(final MenuInflater inflater, final Menu menu) {
        inflater.inflate(R.menu.common_options_menu, menu);
    }

    /**
     * Handles the items every screen shares: home returns to the launcher, "about" opens dialog 0.
     * Returns false for any other item.
     */
    public static boolean handleMenuItem(final Activity activity, final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
            activity.finish();
            return true;
        }
        if (id == R.id.about) {
            activity.showDialog(DIALOG_ABOUT);
            return true;
        }
        return false;
    }
}
