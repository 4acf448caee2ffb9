package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;

import com.zalnovio.app.core.Injector;

/**
 * A fragment of a page. When it resumes it puts its actions in the header (after clearing the header's
 * actions, unless it is a detail pane beside a list that keeps its own).
 */
public abstract class ConduitFragment extends Fragment {

	private boolean mClearActionsOnResume = true;

	public ConduitFragment() {
	}

	public void setClearActionsOnResume(boolean clearActionsOnResume) {
		mClearActionsOnResume = clearActionsOnResume;
	}

	@Override
	public void onResume() {
		super.onResume();
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		if (pageEnvironment != null) {
			if (mClearActionsOnResume) {
				pageEnvironment.emptyActions();
			}
			buildActions(pageEnvironment);
		}
	}

	/**
	 * Adds the fragment's actions to the header.
	 */
	protected void buildActions(IPageEnvironment pageEnvironment) {
	}
}
