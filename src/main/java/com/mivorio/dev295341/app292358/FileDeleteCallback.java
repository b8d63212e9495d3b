package com.mivorio.dev295341.app292358;

/**
 * Result of deleting one cached file: the item is marked not cached and READY, and DELETED is
 * broadcast; a failure is broadcast as ERROR with a message.
 */
public class FileDeleteCallback {
    final AudioCacheService service;
    final String uri;
    final String path;

    public FileDeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onFinished(boolean deleted) {
        if (deleted) {
            service.setCached(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(uri, service.getString(R.string.cache_error_delete, path));
        }
    }
}
