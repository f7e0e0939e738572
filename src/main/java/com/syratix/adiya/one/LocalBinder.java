/*
 * Lets a client in the same process get the service object from onServiceConnected by casting the
 * binder and calling getService.
 */
package com.syratix.adiya.one;

import android.os.Binder;

/**
 * Hands a client bound in this process the service it wraps.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
