/*
 * Shows the screen where the user picks delivery or take-out for the current order. Both choices
 * set the order's take-away flag and then ask the controller to open the DELIVERY_DETAILS
 * fragment. The active feed's custom translation, when present, overrides the translated titles.
 * The delivery label gets a smaller, recoloured price suffix when the feed's shipping price is
 * above zero.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;

import org.json.JSONObject;

public class OrderingDeliveryOptionsFragment extends ConduitFragment {

	public final static String LMS_CHOOSE_DELIVERY = "{$OrderingChooseDeliveryTitle}";
	private static final String LMS_DELIVERY = "{$OrderingDeliveryTitle}";
	private final IOrderingController mController;
	/**
	 * Assigned in onCreateView. Both click listeners use it without a null check, so a missing
	 * order fails only when an option is tapped.
	 */
	private Order mOrder;

	public OrderingDeliveryOptionsFragment(IOrderingController controller) {
		mController = controller;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_choose_delivery_layout_rtl : R.layout.ordering_choose_delivery_layout,
				container, false);

		JSONObject feedOverrideTranslation = getFeedOverrideTranslation();
		// Falls back to "$" when the controller has no order.
		String currencySign = "$";
		mOrder = mController.getOrder(getActivity());
		if (mOrder != null) {
			currencySign = mOrder.getCurrencySign();
		}

		TextView textView = (TextView) root.findViewById(R.id.title);
		Utils.Strings.setTranslatedString(textView, LMS_CHOOSE_DELIVERY, feedOverrideTranslation);

		textView = (TextView) root.findViewById(R.id.delivery);
		String deliveryText =  Utils.Strings.getTranslatedText(LMS_DELIVERY, feedOverrideTranslation);
		SpannableString spannableString = new SpannableString(deliveryText);
		// The active feed is dereferenced here directly, although getFeedOverrideTranslation
		// allows it to be null.
		double priceValue = mController.getActiveFeed().getShippingPrice();
		if (priceValue > 0){
			// Formats with the default locale. A price of 3.5 becomes "3.50", and the suffix
			// becomes " (+$3.50)".
			String priceStr = String.format("%.2f", priceValue);
			priceStr = " (+" + currencySign + priceStr + ")";
			spannableString = new SpannableString( deliveryText + priceStr);
			// The +1 skips the suffix's leading space. For "Delivery" (length 8), the full text
			// "Delivery (+$3.50)" has length 17, so the spans cover indices 9 to 17, the part
			// "(+$3.50)".
			int start = deliveryText.length() + 1;
			int end = spannableString.length();
			int textSize = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_0);
			int color =  LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subTxt", "default");
			spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new AbsoluteSizeSpan(textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannableString);

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOrder.setTakeAway(false);
				mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_DETAILS, false);
			}
		});

		textView = (TextView) root.findViewById(R.id.take_out);

		Utils.Strings.setTranslatedString(textView, "{$OrderingTakeOutTitle}",
				feedOverrideTranslation);

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOrder.setTakeAway(true);
				mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_DETAILS, false);
			}
		});

		// Runs after the texts and spans are set, so the themed colours apply to the finished
		// views.
		LayoutApplier.getInstance().applyColors(root);

		return root;
	}

	private JSONObject getFeedOverrideTranslation() {
		final IOrderingPageData.IOrderingFeedData activeFeed = mController.getActiveFeed();
		// Returns null when there is no active feed, and the translation helpers then receive null
		// as the panel passes.
		return activeFeed != null ? activeFeed.getCustomTranslation() : null;
	}
}
