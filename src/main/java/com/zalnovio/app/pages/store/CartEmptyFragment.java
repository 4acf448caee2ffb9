/*
 * Shows the empty-cart screen. It inflates the shared no-items layout, shows a keep-shopping
 * button that pops the back stack, and sets the title from a translation key with the active
 * feed's overrides. It then hides the description and loads the empty-cart icon before applying
 * layout colors.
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

public class CartEmptyFragment extends ConduitFragment{

	/**
	 * Translation key passed to StoreUtils.setTranslatedString for the title.
	 */
	public static final String LMS_KEY_STORE_CART_IS_EMPTY =	 "{$StoreCartIsEmpty}";
	
	private final IStoreController mController;
	
	/**
	 * The controller may be null, in which case getFeedOverrideTranslation yields no override.
	 */
	public CartEmptyFragment(IStoreController controller) {
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.store_no_items, container, false);
		ImageView image = (ImageView) root.findViewById(R.id.no_items_image);
		TextView title = (TextView) root.findViewById(R.id.no_items_title);
		TextView desc = (TextView) root.findViewById(R.id.no_items_description);
		
		FrameLayout keepShoppingLayout = (FrameLayout)root.findViewById(R.id.keep_shopping_layout);
		// The same layout is used by the empty-store screen with this button hidden, so it is
		// shown explicitly here.
		keepShoppingLayout.setVisibility(View.VISIBLE);
		keepShoppingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Leaves the empty cart by popping the top back-stack entry of the host activity,
				// read at click time.
				getActivity().getSupportFragmentManager().popBackStack();
			
			}
		});
		StoreUtils.setTranslatedString(title, LMS_KEY_STORE_CART_IS_EMPTY, getFeedOverrideTranslation());
		desc.setVisibility(View.GONE);
		int iconRes = R.drawable.cart_empty;
		ImageLoader.getInstance().loadImage(image,iconRes);
		
		// Applied last, once the view content is set.
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	/**
     * Gets feed's override translation.
     * @return A JSONObject containing the feed's translation.
     */
    protected JSONObject getFeedOverrideTranslation() {
    	// Returns null when there is no controller or no active feed. getActiveFeed is called a
    	// second time to read the translation.
    	return (mController == null || mController.getActiveFeed() == null) 
    			? null : mController.getActiveFeed().getCustomTranslation();
    }
}
