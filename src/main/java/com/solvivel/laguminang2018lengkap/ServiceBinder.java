/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive,
 * and get() may return null.
 */
package com.solvivel.laguminang2018lengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return; a bound client in the same process reads the service
 * from it.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
