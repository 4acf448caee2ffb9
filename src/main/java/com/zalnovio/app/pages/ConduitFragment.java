package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;

import com.zalnovio.app.core.Injector;

/**
 * A fragment of a page. When it resumes it puts its actions in the header (after clearing the header's
 * actions, unless it is a detail pane beside a list that keeps its own).
 */
public abstract class ConduitFragment extends Fragment {

	/**
	 * True by default. A detail pane beside a list sets it false so the list's header actions
	 * stay.
	 */
	private boolean mClearActionsOnResume = true;
	private IPageEnvironment.BackListener mBackListener;

	public ConduitFragment() {
	}

	public void setClearActionsOnResume(boolean clearActionsOnResume) {
		mClearActionsOnResume = clearActionsOnResume;
	}

	@Override
	public void onResume() {
		super.onResume();
		showInHeader();
	}

	/**
	 * Puts the fragment's actions and back handling in the header, as when it resumes.
	 */
	public void showInHeader() {
		// Without a page environment nothing goes to the header.
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnvironment != null) {
			if (mClearActionsOnResume) {
				// Clearing comes before building, so the previous fragment's actions do not stay
				// beside this one's.
				pageEnvironment.emptyActions();
			}
			buildActions(pageEnvironment);
			// Kept so that onPause only clears a back handler that this fragment set.
			mBackListener = getBackListener();
			if (mBackListener != null) {
				pageEnvironment.setBackHandler(mBackListener);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (mBackListener != null && pageEnvironment != null) {
			// Clears the handler outright, whichever one is set at that moment.
			pageEnvironment.setBackHandler(null);
		}
	}

	/**
	 * Adds the fragment's actions to the header.
	 */
	protected void buildActions(IPageEnvironment pageEnvironment) {
	}

	/**
	 * @return what handles back while the fragment shows, before the back stack does; null for nothing
	 */
	protected IPageEnvironment.BackListener getBackListener() {
		return null;
	}
}
