package com.ixlerel.dev470543.app725817;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client
 * that outlives the service reads null.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // Weak only, so the binder does not keep a destroyed service in memory.
        serviceRef = new WeakReference<>(service);
    }
}
