package com.mivorio.dev295341.app292358;

/**
 * Attached to the service's cache map; passes each item status change on as a STATUS_CHANGE
 * broadcast.
 */
public class CacheListener {
    final AudioCacheService service;

    public CacheListener(AudioCacheService service) {
        this.service = service;
    }

    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatus(uri, status);
    }
}
