/*
 * Wraps a service in a weak reference so clients in the same process reach it with
 * serviceReference.get(), which returns null once the service has been collected.
 */
package com.lantavel.postmalonebestsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. Clients in the same
 * process read the service back from serviceReference. The reference is weak so a binder kept
 * by the system does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
