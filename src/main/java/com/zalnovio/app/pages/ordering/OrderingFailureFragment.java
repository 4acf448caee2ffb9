/*
 * Shows the order-failure page at the submit step. It picks a failure message from the order's
 * error code, lets the user dial the active feed's delivery phone, and links back to the main
 * ordering fragment. The controller supplies both the order and the active feed. The error code is
 * read and then cleared on the order. If the view is created again, only the generic failure
 * message appears.
 */
package com.zalnovio.app.pages.ordering;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.data.Order;

import java.util.HashMap;

import org.json.JSONObject;

public class OrderingFailureFragment extends ConduitFragment {
	private static final String LMS_SORRY 						= "{$OrderingSorry}";
	private static final String LMS_FAILURE_MESSAGE 			= "{$OrderingFailureMessage}";
	private static final String LMS_BACK_TO_MENU 				= "{$OrderingBackToMenu}";
	
	private IOrderingController mController;
	/**
	 * Maps the four known checkout error codes to translation keys. Any other code leaves the
	 * generic failure message in place.
	 */
	private final HashMap<String, String> mErrorCodeMap;

	
	public OrderingFailureFragment(IOrderingController controller) {
		mController = controller;
		mErrorCodeMap = new HashMap<String, String>();
		
		mErrorCodeMap.put("CRT_CHECKOUT_STRIPE_INCORRECT_CVC", "{$OrderingCheckoutIncorrectCVC}");
		mErrorCodeMap.put("CRT_CHECKOUT_STRIPE_EXPIRED_CARD", "{$OrderingCheckoutExpiredCard}");
		mErrorCodeMap.put("CRT_CHECKOUT_STRIPE_INCORRECT_NUMBER", "{$OrderingCheckoutIncorrectNumber}");
		mErrorCodeMap.put("CRT_CHECKOUT_STRIPE_CARD_DECLINED", "{$OrderingCheckoutCardDeclined}");
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ordering_failure_page, container, false);	
		
		OrderingHeaderLayout headerLayout = (OrderingHeaderLayout)rootView.findViewById(R.id.ordering_header_layout);
		// The shared header marks the submit step as the current one.
		headerLayout.setStep(IOrderingController.Step.SUBMIT);
		
		TextView title = (TextView)rootView.findViewById(R.id.title);
		Utils.Strings.setTranslatedString(title, LMS_SORRY, getFeedOverrideTranslation());
		
		String failureMessage = LMS_FAILURE_MESSAGE;
		
		Order order = mController.getOrder(getActivity());
		if (order != null) {
			String errorCode = order.getErrorCode();
			// For example, the error code "CRT_CHECKOUT_STRIPE_EXPIRED_CARD" yields
			// "{$OrderingCheckoutExpiredCard}". A blank or unmapped code keeps
			// LMS_FAILURE_MESSAGE.
			if (!Utils.Strings.isBlankString(errorCode) && mErrorCodeMap.containsKey(errorCode)) {
				failureMessage = mErrorCodeMap.get(errorCode);
			}
			
			//clear the error code - it is single use
			order.setErrorCode(null);
		}
		
		TextView failureMessageText = (TextView)rootView.findViewById(R.id.failure_message);
		// The key is translated with the feed override and a null third argument. If the lookup
		// returns null, setText is skipped and the view keeps the text from the layout.
		String text = Utils.Strings.getTranslatedText(
				failureMessage, getFeedOverrideTranslation(), null);
		if (text != null) {
			// Turns each literal backslash-n pair in the translated text into a real line break.
			text = text.replace("\\n", "\n");
			failureMessageText.setText(text);
		}
		
		TextView phoneNumber = (TextView)rootView.findViewById(R.id.phone_number);
		ImageView phoneIcon = (ImageView)rootView.findViewById(R.id.phone_icon);
		
		String deliveryPhone = mController.getActiveFeed().getDeliveryPhone();
		Utils.Strings.setTextToTextView(deliveryPhone, phoneNumber);
		
		// A single listener is shared by the number text and the icon, so tapping either one dials
		// the same number.
		OnClickListener clicklListener = getPhoneClickListener(deliveryPhone);
		
		phoneNumber.setOnClickListener(clicklListener);
		phoneIcon.setOnClickListener(clicklListener);
		
		TextView backToMenu = (TextView)rootView.findViewById(R.id.back_to_menu);
		Utils.Strings.setTranslatedString(backToMenu, LMS_BACK_TO_MENU, getFeedOverrideTranslation());
		backToMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the main ordering fragment, passing false as the third argument.
				mController.openNextFragment(getActivity(), IOrderingController.FragmentType.MAIN, false);
			}
		});
		
		LayoutApplier.getInstance().applyColors(rootView);
		
		return rootView;
	}

	/**
	 * Builds a listener that opens the dialer prefilled with a tel: URI of the given number, and
	 * does nothing when the number is null. If no activity handles ACTION_DIAL, it logs the
	 * problem and shows a localized toast instead of letting the exception escape.
	 */
	private OnClickListener getPhoneClickListener(final String phoneNumber) {
		return new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (phoneNumber != null) {
					Intent phoneCall = new Intent(Intent.ACTION_DIAL);
					phoneCall.setData(Uri.parse("tel:" + phoneNumber));
					try {
						getActivity().startActivity(phoneCall);
					} catch (ActivityNotFoundException ne) {
						Utils.Log.i("Utils.Navigation", "handleActionUri: Unable to perform action: phone call");
						Toast.makeText(getActivity(), Injector.getInstance().inject(ILocalization.class).getTranslatedString(
								"{$ToastMessageActionNotSupported}", null, null), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}
	
	/**
	 * Returns the active feed's custom translation, which is passed to each translated string on
	 * this page.
	 */
	private JSONObject getFeedOverrideTranslation()
	{
		return mController.getActiveFeed().getCustomTranslation();
	}
}
