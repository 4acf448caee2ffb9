/*
 * Shows the details of one donation item and runs its donation flow. onCreate takes the current
 * item from the controller's active feed, onCreateView picks a layout and binds views, and
 * updateUIByData fills them and wires the buttons. A donate click registers this fragment with
 * ECommerceManager under the "donation" key, opens a service URL in the internal browser and logs
 * an analytics record. sendInternalMessage then receives the result URI, switches the page to its
 * success state or logs a failure, and always unregisters the fragment. onCreate must run before
 * onCreateView because every later step reads mEntry.
 */
package com.zalnovio.app.pages.donations;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.donations.data.IDonationsPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationsDetailsFragment extends Fragment implements ECommerceManager.ECommerceImplementer {

	private static final String FAIL_URL_KEY = "failureUrl";
	private static final String SUCCESS_URL_KEY = "successUrl";
	private static final String FAIL_KEY = "fail";
	private static final String SUCCESS_KEY = "success";

	private static final String DONATION_RESPONDER = "donation";
	
	public static final String EMPTY_STRING = "";
	public static final String GLOBAL_APP_ID_KEY = "globalAppId";
	public static final String ID_KEY = "id";
	public static final String APP_VERSION_KEY = "appVersion";
	public static final String DEVICE_TYPE_KEY = "deviceType";
	public static final String PROVIDER_KEY = "provider";
	
	private static final String PARAMS_KEY = "params";
	public static final String DONATION_DONATE_NOW = "DONATION_DONATE_NOW";
	
	public static final String LMS_PARAM_SHARE_BUTTON_TEXT = "{$DonateShareButtonText}";
	public static final String LMS_KEYH_DONATE_NOW_TEXT = "{$DonateNowNormal}";
	public static final String LMS_PARAM_DONATE_WITH_PAYPAL_TEXT = "{$PaypalDonateNow}";
	public static final String LMS_PARAM_PAYPAL_IMAGE =	"paypalImage";
	
	public static final int PROVIDER_PAYPAL = 0;

	private IDonationsController mController;

	private TextView mTitle;
	private TextView mDonatePaypalText;
	private TextView mDonateNowText;
	private TextView mShareText;
	private TextView mDescription;
	private LinearLayout mDonateWithPaypalLayout;
	private LinearLayout mDonateNowLayout;
	private LinearLayout mShareLayout;
	
	private ImageView mMainImage;

	/**
	 * Set once in onCreate; every UI, donate and result step reads it, including its first payment
	 * provider.
	 */
	private IDonationsPageData.IDonationsItemData mEntry;

	public DonationsDetailsFragment(IDonationsController controller) {
		super();
		mController = controller;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires a non-null controller with an active feed; there is no null check here.
		mEntry = mController.getActiveFeed().getCurrentFeedItem();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tablet and RTL flags choose among four layouts, for example a phone in RTL gets
		// donations_page_details_item_rtl and an LTR tablet gets donations_multi_details_item.
		int layoutId = !DeviceSettings.isTablet() 
				? (Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.donations_page_details_item_rtl : R.layout.donations_page_details_item)
				: (Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.donations_multi_details_item_rtl : R.layout.donations_multi_details_item);
		View root = inflater.inflate(layoutId, container, false);

		mTitle = (TextView) root.findViewById(R.id.donation_details_title);
		mDescription = (TextView) root.findViewById(R.id.donationd_details_description);
		mDonateWithPaypalLayout = (LinearLayout) root.findViewById(R.id.donation_details_donate_with_paypal_button_layout);
		mDonateNowLayout = (LinearLayout) root.findViewById(R.id.donation_details_donate_now_button_layout);
		mShareLayout = (LinearLayout) root.findViewById(R.id.donation_details_share_button_layout);
		mDonatePaypalText = (TextView) root.findViewById(R.id.donation_details_donate_paypal_text);
		mDonateNowText = (TextView) root.findViewById(R.id.donation_details_donate_now_text);
		mShareText = (TextView) root.findViewById(R.id.donation_details_share_text);

		mMainImage	= (ImageView) root.findViewById(R.id.donation_details_main_image);

		updateUIByData();

		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		ECommerceManager.getInstance().refresh();
	}

	private void updateUIByData() {
		HashMap<String, String> translationParamMap = new HashMap<String, String>();
		// The paypalImage argument is passed as an empty string for the PayPal button text only.
		translationParamMap.put(LMS_PARAM_PAYPAL_IMAGE, EMPTY_STRING);

		mDonatePaypalText.setText(getFeedTranslatedString(LMS_PARAM_DONATE_WITH_PAYPAL_TEXT, translationParamMap));
		mDonateNowText.setText(getFeedTranslatedString(LMS_KEYH_DONATE_NOW_TEXT, null));
		mShareText.setText(getFeedTranslatedString(LMS_PARAM_SHARE_BUTTON_TEXT, null));


		// Only the first provider decides which button shows; an empty provider list makes get(0)
		// throw. Type 0 (PROVIDER_PAYPAL) shows the PayPal button and hides the generic one, while
		// any other type does the reverse.
		if (((IDonationsPageData.IDonationPaymentProvider) mEntry.getDonationsPayment().getDonationPaymentProviders().get(0)).getType() == PROVIDER_PAYPAL) {
			mDonateWithPaypalLayout.setVisibility(View.VISIBLE);
			mDonateNowLayout.setVisibility(View.GONE);
		}
		else {
			mDonateWithPaypalLayout.setVisibility(View.GONE);
			mDonateNowLayout.setVisibility(View.VISIBLE);
		}

		// A blank title, description or image hides its view instead of showing empty content.
		if (Utils.Strings.isBlankString(mEntry.getTitle()))
		{
			mTitle.setVisibility(View.GONE);
		}
		else {
			mTitle.setText(mEntry.getTitle());
		}
		if (Utils.Strings.isBlankString(mEntry.getDescription()))
		{
			mDescription.setVisibility(View.GONE);
		}
		else {
			mDescription.setText(mEntry.getDescription());
		}

		if (Utils.Strings.isBlankString(mEntry.getMainImage()))
		{
			mMainImage.setVisibility(View.GONE);
		}
		else {
			ImageLoader.getInstance().loadImage(mMainImage, 
					mEntry.getMainImage(), 
					Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
		}

		// Both donate buttons run the same flow, and only one of them is visible at a time.
		mDonateWithPaypalLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doDonate();
			}
		});
		mDonateNowLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doDonate();
			}
		});
		mShareLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing is delegated to the controller with the hosting activity.
				mController.executeShare(getActivity());
			}
		});

	}

	private void doDonate() {
		try {
			// Registration comes before the browser opens so the result callback can find this
			// fragment under the "donation" key.
			ECommerceManager.getInstance().setImplementer(DONATION_RESPONDER, this);
			IServiceMap.IServiceMapEntry smEntry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(DONATION_DONATE_NOW);					
			// For example params ends up as {id, deviceType, globalAppId, appVersion, provider:
			// first provider's JSON, params: {successUrl, failureUrl}}.
			JSONObject params = new JSONObject();

			params.put(ID_KEY, mEntry.getId());
			params.put(DEVICE_TYPE_KEY, DeviceSettings.getDeviceType());
			params.put(GLOBAL_APP_ID_KEY, AppEngine.getInstance().getAppId());
			params.put(APP_VERSION_KEY, AppEngine.getInstance().getAppVersion());
			params.put(PROVIDER_KEY, ((IDonationsPageData.IDonationPaymentProvider) mEntry.getDonationsPayment().getDonationPaymentProviders().get(0)).getJsonObject());
			JSONObject serviceParams = new JSONObject();
			addResultParams(serviceParams);

			params.put(PARAMS_KEY, serviceParams);
			// The service entry's URL and the assembled params are handed to UrlGenerator to build
			// the final address.
			String url = UrlGenerator.getInstance().generateUrl(smEntry.getUrl(), params);

			// The item id is passed as the last argument to the internal browser call.
			Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, mEntry.getId()); 			
			

			// The initiation record uses status 0; the result records differ from it only in
			// status.
			Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
					category(0).action(17).status(0).paymentType(2).
					itemId(mEntry.getId()).providerType(((IDonationsPageData.IDonationPaymentProvider) mEntry.getDonationsPayment().getDonationPaymentProviders().get(0)).getType()).
					providerId(((IDonationsPageData.IDonationPaymentProvider) mEntry.getDonationsPayment().getDonationPaymentProviders().get(0)).getId()).build());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Callback URLs through which the browser reports the donation result back to this fragment
	private void addResultParams(JSONObject params) {
		try {
			Uri.Builder uriSuccessBuilder = new Uri.Builder();
			uriSuccessBuilder.scheme("cimp").authority("shouldclose").
			appendQueryParameter("key_name", DONATION_RESPONDER).appendQueryParameter("result", SUCCESS_KEY);

			Uri.Builder uriFailBuilder = new Uri.Builder();
			uriFailBuilder.scheme("cimp").authority("shouldclose").
			appendQueryParameter("key_name", "donation").appendQueryParameter("result", FAIL_KEY);

			params.put(SUCCESS_URL_KEY, uriSuccessBuilder.build().toString());
			params.put(FAIL_URL_KEY, uriFailBuilder.build().toString());					
		}
		catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean sendInternalMessage(String data) {
		try {
			// Only a result value of exactly "success" takes the success branch; "fail" or any
			// other value logs a failure and still returns true, while a missing result parameter
			// gives null, throws, and returns false.
			if (Uri.parse(data).getQueryParameter("result").equals(SUCCESS_KEY)) {
				// Both donate buttons are hidden and sharing is offered, and the title and
				// description switch to the item's success texts.
				mDonateWithPaypalLayout.setVisibility(View.GONE);
				mDonateNowLayout.setVisibility(View.GONE);
				mShareLayout.setVisibility(View.VISIBLE);
				mTitle.setText(mEntry.getSuccessTitle());
				mDescription.setText(mEntry.getSuccessDetails());
				mDonateWithPaypalLayout.setVisibility(View.GONE);
				// Stores true under the item's id.
				PreferencesWrapper.saveBoolean(mEntry.getId(), true, true);	
				
				// Success record, status 1.
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
						category(0).action(17).status(1).paymentType(2).
						itemId(mEntry.getId()).providerType(((IDonationsPageData.IDonationPaymentProvider) mEntry.getDonationsPayment().getDonationPaymentProviders().get(0)).getType()).
						providerId(((IDonationsPageData.IDonationPaymentProvider) mEntry.getDonationsPayment().getDonationPaymentProviders().get(0)).getId()).build());
			}
			else {
				// Failure record, status 2.
				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().
						category(0).action(17).status(2).paymentType(2).
						itemId(mEntry.getId()).providerType(((IDonationsPageData.IDonationPaymentProvider) mEntry.getDonationsPayment().getDonationPaymentProviders().get(0)).getType()).
						providerId(((IDonationsPageData.IDonationPaymentProvider) mEntry.getDonationsPayment().getDonationPaymentProviders().get(0)).getId()).build());
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			// Runs on every path, so the fragment is unregistered after the first result message
			// whatever its outcome.
			ECommerceManager.getInstance().setImplementer(DONATION_RESPONDER, null);
		}
	}
	
	/**
	 * Same override rule as the empty-state page: null without a controller or active feed.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return (mController != null && mController.getActiveFeed() != null)
				? mController.getActiveFeed().getCustomTranslation() : null;
	}
	
	/**
	 * Used only for the three button labels; item texts come straight from mEntry.
	 */
	protected String getFeedTranslatedString(String stringKey, HashMap<String, String> args) {
		return Injector.getInstance().inject(ILocalization.class).getTranslatedString(stringKey, getFeedOverrideTranslation(), args);
	}

}
