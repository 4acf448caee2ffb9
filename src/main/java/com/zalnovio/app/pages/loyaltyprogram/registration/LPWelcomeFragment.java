/*
 * Shows the loyalty-program welcome screen and starts registration from it. displayViews fills the
 * title, the subtitle and an optional privacy-policy WebView from translated text, using the
 * controller's feed override translations. Tapping the footer starts and saves the registration
 * details before openNextFragment runs. openNextFragment fades views out and resizes the gift
 * views, then asks the controller for the phone-registration page once the icon resize ends. It
 * uses mTitleView and mPrivacyPolicyWebView, which are assigned only in displayViews, so the
 * layout must be displayed first.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.animation.ResizeAnimation;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import java.util.HashMap;

import org.json.JSONObject;

public class LPWelcomeFragment extends LPBaseFragment {

	/**
	 * Keys for the Utils.Strings translation helpers, which look them up together with the feed
	 * override JSON.
	 */
	private static final String LMS_PRIVACY_POLICY = "{$LoyaltyProgramPrivacyPolicy}";
	private static final String LMS_WELCOME_TITLE = "{$LoyaltyProgramWelcomeMainTitle}";
	private static final String LMS_WELCOME_SUB_TITLE = "{$LoyaltyProgramWelcomeMainSubTitle}";
	
	private TextView mTitleView;
	private LPFooterLayout mFooterLayout;
	private WebView mPrivacyPolicyWebView;
	
	public LPWelcomeFragment(ILPController controller) {
		super(controller);
	}

	@Override
    protected int getLayoutId(boolean rtl) {
	    // Chooses the mirrored layout for right-to-left locales; both layouts must contain every
	    // view id looked up below.
	    return rtl ? R.layout.loyalty_program_welcome_rtl : R.layout.loyalty_program_welcome;
    }

	@Override
    protected void displayViews(View root, LayoutInflater inflater, boolean rtl) {
		mTitleView = (TextView) root.findViewById(R.id.title);
		// These parameters go only to the title lookup, with the page label as templateName; the
		// subtitle is translated without parameters.
		HashMap<String, String> params = new HashMap<String, String>();
		String templateName = mController.getIPageData().getLabel();
		params.put("templateName", templateName);
		
		JSONObject feedOverrideTranslation = mController.getFeedOverrideTranslation();
		Utils.Strings.setTranslatedString(mTitleView, LMS_WELCOME_TITLE, feedOverrideTranslation, params);
		
		Utils.Strings.setTranslatedString((TextView) root.findViewById(R.id.sub_title), LMS_WELCOME_SUB_TITLE, feedOverrideTranslation);
		
		
		// Set Privacy Policy
		String privacyPolicyText = Utils.Strings.getTranslatedText(LMS_PRIVACY_POLICY, feedOverrideTranslation, null);
		mPrivacyPolicyWebView = (WebView) root.findViewById(R.id.privacy_policy_webview);
		
		// The WebView is loaded and given a link handler only when the policy text is non-blank.
		// It is still faded out in openNextFragment either way.
		if (!Utils.Strings.isBlankString(privacyPolicyText)) {
			String textSizeResourceId = getActivity().getString(R.dimen.text_size_0);
			Utils.UI.loadHtmlInWebView(getActivity(), mPrivacyPolicyWebView, privacyPolicyText, false, "body{text-align:center;}", "clr_contTypeA_subTxt", null, null, textSizeResourceId, null);
			mPrivacyPolicyWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A non-blank URL opens in the app's internal browser, and its trimmed form is
					// sent as the analytics label. Returning true stops the WebView from loading
					// the link itself. A null or blank URL returns false and is left to the
					// WebView.
					if(url!=null && url.trim().length()>0) {
						Utils.Navigation.openInternalBrowser(getActivity(), url, true, null, null);
						Utils.Usages.sendAnalytics("frequentbuyer.join.terms_url_click", "frequentbuyer.join", url.trim(), false);
					}else {
						return false;
					}
					return true;
				}
			});
		}


		mFooterLayout = (LPFooterLayout) root.findViewById(R.id.loyalty_program_footer_layout);
		mFooterLayout.setFragmentType(ILPController.FragmentType.WELCOME);
		mFooterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Usage is reported first, then the details are reset for a new registration and
				// saved through the controller before the transition starts.
				mFooterLayout.sendUsage();
				// Initialize the registration details
				LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
				registrationDetails.startRegistration();
				mController.saveRegistrationDetails();
				openNextFragment();
			}
		});
    }
	

	public void openNextFragment() {
		
		// A single fade-out Animation instance is shared by the three views, so they fade in step.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		mTitleView.startAnimation(animation);
		mPrivacyPolicyWebView.startAnimation(animation);
		mGiftCardTitleView.startAnimation(animation);
		
		// Both resize animations use this 400 ms duration, so the icon and the card resizes finish
		// together.
		final int duration = 400;
		
		float height = getResources().getDimension(R.dimen.loyalty_program_registration_header_bg_height);
		// Keeps the icons' current width and animates only the height, down to the registration
		// header's background height.
		ResizeAnimation resizeGiftsIconsAnimation = new ResizeAnimation(mGiftIconsView, mGiftIconsView.getWidth(), height);
		resizeGiftsIconsAnimation.setDuration(duration);
		resizeGiftsIconsAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The next page opens only when the icon resize reports its end, not when the card
				// animation ends.
				mController.openNextFragment(getActivity(), ILPController.FragmentType.PHONE_REGISTRATION, false, false);
			}
		});
		mGiftIconsView.startAnimation(resizeGiftsIconsAnimation);

		height = getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_height);
		float width = getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_width);
		// The gift card is resized to the registration card size and moved to its top margin,
		// alongside the icon resize.
		ResizeAnimation resizeGiftCardAnimation = new ResizeAnimation(mGiftCardView, width, height);
		int topMargin = (int) getResources().getDimension(R.dimen.loyalty_program_registration_gift_card_margin_top);
		resizeGiftCardAnimation.setToLayoutMarginTop(topMargin);
		resizeGiftCardAnimation.setDuration(duration);
		mGiftCardView.startAnimation(resizeGiftCardAnimation);
	}
	
	@Override
	public void onResume() {

		super.onResume();
		// Reported on every resume, so returning to this screen counts again.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.join_screen");
	}
}
