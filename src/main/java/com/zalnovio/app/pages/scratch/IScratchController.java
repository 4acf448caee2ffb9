/*
 * Contract for the scratch-card page controller: on top of the page-data controller, it navigates
 * between scratch screens by type and records click and prize-interaction usages.
 */
package com.zalnovio.app.pages.scratch;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

public interface IScratchController extends IController<IScratchPageData>{

	public enum ScratchFragmentType {
		MAIN,
		CODE,
		SCRATCH,
		THANK_YOU,
		CARD_INFO,
		PRIZE_LIST,
		REDEEM_PRIZE
	}
	public void sendClickUsage(int type);
	/**
	 * Callers in these files pass null for filePath and -1 for position when there is no prize
	 * image or list entry.
	 */
	public void openNextFragment(FragmentActivity act, ScratchFragmentType type,
			String filePath, int position, boolean addToBackStack, boolean animate);
	
	public void prizeInteractionUsage(int interaction, int redeem);

}
