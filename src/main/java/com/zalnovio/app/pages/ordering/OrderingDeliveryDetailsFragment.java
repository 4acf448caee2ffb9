/*
 * Collects a customer's contact and, for delivery orders, address details, then moves the order to
 * the next step. The fragment runs in one of two modes. With a controller it is part of the
 * ordering flow: it pulls the details, order and feed data from the controller and shows the step
 * header. Without one it works from the values passed to its constructor, hides the header, and
 * the next button closes the host activity. Input controls are built from the inflated layout,
 * bound to PersonalDetails and kept in one list that the next button validates. PayPal results can
 * arrive while the fragment is paused, so flags hold the result screen until onResume.
 */
package com.zalnovio.app.pages.ordering;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.e_commerce.ECommerceManager;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.IOrderingController.FragmentType;
import com.zalnovio.app.pages.ordering.IOrderingController.Step;
import com.zalnovio.app.pages.ordering.controls.IControl.SubType;
import com.zalnovio.app.pages.ordering.controls.InputTextControl;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;
import com.zalnovio.app.utils.KeyboardListenerManager;
import com.zalnovio.app.utils.KeyboardListenerManager.SoftKeyboardListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderingDeliveryDetailsFragment extends ConduitFragment {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Translation keys looked up through the active feed's override translation; a blank lookup
	 * leaves the layout's default title text in place.
	 */
	private static final String LMS_FULL_NAME = "{$OrderingFullName}";
	private static final String LMS_PHONE_NUMBER = "{$OrderingPhoneNumber}";
	private static final String LMS_EMAIL = "{$OrderingEmail}";
	private static final String LMS_DELIVERY_ADDRESS = "{$OrderingDeliveryAddress}";
	private static final String LMS_ADDRESS_LINE_1 = "{$OrderingAddressLine1}";
	private static final String LMS_ADDRESS_LINE_2 = "{$OrderingAddressLine2}";
	private static final String LMS_OPTIONAL = "{$OrderingOptional}";
	private static final String LMS_ZIP_CODE = "{$OrderingZipCode}";
	private static final String LMS_CITY = "{$OrderingCity}";
	private static final String LMS_STATE = "{$OrderingState}";
	private static final String LMS_INVALID_FIELDS = "{$OrderingInvalidFieldsError}";

	/**
	 * Null means standalone activity mode; footer type, navigation and saving all branch on this.
	 */
	private IOrderingController mController;
	private Order mOrder;
	private PersonalDetails mPersonalDetails;
	private OrderingFooterLayout mFooterLayout;
	private String mDeliveryAreas;
	private String mDeliveryHours;
	private ImageView mLocationView;
	private View mDeliveryAddressLayout;
	/**
	 * Each control built by buildInputTextControl is added here. Take-away orders register only
	 * the three contact controls, so validation skips the address fields.
	 */
	private ArrayList<InputTextControl> mInputTextControls = new ArrayList<InputTextControl>();
	/**
	 * Set by the payment callback when a result arrives while the fragment is not resumed;
	 * onResume opens the matching result screen and clears the flag.
	 */
	private boolean mNeedToOpenSuccessFragment = false;
	private boolean mNeedToOpenFailureFragment = false;
	/**
	 * True between onResume and onPause; decides whether a payment result opens its screen at once
	 * or is deferred.
	 */
	private boolean mResumed = false;

	/**
	 * Controller mode: details, order and feed data are read from the controller in onCreateView.
	 */
	public OrderingDeliveryDetailsFragment(IOrderingController controller) {
		super();
		mController = controller;
	}

	/**
	 * Standalone mode: the caller supplies everything, and onCreateView must find mPersonalDetails
	 * and mOrder non-null.
	 */
	public OrderingDeliveryDetailsFragment(PersonalDetails personalDetails,
			Order order, String deliveryAreas, String deliveryHours) {
		super();
		mPersonalDetails = personalDetails;
		mOrder = order;
		mDeliveryAreas = deliveryAreas;
		mDeliveryHours = deliveryHours;
	}

	/**
	 * Returns null in standalone mode, so translation lookups use no override there.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return mController != null ? mController.getActiveFeed()
				.getCustomTranslation() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The RTL flag picks the mirrored layout and is also passed to each control's
		// createControl and to setOptionalText.
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		int layoutId = rtl ? R.layout.ordering_delivery_details_rtl
				: R.layout.ordering_delivery_details;
		View root = inflater.inflate(layoutId, container, false);
		// Runs before mFooterLayout is assigned below; the keyboard callbacks read the field only
		// when they fire, by which time it is set.
		addOnSizeChangeListener();

		OrderingHeaderLayout headerLayout = (OrderingHeaderLayout) root
				.findViewById(R.id.ordering_header_layout);
		headerLayout.setStep(Step.DETAILS);

		if (mController != null) {
			mPersonalDetails = mController.getPersonalDetails(getActivity());
			mOrder = mController.getOrder(getActivity());
			mDeliveryAreas = mController.getActiveFeed().getDeliveryAreas();
			mDeliveryHours = mController.getActiveFeed().getDeliveryHours();
			// Must follow the mOrder assignment above because it writes the provider onto the
			// order.
			setPaymentProvider();
		} else {
			headerLayout.setVisibility(View.GONE);
		}

		TextView fullNameTitleView = (TextView) root
				.findViewById(R.id.full_name_title);
		String fullNameCaption = setText(fullNameTitleView, LMS_FULL_NAME);
		InputTextControl fullNameControl = buildInputTextControl(true,
				fullNameCaption, inflater, rtl, root, R.id.full_name_control);
		mPersonalDetails.setFullNameControl(fullNameControl);

		TextView phoneNumberTitleView = (TextView) root
				.findViewById(R.id.phone_number_title);
		String phoneNumberCaption = setText(phoneNumberTitleView,
				LMS_PHONE_NUMBER);
		InputTextControl phoneNumberControl = buildInputTextControl(true,
				phoneNumberCaption, inflater, rtl, root,
				R.id.phone_number_control, SubType.PHONE);
		mPersonalDetails.setPhoneNumberControl(phoneNumberControl);

		TextView emailTitleView = (TextView) root.findViewById(R.id.email_title);
		String emailCaption = setText(emailTitleView, LMS_EMAIL);
		InputTextControl emailControl = buildInputTextControl(true,
				emailCaption, inflater, rtl, root, R.id.email_control,
				SubType.EMAIL);
		mPersonalDetails.setEmailControl(emailControl);

		View deliveryAddressMainLayout = root
				.findViewById(R.id.delivery_address_main_layout);
		// Take-away orders hide the whole address section. No address controls are built, and
		// mLocationView and mDeliveryAddressLayout stay null with no listeners attached.
		if (mOrder.isTakeAway()) {
			deliveryAddressMainLayout.setVisibility(View.GONE);
		} else {
			deliveryAddressMainLayout.setVisibility(View.VISIBLE);
			TextView deliveryAddressView = (TextView) root
					.findViewById(R.id.delivery_address);
			Utils.Strings.setTranslatedString(deliveryAddressView,
					LMS_DELIVERY_ADDRESS, getFeedOverrideTranslation());
			mLocationView = (ImageView) root.findViewById(R.id.location);
			mDeliveryAddressLayout = root
					.findViewById(R.id.delivery_address_title_layout);
			TextView address1TitleView = (TextView) root
					.findViewById(R.id.address_1_title);
			String address1Caption = setText(address1TitleView,
					LMS_ADDRESS_LINE_1);
			InputTextControl address1Control = buildInputTextControl(true,
					address1Caption, inflater, rtl, root, R.id.address_1_control);
			mPersonalDetails.setAddress1Control(address1Control);

			TextView address2TitleView = (TextView) root
					.findViewById(R.id.address_2_title);
			String address2Caption = setOptionalText(rtl, address2TitleView,
					LMS_ADDRESS_LINE_2);
			InputTextControl address2Control = buildInputTextControl(false,
					address2Caption, inflater, rtl, root, R.id.address_2_control);
			mPersonalDetails.setAddress2Control(address2Control);

			TextView zipCodeTitleView = (TextView) root
					.findViewById(R.id.zip_code_title);
			String zipCodeCaption = setText(zipCodeTitleView, LMS_ZIP_CODE);
			// The zip code control uses the NUMBER subtype, while phone and email use PHONE and
			// EMAIL.
			InputTextControl zipCodeControl = buildInputTextControl(true,
					zipCodeCaption, inflater, rtl, root, R.id.zip_code_control,
					SubType.NUMBER);
			mPersonalDetails.setZipCodeControl(zipCodeControl);

			TextView cityTitleView = (TextView) root.findViewById(R.id.city_title);
			String cityCaption = setText(cityTitleView, LMS_CITY);
			InputTextControl cityControl = buildInputTextControl(true,
					cityCaption, inflater, rtl, root, R.id.city_control);
			mPersonalDetails.setCityControl(cityControl);

			TextView stateTitleView = (TextView) root
					.findViewById(R.id.state_title);
			String stateCaption = setText(stateTitleView, LMS_STATE);
			InputTextControl stateControl = buildInputTextControl(true,
					stateCaption, inflater, rtl, root, R.id.state_control);
			mPersonalDetails.setStateControl(stateControl);

			setLocationListener(address1Control, cityControl, stateControl,
					zipCodeControl);
			setHelpListener();
		}

		mFooterLayout = (OrderingFooterLayout) root
				.findViewById(R.id.ordering_footer_layout);
		mFooterLayout.setOrder(mOrder);
		// Standalone mode always uses the activity footer type. In controller mode an order whose
		// single provider was preset as PayPal by setPaymentProvider gets the PAYPAL footer; any
		// other order gets DELIVERY_DETAILS.
		FragmentType fragmentType;
		if (mController == null) {
			fragmentType = FragmentType.DELIVERY_DETAILS_ACTIVITY;
		} else {
			if (mOrder.isPaypalPayment()) {
				fragmentType = FragmentType.PAYPAL;
			} else {
				fragmentType = FragmentType.DELIVERY_DETAILS;
			}
		}
		mFooterLayout.setFragmentType(fragmentType);
		setNextButtonListener();

		KeyboardListenerManager.getInstance().hideKeyBoard(getActivity());
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	/**
	 * Presets the provider only when the feed offers exactly one. With a map of two providers the
	 * order is left untouched, and the choice happens on the payment options screen.
	 */
	private void setPaymentProvider() {
		if (mController != null) {
			IOrderingFeedData activeFeed = mController.getActiveFeed();
			if (activeFeed != null) {
				HashMap<Integer, OrderingPaymentProvider> paymentProvidersMap = activeFeed
						.getPaymentProvidersMap();
				if (paymentProvidersMap != null
						&& paymentProvidersMap.size() == 1) {
					OrderingPaymentProvider orderingPaymentProvider = paymentProvidersMap
							.values().iterator().next();
					if (orderingPaymentProvider != null) {
						mOrder.setPaymentProviderType(orderingPaymentProvider
								.getProviderType());
						mOrder.setPaymentProviderId(orderingPaymentProvider
								.getProviderId());
					}
				}
			}
		}
	}

	/**
	 * Called from onPause and copies whatever the controls hold, valid or not. In standalone mode
	 * the data is loaded into PersonalDetails but not saved through a controller.
	 */
	private void persistDetails() {
		if (mPersonalDetails != null) {
			mPersonalDetails.loadDeliveryDetailsDataFromControls();
			savePersonalDetails();
		}
	}

	private void savePersonalDetails() {
		if (mController != null) {
			mController.savePersonalDetails(getActivity());
		}
	}

	private InputTextControl buildInputTextControl(boolean mandatory,
			String caption, LayoutInflater inflater, boolean rtl, View root,
			int viewId) {
		return buildInputTextControl(mandatory, caption, inflater, rtl, root,
				viewId, SubType.DEFAULT);
	}

	/**
	 * Sets subtype, mandatory flag, caption and override translation before createControl builds
	 * the control's views. It then registers the control for validation.
	 */
	private InputTextControl buildInputTextControl(boolean mandatory,
			String caption, LayoutInflater inflater, boolean rtl, View root,
			int viewId, SubType subType) {
		InputTextControl control = (InputTextControl) root.findViewById(viewId);
		control.setSubType(subType);
		control.setMandatory(mandatory);
		control.setCaption(caption);
		control.setOverrideTranslation(getFeedOverrideTranslation());
		control.createControl(inflater, rtl);
		mInputTextControls.add(control);
		return control;
	}

	private void setNextButtonListener() {
		mFooterLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				validateFields();
			}
		});
	}

	/**
	 * Calls isValid on every control without stopping at the first failure, so each field is
	 * checked. On success the data is saved, the keyboard is hidden and usage is reported before
	 * navigating. Otherwise only an error toast is shown.
	 */
	private void validateFields() {
		boolean isValid = true;
		for (InputTextControl control : mInputTextControls) {
			if (!control.isValid()) {
				isValid = false;
			}
		}
		if (isValid) {
			mPersonalDetails.loadDeliveryDetailsDataFromControls();
			savePersonalDetails();
			KeyboardListenerManager.getInstance().hideKeyBoard(getActivity());
			mFooterLayout.sendUsage();
			openNextPaymentFragment();
		} else {
			showToast(LMS_INVALID_FIELDS, R.drawable.ic_error);
		}
	}

	/**
	 * Routing by provider count: more than one opens PAYMENT_OPTIONS; exactly one sets it on the
	 * order and starts the PayPal purchase or opens CREDIT_CARD_INFORMATION. A null or empty map
	 * does nothing. Any exception is logged and swallowed.
	 */
	private void openNextPaymentFragment() {
		try {
			if (mController != null) {
				IOrderingFeedData activeFeed = mController.getActiveFeed();
				if (activeFeed != null) {
					HashMap<Integer, OrderingPaymentProvider> paymentProvidersMap = activeFeed
							.getPaymentProvidersMap();
					if (paymentProvidersMap != null) {
						if (paymentProvidersMap.size() > 1) {
							mController
									.openNextFragment(getActivity(),
											FragmentType.PAYMENT_OPTIONS, false);
						} else if (paymentProvidersMap.size() == 1) {
							OrderingPaymentProvider orderingPaymentProvider = paymentProvidersMap
									.values().iterator().next();
							if (orderingPaymentProvider != null) {
								mOrder.setPaymentProviderType(orderingPaymentProvider
										.getProviderType());
								mOrder.setPaymentProviderId(orderingPaymentProvider
										.getProviderId());
								if (mOrder.isPaypalPayment()) {
									mFooterLayout.startPayPalBuyProcess(mController.getActiveFeed(), 
											createPaymentCallBack(), mController.getActiveFeed().getCollectionId(), mPersonalDetails);
								} else {
									mController.openNextFragment(getActivity(),
											FragmentType.CREDIT_CARD_INFORMATION, false);
								}
							}
						}
					}
				}
			} else {
				// Standalone mode: leaving this step closes the hosting details activity, but only
				// when the host is that activity type.
				FragmentActivity activity = getActivity();
				if (activity instanceof OrderingDeliveryDetailsActivity) {
					OrderingDeliveryDetailsActivity detailsActivity = (OrderingDeliveryDetailsActivity) activity;
					detailsActivity.closeActivity();
				}
			}
		} catch (Exception e) {
			Utils.Log.e(TAG, "failed to open next payment fragment", e);
		}
	}

	private CallBack createPaymentCallBack() {
		return new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				// The order number is read from the "data" object of the response, and
				// getStringValueNotNull is used for the lookup.
				String orderNumber = ParseUtils.getStringValueNotNull(result.optJSONObject("data"), "orderNumber");
				Utils.Log.d(TAG, "createPaymentCallBack order number: " + orderNumber);
				Order order = mController.getOrder(getActivity());
				order.serOrderNumber(orderNumber);
				mFooterLayout.dismissProgressDialog();
				// Success reports status 1 and failure reports status 2, with -1 as the provider
				// error in both cases.
				sendPaymentCheckoutUsage(1, -1);
				if (mResumed) {
					openResultFragment(FragmentType.SUCCESS);
				} else {
					mNeedToOpenSuccessFragment = true;
				}
				// The order is cleared only after the success screen has been opened or scheduled.
				order.clear();
			}

			@Override
			public void fail(String errorMsg) {
				Utils.Log.e(getClass().getName(), "Failed to submit payment. " + errorMsg);
				mFooterLayout.dismissProgressDialog();
				// A non-blank error message is parsed as JSON for its errorCode. If parsing fails
				// the exception is ignored and the order's error code stays as it was.
				if (!Utils.Strings.isBlankString(errorMsg)) {
					try {
						String errorCode = ParseUtils.getStringValueNotNull(new JSONObject(errorMsg), "errorCode");
						Order order = mController.getOrder(getActivity());
						order.setErrorCode(errorCode);
					} catch (JSONException e) {
					}
				}
				sendPaymentCheckoutUsage(2, -1);
				// Same deferral as on success: a paused fragment sets the failure flag and
				// onResume opens the failure screen.
				if (mResumed) {
					openResultFragment(FragmentType.FAILURE);
				} else {
					mNeedToOpenFailureFragment = true;
				}
			}
		};
	}

	private void setLocationListener(final InputTextControl address1Control,
			final InputTextControl cityControl,
			final InputTextControl stateControl,
			final InputTextControl zipCodeControl) {
		mLocationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ILocation.IAddressWrapper currentAddress = Injector.getInstance().inject(ILocation.class).getCurrentAddress();
				if (currentAddress != null) {
					Utils.Strings.setTextToTextView(currentAddress.getAddress(), address1Control.getEditText());
					Utils.Strings.setTextToTextView(currentAddress.getCity(), cityControl.getEditText());
					Utils.Strings.setTextToTextView(currentAddress.getState(), stateControl.getEditText());
					Utils.Strings.setTextToTextView(currentAddress.getZipCode(), zipCodeControl.getEditText());
				}
			}
		});
	}

	private void setHelpListener() {
		mDeliveryAddressLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the help dialog from the delivery areas and hours captured in
				// onCreateView.
				Dialog dialog = OrderingUtils
						.displayDeliveryAreaDialog(getActivity(),
								getFeedOverrideTranslation(), mDeliveryAreas,
								mDeliveryHours);
				dialog.show();
			}
		});
	}

	private void addOnSizeChangeListener() {
		// Hides the footer while the soft keyboard is up and restores it when the keyboard closes.
		SoftKeyboardListener softKeyboardListener = new SoftKeyboardListener() {

			@Override
			public void onKeyboardHidden() {
				Utils.Log.d(TAG, "onKeyboardHidden");
				mFooterLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onKeyBoardShown() {
				Utils.Log.d(TAG, "onKeyBoardShown");
				mFooterLayout.setVisibility(View.GONE);
			}
		};

		// The listener is registered under the host activity's simple class name.
		KeyboardListenerManager.getInstance().addSoftKeyboardListener(
				softKeyboardListener, getActivity().getClass().getSimpleName());
	}

	/**
	 * Returns the translation even when it is blank or null, and the caller uses that value as the
	 * control caption. The view text changes only for a non-blank translation.
	 */
	private String setText(TextView view, String lmsKey) {
		String translatedText = Utils.Strings.getTranslatedText(lmsKey,
				getFeedOverrideTranslation(), null);
		if (!Utils.Strings.isBlankString(translatedText)) {
			view.setText(translatedText);
		}
		return translatedText;
	}

	private String setOptionalText(boolean rtl, TextView view, String lmsKey) {
		String translatedText = Utils.Strings.getTranslatedText(lmsKey,
				getFeedOverrideTranslation(), null);
		String optionalText = Utils.Strings.getTranslatedText(LMS_OPTIONAL,
				getFeedOverrideTranslation(), null);
		if (!Utils.Strings.isBlankString(translatedText)) {
			// The optional marker's position follows the reading direction. For a title T and
			// marker O, left-to-right gives "T (O)" and RTL gives "(O) T". The returned caption is
			// T without the marker.
			view.setText(rtl ? "(" + optionalText + ") " + translatedText
					: translatedText + " (" + optionalText + ")");
		}
		return translatedText;
	}

	/**
	 * Shows a top-aligned short toast with an icon on the text's left. When the key has no
	 * translation, the raw key text is shown instead.
	 */
	private void showToast(String translationKey, int imageResourceId) {
		Toast toast = new Toast(getActivity());
		TextView toastView = (TextView) getActivity().getLayoutInflater()
				.inflate(R.layout.custom_toast_with_image, null);

		String text = Utils.Strings.getTranslatedText(translationKey,
				getFeedOverrideTranslation(), null);
		if (Utils.Strings.isBlankString(text)) {
			text = translationKey;
		}

		toastView.setText(text);
		toastView.setCompoundDrawablesWithIntrinsicBounds(imageResourceId, 0, 0, 0);
		toast.setView(toastView);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		ECommerceManager.getInstance().refresh();
		KeyboardListenerManager.getInstance().hideKeyBoard(getActivity());
		// Opens a result screen deferred while paused, then clears its flag. Only one is handled
		// per resume, with success checked first.
		if (mNeedToOpenSuccessFragment) {
			openResultFragment(FragmentType.SUCCESS);
			mNeedToOpenSuccessFragment = false;
		} else if (mNeedToOpenFailureFragment) {
			openResultFragment(FragmentType.FAILURE);
			mNeedToOpenFailureFragment = false;
		}
		// Set after the deferred checks, so a callback arriving from here on opens its screen
		// directly.
		mResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the entered details each time the fragment pauses, so leaving the screen keeps the
		// input even without pressing next.
		persistDetails();
		mResumed = false;
		if (mFooterLayout != null) {
			// Null-checked because onPause can run when onCreateView never assigned the footer.
			mFooterLayout.dismissProgressDialog();
		}
	}

	private void openResultFragment(FragmentType type) {
		// Relies on mController. It is reached only from the PayPal callbacks, which are created
		// only in controller mode.
		mController.openNextFragment(getActivity(), type, false);
	}
	
	private void sendPaymentCheckoutUsage(int status, int providerError) {
		// Payment type is fixed at 1 for every checkout usage report sent from this fragment.
		int paymentType = 1;
		mFooterLayout.sendPaymentCheckoutUsage(status, providerError, paymentType);
	}

}
