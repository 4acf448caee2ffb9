package com.zalnovio.app.e_commerce;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The payments in progress (store, cart, wishlist, ordering, donation): each flow registers itself under its
 * key while its payment page is open in the internal browser. The page ends on the
 * cimp://shouldclose?key_name=KEY&result=success|fail URL the flow gave it; the browser hands that URL here
 * and the result waits until the flow's screen is back (refresh() from its onResume).
 */
public class ECommerceManager {

	public interface ECommerceImplementer {
		boolean isActive();

		boolean sendInternalMessage(String uri);
	}

	private static final String SCHEME = "cimp";
	private static final String AUTHORITY_SHOULD_CLOSE = "shouldclose";
	private static final String KEY_NAME = "key_name";

	private static ECommerceManager mInstance;

	private final Map<String, ECommerceImplementer> mImplementers = new HashMap<String, ECommerceImplementer>();
	/**
	 * Arrival order; one waiting result per key, and a newer URL for the same key replaces the
	 * older one.
	 */
	private final Map<String, String> mMessages = new LinkedHashMap<String, String>();

	public static synchronized ECommerceManager getInstance() {
		if (mInstance == null) {
			mInstance = new ECommerceManager();
		}
		return mInstance;
	}

	public synchronized void setImplementer(String key, ECommerceImplementer implementer) {
		// A null implementer unregisters the key; its waiting result is dropped on the next
		// refresh.
		if (implementer == null) {
			mImplementers.remove(key);
		} else {
			mImplementers.put(key, implementer);
		}
	}

	/**
	 * @return true when the URL is the result of a payment in progress; it is delivered on the next refresh()
	 */
	public synchronized boolean sendInternalMessage(String uri) {
		Uri parsedUri = Uri.parse(uri);
		if (!SCHEME.equalsIgnoreCase(parsedUri.getScheme()) || !AUTHORITY_SHOULD_CLOSE.equalsIgnoreCase(parsedUri.getAuthority())) {
			return false;
		}
		String key = parsedUri.getQueryParameter(KEY_NAME);
		// A result for a key that is not registered is not kept, and false lets the browser treat
		// the URL like any other.
		if (key == null || !mImplementers.containsKey(key)) {
			return false;
		}
		mMessages.put(key, uri);
		return true;
	}

	/**
	 * Delivers the waiting results to their flows that are active.
	 */
	public void refresh() {
		List<ECommerceImplementer> implementers = new ArrayList<ECommerceImplementer>();
		List<String> messages = new ArrayList<String>();
		synchronized (this) {
			// Walks a copy because entries are removed inside the loop.
			for (String key : new ArrayList<String>(mMessages.keySet())) {
				ECommerceImplementer implementer = mImplementers.get(key);
				if (implementer == null) {
					mMessages.remove(key);
				} else if (implementer.isActive()) {
					implementers.add(implementer);
					messages.add(mMessages.remove(key));
				}
			}
		}
		// Delivered outside the lock, so a flow's handling of its result never runs while holding
		// the manager.
		for (int i = 0; i < implementers.size(); i++) {
			implementers.get(i).sendInternalMessage(messages.get(i));
		}
	}
}
