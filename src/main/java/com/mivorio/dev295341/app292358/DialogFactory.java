package com.mivorio.dev295341.app292358;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds the screens' managed dialog 0, the "about" box the common menu opens.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static Dialog createDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(aboutText(activity))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Refreshes the text each time the dialog is shown.
     */
    public static void prepareDialog(final Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(aboutText(dialog.getContext()));
        }
    }

    private static String aboutText(final Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version line stays empty.
        }
        return context.getString(R.string.about_message, context.getString(R.string.app_name), version == null ? "" : version);
    }
}
