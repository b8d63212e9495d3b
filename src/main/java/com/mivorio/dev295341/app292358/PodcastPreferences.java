package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings every podcast screen opens: how tapped tracks are played, and the analytics
 * opt-out.
 */
public class PodcastPreferences extends SherlockPreferenceActivity {

    /** Holds PlayMode.name(). */
    static final String KEY_PLAY_MODE = "play_mode";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
        Analytics.addAnalyticsPreferences(this);
    }

    /**
     * The chosen play mode; STREAM until one is chosen.
     */
    public static PlayMode getPlayMode(final Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        try {
            return PlayMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayMode.STREAM;
        }
    }
}
