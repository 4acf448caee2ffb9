/*
 * Declares the controller contract for the scheduling screens: it switches between the four
 * fragment kinds, keeps the selected service, location and person indexes, and reports click usage
 * per screen.
 */
package com.zalnovio.app.pages.scheduling;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;

import java.util.HashMap;

public interface ISchedulingController
		extends
		IFragmentListController<ISchedulingPageData, ISchedulingPageData.ISchedulingFeedData> {

	public enum FragmentType {
		CONFIRMATION, TIME_SLOT, PREFERENCES, APPOINTMENTS
	}

	/**
	 * The translation map may be null; the appointments list passes null whenever it opens
	 * PREFERENCES.
	 */
	public void openNextFragment(FragmentActivity activity,
			FragmentType fragmentType, HashMap<String, String> translation);

	public void setCurrentServiceIndex(int index);

	public void setCurrentLocationIndex(int index);

	public void setCurrentPersonIndex(int index);

	public int getCurrentServiceIndex();

	public int getCurrentLocationIndex();

	public int getCurrentPersonIndex();

	public void sendClickUsage(int screen);

}
