/*
 * Runs the payment step of the ordering flow. For card (Stripe) orders it builds the card input
 * controls, and a click on the footer checks every registered control. It then branches on the
 * order's payment type: a Stripe token request followed by a checkout post, a direct checkout post
 * for cash, or the footer's PayPal process. The server reply goes through one shared callback,
 * which records the order number or error code and opens the success or failure fragment. If the
 * fragment is paused when the reply arrives, a flag defers that navigation to onResume.
 */
package com.zalnovio.app.pages.ordering;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.controls.IControl;
import com.zalnovio.app.pages.ordering.controls.InputTextControl;
import com.zalnovio.app.pages.ordering.controls.NumberPickerControl;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;
import com.zalnovio.app.payment.stripe.IPaymentCallback;
import com.zalnovio.app.payment.stripe.StripeWrapper;
import com.zalnovio.app.payment.stripe.data.CreditCardDetails;
import com.zalnovio.app.utils.KeyboardListenerManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderingCreditCardInformationFragment extends ConduitFragment {
	
	/**
	 * Translation keys resolved through Utils.Strings.getTranslatedText, with the active feed's
	 * custom translation as override.
	 */
	private static final String LMS_CREDIT_CARD_FULL_NAME = "{$OrderingNameOnCard}";
	private static final String LMS_CREDIT_CARD_NUMBER = "{$OrderingCreditCardNumber}";
	private static final String LMS_CREDIT_CARD_CVV = "{$OrderingCreditCardCVV}";
	private static final String LMS_CREDIT_CARD_EXPIRATION = "{$OrderingCreditCardExpiration}";
	private static final String LMS_MONTH ="{$OrderingMonth}";
	private static final String LMS_YEAR ="{$OrderingYear}";
	private static final String LMS_INVALID_FIELDS = "{$OrderingInvalidFieldsError}";
	private static final String LMS_STRIPE_PRIVACY_POLICY = "{$OrderingStripePrivacyPolicy}";
	private static final String LMS_STRIPE_INVALID_CARD_NUMBER = "{$OrderingStripeInvalidCardNumber}";
	private static final String LMS_STRIPE_INVALID_EXPIRATION_MONTH = "{$OrderingStripeInvalidExpirationMonth}";
	private static final String LMS_STRIPE_INVALID_EXPIRATION_YEAR = "{$OrderingStripeInvalidExpirationYear}";
	private static final String LMS_STRIPE_INVALID_EXPIRATION_DATE = "{$OrderingStripeInvalidExpirationDate}";
	private static final String LMS_STRIPE_INVALID_CVV = "{$OrderingStripeInvalidCVV}";
	private static final String LMS_STRIPE_INVALID_CARD_DETAILS = "{$OrderingStripeInvalidCardDetails}";

	/**
	 * Service name passed to IServices.executeService for the checkout post.
	 */
	private static final String ORDERING_CHECKOUT_BUYNOW_POST = "ORDERING_CHECKOUT_BUYNOW";
	
	/**
	 * Placeholder text the month and year pickers show before a number is chosen.
	 */
	public static final String MONTHS_DEFAULT_SELECTION_TEXT = "MM";
	public static final String YEARS_DEFAULT_SELECTION_TEXT = "YY";

	/**
	 * Supplies the active feed, the order and the personal details, and performs navigation to the
	 * next fragment.
	 */
	private final IOrderingController mController;
	
	private OrderingDeliveryDetailsPanel mDeliveryDetailsPanel;
	private OrderingFooterLayout mFooterLayout;
	/**
	 * Every control made by buildControl is appended here and checked by validateFields. For
	 * non-Stripe orders no control is built, so the list stays empty and validation always passes.
	 */
	private ArrayList<IControl> mInputTextControls = new ArrayList<>();
	private WebView mPrivacyPolicyWebView;
	private PersonalDetails mPersonalDetails;
	private InputTextControl mCreditCardNumberControl;

	private InputTextControl mCVVControl;

	private NumberPickerControl mExpirationMonthsControl;
	private NumberPickerControl mExpirationYearsControl;
	
	/**
	 * Set by the payment callback when a success or failure arrives while mResumed is false;
	 * onResume consumes the flag, opens the matching fragment and clears it.
	 */
	private boolean mNeedToOpenSuccessFragment = false;
	
	private boolean mNeedToOpenFailureFragment = false;;
	
	/**
	 * True only between onResume and onPause, so the callback knows whether navigation can happen
	 * at once.
	 */
	private boolean mResumed = false;
	
	public OrderingCreditCardInformationFragment(IOrderingController controller) {
		mController = controller;
	}
	
	/**
	 * Feed-level override map handed to every translation lookup and to each control.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return mController.getActiveFeed().getCustomTranslation(); 			
	}
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The RTL flag chooses the layout and is also passed to each control's createControl.
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		int resId = rtl ? R.layout.ordering_credit_card_information_rtl : R.layout.ordering_credit_card_information;
		View view = inflater.inflate(resId, container, false);
		// Only registers the keyboard listener here; its callbacks use mFooterLayout later, after
		// it is assigned further down.
		addOnSizeChangeListener();

		OrderingHeaderLayout header_layout = (OrderingHeaderLayout) view.findViewById(R.id.ordering_header_layout);
		header_layout.setStep(IOrderingController.Step.PAYMENT);
		
		mDeliveryDetailsPanel = (OrderingDeliveryDetailsPanel)view.findViewById(R.id.delivery_details_panel);
		mDeliveryDetailsPanel.setSources(mController, getActivity(), this);
		mPersonalDetails = mController.getPersonalDetails(getActivity());

		View body_layout = view.findViewById(R.id.body);
        // The card body is shown only for Stripe orders, so cash and PayPal orders skip every
        // control and field below.
        if (!isStripePayment()){
            body_layout.setVisibility(View.GONE);
        }else{
            body_layout.setVisibility(View.VISIBLE);
            TextView credit_card_owner_full_name_title = (TextView)view.findViewById(R.id.credit_card_owner_full_name_title);
            // The returned translation doubles as the control's caption, even when it is blank and
            // the label keeps its layout text.
            String caption = setText(credit_card_owner_full_name_title, LMS_CREDIT_CARD_FULL_NAME);
            InputTextControl credit_card_owner_full_name_control =
                    (InputTextControl) buildControl(true, caption, inflater, rtl, view, R.id.credit_card_owner_full_name_control);
            // The owner-name control is held by PersonalDetails, which reads it back in
            // generatePaymentToken and in onPause.
            mPersonalDetails.setCreditCardOwnerFullNameControl(credit_card_owner_full_name_control);
            TextView credit_card_information_title = (TextView)view.findViewById(R.id.credit_card_number_title);
            String creditCardNumber = setText(credit_card_information_title, LMS_CREDIT_CARD_NUMBER);

            mCreditCardNumberControl = (InputTextControl)
                    buildControl(true, creditCardNumber, inflater, rtl, view, R.id.credit_card_number_control, IControl.SubType.CREDIT_CARD);

            TextView cvv_title = (TextView)view.findViewById(R.id.cvv_title);
            String cvv = setText(cvv_title, LMS_CREDIT_CARD_CVV);
            mCVVControl = (InputTextControl) buildControl(true, cvv, inflater, rtl, view, R.id.cvv_control, IControl.SubType.CVV);
            mCVVControl.getEditText().setGravity(Gravity.CENTER);


            TextView credit_card_expiration_title = (TextView)view.findViewById(R.id.credit_card_expiration_title);
            setText(credit_card_expiration_title, LMS_CREDIT_CARD_EXPIRATION);

            // Month and year captions are translated but not written to any label, because these
            // pickers have no title view of their own.
            String month = Utils.Strings.getTranslatedText(LMS_MONTH, getFeedOverrideTranslation(), null);
            mExpirationMonthsControl = (NumberPickerControl) buildControl(true, month, inflater, rtl, view, R.id.credit_card_expiration_months_control);
            mExpirationMonthsControl.setDefaultSelectionText(MONTHS_DEFAULT_SELECTION_TEXT);
            // Months range from 1 to 12 and years from 2015 to 2200; these bounds limit what the
            // user can pick before Stripe validation runs.
            mExpirationMonthsControl.setMinValue(1);
            mExpirationMonthsControl.setMaxValue(12);
            String year = Utils.Strings.getTranslatedText(LMS_YEAR, getFeedOverrideTranslation(), null);
            mExpirationYearsControl= (NumberPickerControl) buildControl(true, year, inflater, rtl, view, R.id.credit_card_expiration_years_control);
            mExpirationYearsControl.setDefaultSelectionText(YEARS_DEFAULT_SELECTION_TEXT);
            mExpirationYearsControl.setMinValue(2015);
            mExpirationYearsControl.setMaxValue(2200);

            String privacyPolicyText = Utils.Strings.getTranslatedText(LMS_STRIPE_PRIVACY_POLICY, getFeedOverrideTranslation(), null);
            // The policy WebView is loaded only when the translation is non-blank; otherwise
            // mPrivacyPolicyWebView stays null.
            if (!Utils.Strings.isBlankString(privacyPolicyText)) {
                mPrivacyPolicyWebView = (WebView) view.findViewById(R.id.privacy_policy_webview);
                mPrivacyPolicyWebView.setTag("clr_contTypeB_txt");
                // The font size is read as a string resource and passed to the HTML loader along
                // with a centring CSS rule.
                String fontSize = getActivity().getString(R.dimen.text_size_0);
                Utils.UI.loadHtmlInWebView(getActivity(), mPrivacyPolicyWebView, privacyPolicyText, false, "body{text-align:center;}", null,
                        null, null,
                        fontSize, null);
            }
        }

		mFooterLayout = (OrderingFooterLayout) view.findViewById(R.id.ordering_footer_layout);
		mFooterLayout.setOrder(mController.getOrder(getActivity()));

        // Only PayPal orders get the PAYPAL footer type; Stripe and cash orders both use
        // CREDIT_CARD_INFORMATION.
        IOrderingController.FragmentType type = isPaypalPayment()?IOrderingController.FragmentType.PAYPAL : IOrderingController.FragmentType.CREDIT_CARD_INFORMATION;
		mFooterLayout.setFragmentType(type);

        // Assigned after mFooterLayout is found, because the listener is attached to the footer.
        setNextButtonListener();

		// Colours are applied last so they cover every view configured above, the tagged WebView
		// included.
		LayoutApplier.getInstance().applyColors(view);
		return view;
	}

    /**
     * These three helpers query the order again on each call, so they reflect the order's current
     * payment type.
     */
    public boolean isCashPayment() {
        return mController.getOrder(getActivity()).isCashPayment();
    }

    public boolean isStripePayment() {
        return mController.getOrder(getActivity()).isStripePayment();
    }

    public boolean isPaypalPayment() {
        return mController.getOrder(getActivity()).isPaypalPayment();
    }

    private IControl buildControl(boolean mandatory, String caption, LayoutInflater inflater, boolean rtl, View parent, int resId){
        return buildControl(mandatory, caption, inflater, rtl, parent, resId, IControl.SubType.DEFAULT);
    }

	/**
	 * All settings (subtype, mandatory flag, caption, override translation) are applied before
	 * createControl is called. The control is then registered for validation.
	 */
	private IControl buildControl(boolean mandatory, String caption, LayoutInflater inflater, boolean rtl, View parent, int resId, IControl.SubType subType){
		IControl personalNameControl = (IControl)parent.findViewById(resId);
		personalNameControl.setSubType(subType);
		personalNameControl.setMandatory(mandatory);
		personalNameControl.setCaption(caption);
		personalNameControl.setOverrideTranslation(getFeedOverrideTranslation());
		personalNameControl.createControl(inflater, rtl);
		mInputTextControls.add(personalNameControl);

		return personalNameControl;
	}
	
	/**
	 * The whole footer layout receives the click, not a single button inside it.
	 */
	private void setNextButtonListener() {
		mFooterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateFields();
			}
		});
	}
	
	private void validateFields() {
		boolean isValid = true;
		
		// The loop does not stop at the first invalid control, so isValid runs on every registered
		// control.
		for (IControl control : mInputTextControls) {
			if (!control.isValid()) {
				isValid = false;
			}
		}
		
		if (isValid) {
			hideKeyBoard();

            // Stripe first gets a token and submits from the token callback, cash submits at once
            // with a null token, and every other case goes through the footer's PayPal process
            // with the shared callback.
            if (isStripePayment())
                generatePaymentToken();
            else if (isCashPayment()) {
                submitPayment(null);
            } else {
                mFooterLayout.startPayPalBuyProcess(mController.getActiveFeed(), createPaymentCallBack(), mController.getActiveFeed().getCollectionId(), mPersonalDetails);
            }
		} else {
			showToast(LMS_INVALID_FIELDS, R.drawable.ic_error);
		}
	}

	/**
	 * A new instance is created per request; success and failure both report usage with
	 * providerError -1, then navigate or defer through the resume flags.
	 */
	@NonNull
	private CallBack createPaymentCallBack() {
		return new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				// The order number is read from the "data" object of the response and stored on
				// the order before the order is cleared.
				String orderNumber = ParseUtils.getStringValueNotNull(result.optJSONObject("data"), "orderNumber");
				Order order = mController.getOrder(getActivity());
				order.serOrderNumber(orderNumber);
				mFooterLayout.dismissProgressDialog();
				sendPaymentCheckoutUsage(1, -1);
				if (mResumed) {
					openResultFragment(IOrderingController.FragmentType.SUCCESS);
				} else {
					mNeedToOpenSuccessFragment = true;
				}
				// Runs after the success fragment is opened or deferred, so the order is emptied
				// in both cases.
				order.clear();
			}

			@Override
			public void fail(String errorString) {
				Utils.Log.e(getClass().getName(), "Failed to submit payment. " + errorString);
				mFooterLayout.dismissProgressDialog();
				// An error string is expected to be JSON carrying "errorCode", which is stored on
				// the order. A string that does not parse is ignored, and the failure path
				// continues.
				if (!Utils.Strings.isBlankString(errorString)) {
					try {
						JSONObject json = new JSONObject(errorString);
						String errorCode = ParseUtils.getStringValueNotNull(json, "errorCode");
						Order order = mController.getOrder(getActivity());
						order.setErrorCode(errorCode);
					} catch (JSONException e) {
					}
				}

				sendPaymentCheckoutUsage(2, -1);
				if (mResumed) {
					openResultFragment(IOrderingController.FragmentType.FAILURE);
				} else {
					mNeedToOpenFailureFragment = true;
				}
			}
		};
	}

	private void openResultFragment(IOrderingController.FragmentType type) {
		mController.openNextFragment(getActivity(), type, false);
	}

	/**
	 * Reads the raw card fields, then requests a Stripe token with the feed's publishable key.
	 * Each failure callback closes the progress dialog, reports usage status 2 with its own
	 * providerError (0 to 6), and shows a toast. Success hands the token to submitPayment while
	 * the dialog stays open.
	 */
	private void generatePaymentToken() {
		try {
			String ownerName = mPersonalDetails.getCreditCardOwnerFullNameControl().getSelectedText();
			String cvv = mCVVControl.getEditText().getText().toString();
			String cardNumber = mCreditCardNumberControl.getEditText().getText().toString();
			int expirationMonth = mExpirationMonthsControl.getSelectedNumber();
			int expirationYear = mExpirationYearsControl.getSelectedNumber();
			CreditCardDetails creditCardDetails = new CreditCardDetails(cardNumber, expirationMonth, expirationYear, cvv, ownerName);
			OrderingPaymentProvider stripePaymentProvider = mController.getActiveFeed().getStripePaymentProvider();
			// If the feed has no Stripe provider, no token is requested and no dialog is shown.
			if (stripePaymentProvider != null) {
                String publishableKey = stripePaymentProvider.getPublishableKey();
                // Started before the request; submitPayment does not start it again for Stripe, so
                // it stays up until the checkout callback dismisses it.
                mFooterLayout.startProgressDialog();
                StripeWrapper.getTokenForCreditCard(creditCardDetails, publishableKey, new IPaymentCallback() {
                    @Override
                    public void cardNumberInvalid() {
                        Utils.Log.w(getClass().getName(), "cardNumberInvalid");
                        mFooterLayout.dismissProgressDialog();
                        String errorText = getTranslatedText(LMS_STRIPE_INVALID_CARD_NUMBER);
                        // Card number and CVV errors put the translated message on the control and
                        // show the generic invalid-fields toast. Expiration errors instead mark
                        // the picker with no text and show a specific toast.
                        mCreditCardNumberControl.showAsInvalid(errorText);
                        sendPaymentCheckoutUsage(2, 0);
                        showToast(LMS_INVALID_FIELDS, R.drawable.ic_error);
                    }

                    @Override
                    public void cardExpirationMonthInvalid() {
                        mFooterLayout.dismissProgressDialog();
                        Utils.Log.w(getClass().getName(), "cardExpirationMonthInvalid");
                        mExpirationMonthsControl.showAsInvalid(null);
                        sendPaymentCheckoutUsage(2, 1);
                        showToast(LMS_STRIPE_INVALID_EXPIRATION_MONTH, R.drawable.ic_error);
                    }

                    @Override
                    public void cardExpirationYearInvalid() {
                        mFooterLayout.dismissProgressDialog();
                        Utils.Log.w(getClass().getName(), "cardExpirationYearInvalid");
                        mExpirationYearsControl.showAsInvalid(null);
                        sendPaymentCheckoutUsage(2, 2);
                        showToast(LMS_STRIPE_INVALID_EXPIRATION_YEAR, R.drawable.ic_error);
                    }

                    @Override
                    public void cardExpirationDateInvalid() {
                        mFooterLayout.dismissProgressDialog();
                        Utils.Log.w(getClass().getName(), "cardExpirationDateInvalid");
                        // An invalid date marks both pickers, since either part may be at fault.
                        mExpirationMonthsControl.showAsInvalid(null);
                        mExpirationYearsControl.showAsInvalid(null);
                        sendPaymentCheckoutUsage(2, 3);
                        showToast(LMS_STRIPE_INVALID_EXPIRATION_DATE, R.drawable.ic_error);
                    }

                    @Override
                    public void cardCVVInvalid() {
                        Utils.Log.w(getClass().getName(), "cardCVVInvalid");
                        mFooterLayout.dismissProgressDialog();
                        final String errorText = getTranslatedText(LMS_STRIPE_INVALID_CVV);
                        mCVVControl.showAsInvalid(errorText);
                        sendPaymentCheckoutUsage(2, 4);
                        showToast(LMS_INVALID_FIELDS, R.drawable.ic_error);
                    }

                    @Override
                    public void cardDetailsAInvalid() {
                        Utils.Log.w(getClass().getName(), "cardDetailsAInvalid");
                        mFooterLayout.dismissProgressDialog();
                        sendPaymentCheckoutUsage(2, 5);
                        showToast(LMS_STRIPE_INVALID_CARD_DETAILS, R.drawable.ic_error);
                    }

                    // Start and finish only log; the progress dialog is handled elsewhere.
                    @Override
                    public void startGettingToken() {
                        Utils.Log.w(getClass().getName(), "startGettingToken");
                    }

                    @Override
                    public void finishGettingToken() {
                        Utils.Log.w(getClass().getName(), "finishGettingToken");
                    }

                    @Override
                    public void errorGettingToken(String errorText) {
                        Utils.Log.w(getClass().getName(), "errorGettingToken");
                        mFooterLayout.dismissProgressDialog();
                        sendPaymentCheckoutUsage(2, 6);
                        showToast(LMS_STRIPE_INVALID_CARD_DETAILS, R.drawable.ic_error);
                    }

                    @Override
                    public void successGettingToken(String token) {
                        // Calls submitPayment, which posts the token to the checkout service.
                        submitPayment(token);
                    }
                });
            }
		} catch (Exception e) {
			Utils.Log.e(getClass().getName(), "Failed to perform ordering payment", e);
		}
	}

	private String getTranslatedText(String text) {
		return Utils.Strings.getTranslatedText(text, getFeedOverrideTranslation(), null);
	}


	/**
	 * Builds post parameters from the footer, adds the app id and the provider JSON to the service
	 * params, and posts with FORCE_NETWORK and a JSON content type. A null token is used for cash
	 * orders.
	 */
	private void submitPayment(String token) {
		try {
			IOrderingPageData.IOrderingFeedData activeFeed = mController.getActiveFeed();
			final String collectionId = activeFeed.getCollectionId();
			Order order = mController.getOrder(getActivity());

			final HashMap<String, Object> postParams = mFooterLayout.getPaymentPostParams(token, collectionId, order, mPersonalDetails);
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json");

			JSONObject params = new JSONObject();
			params.put("globalAppId", AppEngine.getInstance().getAppId());
            OrderingPaymentProvider paymentProvider = null;
            // Only the cash path starts the dialog here; for Stripe it is already showing from
            // generatePaymentToken.
            if (isCashPayment()){
                mFooterLayout.startProgressDialog();
                paymentProvider = activeFeed.getCashPaymentProvider();
            } else {
                paymentProvider = activeFeed.getStripePaymentProvider();
            }

            // The provider entry is left out when the feed has no matching provider.
            if (paymentProvider != null)
    			params.put("provider", paymentProvider.getJson());
			
			// The 30000 argument and the shared callback go to executeService; the callback
			// handles dismissal and navigation.
			Injector.getInstance().inject(IServices.class).executeService(ORDERING_CHECKOUT_BUYNOW_POST, params,createPaymentCallBack(), 
					                                                       postParams, IServices.ExecType.FORCE_NETWORK, null, headers, 
					                                                       30000);
		} catch (Exception e) {
			// A failure while building or sending the request closes the dialog so the screen does
			// not stay blocked.
			Utils.Log.e(getClass().getName(), "Failed to submit payment. ", e);
			mFooterLayout.dismissProgressDialog();
		}
	}
	
	/**
	 * Translates the key and writes it to the view only when non-blank. It returns the
	 * translation, blank or not, for use as a caption.
	 */
	private String setText(TextView textView, String translationId) {
		String text = Utils.Strings.getTranslatedText(translationId, getFeedOverrideTranslation(), null);
		
		if(!Utils.Strings.isBlankString(text)) {
			textView.setText(text);
		}
		return text;
	}
	
	/**
	 * Inflates a custom toast layout with the image on the left, shown briefly at the top of the
	 * screen.
	 */
	private void showToast(String translationKey, int imageId) {
		Toast toast = new Toast(getActivity());
		
		TextView toastView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.custom_toast_with_image,null);
		String text = Utils.Strings.getTranslatedText(translationKey, getFeedOverrideTranslation(), null);

		toastView.setText(text);
		toastView.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
		toast.setView(toastView);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Hides the footer while the soft keyboard is visible and shows it again when the keyboard
	 * hides. The listener is registered under the activity's simple class name.
	 */
	private void addOnSizeChangeListener() {
		KeyboardListenerManager.getInstance().addSoftKeyboardListener(new KeyboardListenerManager.SoftKeyboardListener() {
			@Override
			public void onKeyboardHidden() {
				mFooterLayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onKeyBoardShown() {
				mFooterLayout.setVisibility(View.GONE);
			}
		}, getActivity().getClass().getSimpleName());
	}
	
	private void hideKeyBoard() {
		InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		
		// Below API 11 the window's focused view supplies the token. Later versions act only when
		// the keyboard is accepting text and a focused view exists.
		if(Build.VERSION.SDK_INT < 11) {
			inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		} else {
			if(inputMethodManager.isAcceptingText()) {  
	            View v = getActivity().getCurrentFocus(); 
	            if(v != null){                		
	            	inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0); 
	            }        
	        } 			
		} 
	}

    // Payment method reported in the usage: 1 for PayPal, 4 for credit card
    private void sendPaymentCheckoutUsage(int status, int providerError) {
        // Status and providerError are passed through unchanged; cash orders also report 4.
        // Example: a Stripe CVV rejection sends status 2, providerError 4, method 4.
        int paymentMethod = isPaypalPayment() ? 1 : 4;
        mFooterLayout.sendPaymentCheckoutUsage(status, providerError, paymentMethod);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK is handled. The returned PersonalDetails extra
		// updates the delivery fields, which are then saved and redisplayed.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			PersonalDetails details = (PersonalDetails) data.getSerializableExtra("PersonalDetails");
			mPersonalDetails.loadDeliveryDetailsData(details);
			mController.savePersonalDetails(getActivity(), mPersonalDetails);
			mDeliveryDetailsPanel.displayDeliveryDetails();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The deferred flags are checked before mResumed is set, and success wins if both are set;
		// each flag is cleared once used.
		ECommerceManager.getInstance().refresh();
		
		if (mNeedToOpenSuccessFragment) {
			openResultFragment(IOrderingController.FragmentType.SUCCESS);
			mNeedToOpenSuccessFragment = false;
		} else if (mNeedToOpenFailureFragment) {
			openResultFragment(IOrderingController.FragmentType.FAILURE);
			mNeedToOpenFailureFragment = false;
		}
		mResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared first, so a payment reply that arrives after this point is deferred to onResume.
		// The card data is then copied from the controls and saved, and any open progress dialog
		// is closed.
		mResumed = false;
		mPersonalDetails.loadCreditCardDataFromControls();
		mController.savePersonalDetails(getActivity());
		if (mFooterLayout != null) {
			mFooterLayout.dismissProgressDialog();
		}
	}
}
