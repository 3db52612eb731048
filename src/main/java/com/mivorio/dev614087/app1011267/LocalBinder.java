package com.mivorio.dev614087.app1011267;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service. The reference is weak so a client holding the
 * binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been garbage collected, so clients must check for
	 * null.
	 */
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
