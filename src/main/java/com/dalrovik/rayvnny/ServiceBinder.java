package com.dalrovik.rayvnny;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly so a bound client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service is collected, so callers must check.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
