/*
 * Shows the empty state of the donations page by inflating a layout, filling its title and two
 * subtitle views with localized strings, loading a bundled image and applying the app colors to
 * the inflated tree. Each string is looked up through the injected localization service, with the
 * active feed's custom translation passed as an override when the controller and its active feed
 * exist, and null otherwise.
 */
package com.zalnovio.app.pages.donations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

import org.json.JSONObject;

public class DonationEmptyFragment extends ConduitFragment {

	public static final String DONATION_NO_ITEMS_TITLE_KEY = "{$HtmlTextNoTabsTitleUser}";
	public static final String DONATION_NO_ITEMS_SUBTITLE_KEY = "{$HtmlTextNoTabsSubTitleUser}";
	public static final String DONATION_NO_ITEMS_SUBTITLE2_KEY = "{$HtmlTextNoTabsTextUser}";

	/**
	 * May be null; getFeedOverrideTranslation checks for this before using it.
	 */
	private final IDonationsController mController;

	public DonationEmptyFragment(IDonationsController controller) {
		super();
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		

		int layoutId = !DeviceSettings.isTablet() ? R.layout.donations_no_items : R.layout.donations_no_items;
		View root = inflater.inflate(layoutId, container, false);

		ImageView image	= (ImageView) root.findViewById(R.id.donation_no_items_image);
		TextView title = (TextView) root.findViewById(R.id.donation_no_items_title);
		TextView subtitle = (TextView) root.findViewById(R.id.donation_no_items_subtitle);
		TextView subtitle2 = (TextView) root.findViewById(R.id.donation_no_items_subtitle2);

		// A null argument map means no substitution parameters are passed for these three keys.
		title.setText(getFeedTranslatedString(DONATION_NO_ITEMS_TITLE_KEY, null));
		subtitle.setText(getFeedTranslatedString(DONATION_NO_ITEMS_SUBTITLE_KEY, null));
		subtitle2.setText(getFeedTranslatedString(DONATION_NO_ITEMS_SUBTITLE2_KEY, null));

		ImageLoader.getInstance().loadImage(image, R.raw.noitems); 

		// Runs last, after the texts and image are set, and covers the whole inflated tree.
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	/**
	 * Returns null when there is no controller or no active feed, so the lookup then gets no
	 * override object; getActiveFeed is called twice and must return the same feed both times.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return (mController != null && mController.getActiveFeed() != null)
				? mController.getActiveFeed().getCustomTranslation() : null;
	}
	
	/**
	 * Combines the fixed key, the feed override and the optional arguments in one call to the
	 * localization service.
	 */
	protected String getFeedTranslatedString(String stringKey, HashMap<String, String> args) {
		return Injector.getInstance().inject(ILocalization.class).getTranslatedString(stringKey, getFeedOverrideTranslation(), args);
	}
}
