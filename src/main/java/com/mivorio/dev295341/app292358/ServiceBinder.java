package com.mivorio.dev295341.app292358;

import android.app.Service;
import android.os.Binder;

/**
 * Binder returned by the app's own services (AudioService, AudioCacheService). They run in the
 * app's process, so a bound client casts the binder and reads the service instance from it.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
