/*
 * Lets a local client reach its bound service through the binder.
 */
package com.TorteTro;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to local clients; it gives them the bound service. */
public class ServiceBinder<T extends Service> extends Binder {
  /**
   * A weak reference, so the binder does not keep the service alive; get() can return null once
   * the service is gone, and callers must check for that.
   */
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
