/*
 * A Binder that holds its service only weakly, so clients must check the reference for null before
 * each use.
 */
package com.fenvirel.noahwanitaku2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service to its clients; the weak reference lets a destroyed service go. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
