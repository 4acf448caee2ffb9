/*
 * Maps interface classes either to a ready instance or to a binding that names an implementation
 * class, and inject resolves an interface through those two maps. A class binding creates its
 * object by reflection: through a constructor taking a Context when one was given, otherwise
 * through a no-argument constructor. A singleton binding caches its first object in mInstances.
 * Registering either kind for an interface removes the other kind, so the latest registration
 * wins. Every public method synchronizes on the one shared Injector.
 */
package com.zalnovio.app.core;

import android.content.Context;

import com.zalnovio.app.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's services: an interface is bound to an instance, or to an implementation class
 * that is created on the first inject (once, if bound as a singleton).
 */
public class Injector {

	private static final String TAG = "Injector";
	private static Injector mInstance;

	private final Map<Class<?>, Object> mInstances = new HashMap<Class<?>, Object>();
	private final Map<Class<?>, Binding> mBindings = new HashMap<Class<?>, Binding>();

	private static class Binding {
		private Class<?> mImpl;
		private boolean mSingleton;
		private Context mContext;
	}

	public static synchronized Injector getInstance() {
		if (mInstance == null) {
			mInstance = new Injector();
		}
		return mInstance;
	}

	public synchronized <T> void registerInjection(Class<T> iface, Class<? extends T> impl, boolean singleton, Context context) {
		Binding binding = new Binding();
		binding.mImpl = impl;
		binding.mSingleton = singleton;
		binding.mContext = context;
		mBindings.put(iface, binding);
		// Drops any instance cached or registered earlier, so the next inject uses the new
		// binding.
		mInstances.remove(iface);
	}

	public synchronized <T> void registerInjection(Class<T> iface, T instance) {
		mBindings.remove(iface);
		mInstances.put(iface, instance);
	}

	/**
	 * @return the bound instance, or null if nothing is bound to the interface
	 */
	public synchronized <T> T inject(Class<T> iface) {
		Object instance = mInstances.get(iface);
		if (instance == null) {
			Binding binding = mBindings.get(iface);
			if (binding != null) {
				instance = create(binding);
				// Without the singleton flag nothing is cached, so every inject builds a new
				// object.
				if (binding.mSingleton) {
					mInstances.put(iface, instance);
				}
			}
		}
		return iface.cast(instance);
	}

	private Object create(Binding binding) {
		try {
			Constructor<?> constructor;
			Object instance;
			if (binding.mContext != null) {
				constructor = binding.mImpl.getDeclaredConstructor(Context.class);
				// setAccessible lets non-public constructors of implementation classes be called.
				constructor.setAccessible(true);
				instance = constructor.newInstance(binding.mContext);
			} else {
				constructor = binding.mImpl.getDeclaredConstructor();
				constructor.setAccessible(true);
				instance = constructor.newInstance();
			}
			return instance;
		} catch (Exception e) {
			Utils.Log.e(TAG, "Unable to create " + binding.mImpl.getName(), e);
			// A missing constructor, or one that throws, reaches the caller of inject as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
