/*
 * Sets up the PodcastPreferences activity and drives it by taps: a row of the screen's list, then
 * a row of the dialog that row opens. The results are checked through getPlayMode, the stored
 * enable_analytics value and the appOptOut field.
 */
package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.analytics.tracking.android.ap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void chosenPlayModeIsReadBackAndUncheckingAnalyticsOptsOut()
    {
        final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ap.a(activity).b(false);
        // With nothing chosen yet, the play mode read back is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));

        // Row 0: the play mode list; pick its second entry, "Download, then play".
        tap(activity.getListView(), 0);
        // The play-mode row offers its choices in a dialog, taken here as the latest dialog
        // ShadowDialog recorded.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(dialog.getListView(), 1);
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        // Row 1: the analytics check box, checked by default.
        tap(activity.getListView(), 1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enable_analytics", true));
        assertTrue(ap.a(activity).appOptOut);
    }

    private static void tap(final ListView list, final int position)
    {
        // Passes the row's own view, position and id to performItemClick as a real tap would, then
        // idles the main looper so the dialog or preference change is in place before the next
        // assertion.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
