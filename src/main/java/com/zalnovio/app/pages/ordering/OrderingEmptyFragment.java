/*
 * Builds the page shown when there is nothing to order yet. It inflates a fixed layout, hides the
 * keep-ordering block, fills the title and description from translation keys, loads a bundled icon
 * and applies the theme colors. The controller is only read to find the active feed's custom
 * translations, which override the default texts.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class OrderingEmptyFragment extends ConduitFragment {
	private final IOrderingController mController;
	
	public OrderingEmptyFragment(IOrderingController controller) {
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ordering_no_items, container, false);
		
		ImageView image = (ImageView)rootView.findViewById(R.id.no_items_image);
		TextView title = (TextView)rootView.findViewById(R.id.no_items_title);
		TextView description = (TextView)rootView.findViewById(R.id.no_items_description);
		FrameLayout keepOrdering = (FrameLayout)rootView.findViewById(R.id.keep_ordering_layout);
		
		// The keep-ordering block is hidden on this page whatever the controller's state.
		keepOrdering.setVisibility(View.GONE);
		
		Utils.Strings.setTranslatedString(title, "{$OrderingErrorNothingToOrderYet}", getFeedOverrideTranslation());
		Utils.Strings.setTranslatedString(description, "{$OrderingErrorComeBackSoon}", getFeedOverrideTranslation());
		
		// The icon is a raw resource bundled with the app, so it does not depend on the feed.
		int iconRes = R.raw.noitems;
		
		ImageLoader.getInstance().loadImage(image, iconRes);
		
		LayoutApplier.getInstance().applyColors(rootView);
		
		return rootView;
	}
	
	/**
	 * Returns null when the controller or its active feed is null. Otherwise it returns the feed's
	 * custom translation object, which is passed to both translated strings.
	 */
	protected JSONObject getFeedOverrideTranslation()
	{
		return mController != null && mController.getActiveFeed() != null ?
					mController.getActiveFeed().getCustomTranslation() : null;
	}
}
