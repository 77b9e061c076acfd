/*
 * Hands a service to same-process clients; serviceRef.get() returns null once the service is
 * collected, so callers must check it.
 */
package com.lantevel.sholawatsedih;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Local binder of a same-process service; the service is held weakly so the binder cannot leak it. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
