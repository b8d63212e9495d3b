package com.mivorio.dev295341.app292358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The episode screens title their bar through the panel list, and every screen's home button
 * leads back to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarHelperTest
{
    @Test
    public void panelTitlesComeFromTheLaunchersListAndHomeReturnsToIt()
    {
        final Activity activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        final int index = ActionBarHelper.findActivityIndex(activity, "com.mivorio.dev295341.app292358.Podcast17333");
        assertEquals("Podcast 17333", ActionBarHelper.getActivityTitle(activity, index));
        assertEquals(-1, ActionBarHelper.findActivityIndex(activity, "com.mivorio.dev295341.app292358.Podcast17333_Episode"));
        assertEquals(activity.getString(R.string.app_name), ActionBarHelper.getActivityTitle(activity, -1));

        assertTrue(ActionBarHelper.handleMenuItem(activity, new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, "")));
        final Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(SoundBoardActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
