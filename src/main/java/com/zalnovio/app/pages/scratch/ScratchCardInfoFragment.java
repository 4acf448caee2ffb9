/*
 * Shows the info screen for the scratch card currently selected in the page data. It sets a
 * localized title and the current feed item's info text, inflating a left-to-right or
 * right-to-left layout according to the app setting. Analytics are sent each time the fragment
 * resumes.
 */
package com.zalnovio.app.pages.scratch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;

import org.json.JSONObject;

public class ScratchCardInfoFragment extends ConduitFragment {
	/**
	 * Source of page data; onCreateView dereferences its current content and that content's
	 * current feed item without null checks.
	 */
	private final IScratchController mController;
	private static final String LMS_SCRATCH_CARD_INFO_TITLE_KEY = "{$ScratchCard_CardInfoTitle}";
	
	public ScratchCardInfoFragment(IScratchController controller) {
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The direction is picked by choosing one of two separate layouts; both are expected to
		// hold the title and description views looked up below.
		boolean isRtlNeeded = Injector.getInstance().inject(IAppData.class).isRtl();
		
		View root = inflater.inflate(isRtlNeeded?R.layout.scratch_card_info_rtl:R.layout.scratch_card_info_ltr, container, false);
	
		final TextView titleView = (TextView) root.findViewById(R.id.title);
		JSONObject customTranslation = mController.getIPageData().getCustomTranslation();
		// The page's custom translation object goes along with the key, and the third argument is
		// left null.
		String translatedTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_CARD_INFO_TITLE_KEY, customTranslation, null);
		Utils.Strings.setTextToTextView(translatedTitle, titleView);
		
		IScratchPageData.IScratchFeedData details = mController.getIPageData().getCurrentContent();
		IScratchPageData.IScratchFeedItemData feedItem = details.getCurrentFeedItem();
		String infoText = feedItem.getInfo();

		final TextView feedInfo = (TextView) root.findViewById(R.id.description);
		Utils.Strings.setTextToTextView(infoText, feedInfo);
		
		// Colors are applied after both texts are set, across the whole inflated tree.
		LayoutApplier.getInstance().applyColors(root);
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sending from onResume rather than onCreateView means a return to this screen from the
		// back stack is reported again.
		Utils.Usages.sendScreenAnalytics("scratch.info_screen");
		Utils.Usages.sendAnalytics("scratch.cardinfo.view", "scratch.cardinfo", null, false);
	}


}
