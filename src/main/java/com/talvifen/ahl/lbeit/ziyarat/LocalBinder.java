/*
 * Wraps a service object in a Binder so a client in the same process can call it directly through
 * getService.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import android.os.Binder;

/**
 * Hands a client bound in the same process the instance the service gave it.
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
