package com.mivorio.dev674155.app715704;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself, through a weak reference
 * so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
