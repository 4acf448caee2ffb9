package com.zalnovio.app.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zalnovio.app.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that groups soft-keyboard listeners by an activity key and detects keyboard changes
 * from layout height.
 */
public class KeyboardListenerManager {
	
	public static interface SoftKeyboardListener {
		public void onKeyBoardShown();
		public void onKeyboardHidden();
	}
	
	private final String TAG = this.getClass().getSimpleName();
	private static KeyboardListenerManager sInstance;
	HashMap<String, List<SoftKeyboardListener>> mListenersMap = new HashMap<String, List<SoftKeyboardListener>>();
	
	public static KeyboardListenerManager getInstance() {
		if (sInstance == null) {
			sInstance = new KeyboardListenerManager();
		}
		return sInstance;
	}
	
	/**
	 * The list for the key is created even when listener is null. Null and duplicate listeners are
	 * ignored.
	 */
	public void addSoftKeyboardListener(SoftKeyboardListener listener, String activityName) {
		List<SoftKeyboardListener> softKeyboardListeners;
		
		if (mListenersMap.containsKey(activityName)) {
			softKeyboardListeners = mListenersMap.get(activityName);
		} else {
			softKeyboardListeners = new LinkedList<SoftKeyboardListener>();
			mListenersMap.put(activityName, softKeyboardListeners);
		}
		
		if (null != listener && !softKeyboardListeners.contains(listener)) {
			softKeyboardListeners.add(listener);
		}
	}
	
	/**
	 * Unknown keys or listeners are ignored. An emptied list stays in the map until clear is
	 * called.
	 */
	public void removeSoftKeyboardListener(SoftKeyboardListener listener, String activityName) {
		
		if (mListenersMap.containsKey(activityName)) {
			List<SoftKeyboardListener> softKeyboardListeners = mListenersMap.get(activityName);
			if (null != listener && softKeyboardListeners.contains(listener)) {
				softKeyboardListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Notifies listeners registered to the specified key
	 * 
	 * @param close - true indicates that the keyboard was closed, while false indicates that the keyboard is being shown
	 * @param activityName - the key to use
	 */
	private void notifyKeyboardListeners(boolean close, String activityName) {
		Utils.Log.i(TAG, "Notifying listeners on keyboard state modify: " + (close ? "closed" : "Open"));
		
		if (!mListenersMap.containsKey(activityName)) {
			return;
		}
		
		List<SoftKeyboardListener> softKeyboardListeners = mListenersMap.get(activityName);
		// Listeners must not add or remove listeners for this key from inside a callback, because
		// the LinkedList iterator then throws ConcurrentModificationException.
		for (SoftKeyboardListener listener : softKeyboardListeners) {
			if (close) {
				listener.onKeyboardHidden();
			} else {
				listener.onKeyBoardShown();
			}
		}
	}
	
	/**
	 *  Add a content view that should notify it's listeners on keyboard state modification
	 * 
	 * @param contentView - The view to add. This view should be the root view of the Activity 
	 * @param activityName - A unique key that identifies the activity for which the view belongs
	 */
	public void addContentView(final View contentView, final String activityName) {
		// Each call adds another layout listener, so adding the same view twice notifies twice per
		// change.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// -1 marks that no baseline has been recorded yet; real differences are zero or more.
			private int previousHeightDiff = -1;
			@Override
			public void onGlobalLayout() {
				
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);
				// Height hidden below the visible frame. For example, with a 1920 root and a 1200
				// visible frame this gives 720 while the keyboard is up.
				int heightDiff = contentView.getRootView().getHeight() - (r.bottom - r.top);

				Utils.Log.d(TAG, "heightDiff: " + heightDiff + ", previousHeightDiff: " + previousHeightDiff);
				if (heightDiff != previousHeightDiff) {

					// The first layout only records the baseline; later changes notify the listeners
					if (-1 == previousHeightDiff) {
						previousHeightDiff = heightDiff;
					} else {
						// A shrinking difference means the keyboard went away, for example 720
						// back to 100. Growth counts as shown.
						boolean closed = (heightDiff < previousHeightDiff); 
						previousHeightDiff = heightDiff;
						notifyKeyboardListeners(closed, activityName);
					}
				}
			}
		});
	}
	
	/**
	 * After clear, the layout listener still fires, but notification returns early because the key
	 * is gone.
	 */
	public void clear(String activityName) {
		if (mListenersMap.containsKey(activityName)) {
			List<SoftKeyboardListener> softKeyboardListeners = mListenersMap.get(activityName);
			softKeyboardListeners.clear();
			mListenersMap.remove(activityName);
		}
	}

	/**
	 * Hides the keyboard for given activity.
	 * Note that the given activity's window must have focus in order for the keyboard to hide.
	 */
	public void hideKeyBoard(FragmentActivity activity) {
	    try {
	        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

	        if (Build.VERSION.SDK_INT < 11) {
	            // If the window has no focused view, the exception is caught and only logged
	            // below.
	            inputManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
	        } else {
	            // Hiding is attempted only when an editor is connected and some view holds focus.
	            if (inputManager.isAcceptingText()) {
	                View focused = activity.getCurrentFocus();
	                if (focused != null)
	                    inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	            }
	            // Applied even when nothing was hidden above, so the window also requests a hidden
	            // keyboard state.
	            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	        } 
	    } catch (Exception e) {
	        // Any failure is only logged.
	        Utils.Log.e(getClass().getSimpleName(), e.getMessage());
	    }
	}
}
