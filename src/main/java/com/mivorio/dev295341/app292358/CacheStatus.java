package com.mivorio.dev295341.app292358;

import android.content.Context;

/**
 * State of one item in the audio cache, as shown in the lists and on the episode screens.
 */
public enum CacheStatus {
    NONE(R.string.cache_status_none),
    READY(R.string.cache_status_ready),
    QUEUED(R.string.cache_status_queued),
    DOWNLOADING(R.string.cache_status_downloading),
    DOWNLOADED(R.string.cache_status_downloaded),
    CANCELLED(R.string.cache_status_cancelled),
    ERROR(R.string.cache_status_error),
    PLAYING(R.string.cache_status_playing),
    STREAMING(R.string.cache_status_streaming),
    PAUSED(R.string.cache_status_paused),
    STOPPED(R.string.cache_status_stopped);

    private final int labelResId;

    CacheStatus(int labelResId) {
        this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }
}
