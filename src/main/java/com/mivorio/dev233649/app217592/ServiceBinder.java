package com.mivorio.dev233649.app217592;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the screens that bind to it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a bound screen's binder does not keep the service reachable. get() may return null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
