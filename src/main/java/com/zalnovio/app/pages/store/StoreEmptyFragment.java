/*
 * Shows the empty-store screen using the shared no-items layout. It hides the keep-shopping button
 * and fills the title and description from two translation keys with the active feed's overrides.
 * It then loads the no-items icon from a raw resource before applying layout colors.
 */
package com.zalnovio.app.pages.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class StoreEmptyFragment extends ConduitFragment{

	/**
	 * Both keys are resolved through StoreUtils.setTranslatedString: the first fills the title and
	 * the second the description.
	 */
	private static final String LMS_STORE_ERROR_NOTHING_TO_BUY_YET =	 	"{$StoreErrorNothingToBuyYet}";
	private static final String LMS_STORE_ERROR_COME_BACK_SOON =	 		"{$StoreErrorComeBackSoon}";
	
	private final IStoreController mController;
	
	public StoreEmptyFragment(IStoreController controller) {
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.store_no_items, container, false);
		
		ImageView image = (ImageView) root.findViewById(R.id.no_items_image);
		TextView title = (TextView) root.findViewById(R.id.no_items_title);
		TextView desc = (TextView) root.findViewById(R.id.no_items_description);
		FrameLayout keepShopping = (FrameLayout)root.findViewById(R.id.keep_shopping_layout);
		// Hidden here, unlike the empty-cart screen, which shows this button in the same layout.
		keepShopping.setVisibility(View.GONE);
		
		StoreUtils.setTranslatedString(title, LMS_STORE_ERROR_NOTHING_TO_BUY_YET, getFeedOverrideTranslation());
		// getFeedOverrideTranslation is called once per string, so the controller is queried
		// twice.
		StoreUtils.setTranslatedString(desc, LMS_STORE_ERROR_COME_BACK_SOON,getFeedOverrideTranslation());
		
		// Unlike the empty cart's drawable, this icon comes from res/raw.
		int iconRes = R.raw.noitems;
		ImageLoader.getInstance().loadImage(image,iconRes);
		
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	/**
     * Gets feed's override translation.
     * @return A JSONObject containing the feed's translation.
     */
    protected JSONObject getFeedOverrideTranslation() {
    	// Null when the controller or its active feed is missing, so both strings get no feed
    	// override.
    	return (mController == null || mController.getActiveFeed() == null) 
    			? null : mController.getActiveFeed().getCustomTranslation();
    }
}
