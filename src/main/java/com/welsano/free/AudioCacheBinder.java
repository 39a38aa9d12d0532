package com.welsano.free;

import android.os.Binder;

/**
 * The binder AudioCacheService returns from onBind: it hands the service to a client in the
 * same process.
 */
public class AudioCacheBinder<T> extends Binder {
    /**
     * The one object every getService call returns, for the binder's whole life.
     */
    private final T service;

    AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
