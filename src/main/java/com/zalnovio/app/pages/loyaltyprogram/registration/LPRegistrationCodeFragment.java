/*
 * Runs the loyalty-program registration step where the user confirms a four-digit code, either
 * typed or delivered through an SMS receiver. displayViews fills the translated texts, wires the
 * resend-SMS link, sets up four Checkable dots that mirror the length of mPassEditText, and
 * registers the SMS handler. When four characters are typed, or an SMS code arrives,
 * validatePassword posts the code and push context to the registration login service. On success
 * it stores the access token and profile data through the controller and opens the PROFILE
 * fragment. On failure handleErrorCode either shakes the dots or shows an error text, then
 * vibrates and sends analytics; passViewArr, mPassEditText and mErrorView are the view state all
 * these paths share.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.AbstractAnimation;
import com.zalnovio.app.animation.CustomAnimationListener;
import com.zalnovio.app.animation.ShakeAnimation;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPSmsHandler;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.views.CheckableView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LPRegistrationCodeFragment extends LPBaseFragment {

    private static final String TAG = LPRegistrationCodeFragment.class.getName();

    /**
     * Translation keys, not display text: each is resolved through Utils.Strings or ILocalization
     * against the feed's override translation object.
     */
    private static final String LMS_REQUEST_A_CALL = "{$LoyaltyProgramRequestACall}";
    private static final String LMS_RESEND_SMS = "{$LoyaltyProgramResendSMS}";
    private static final String LMS_EXPIRED_CODE_DIALOG_TEXT = "{$LoyaltyProgramLockCodeExpired}";
    private static final String LMS_INCORRECT_CODE_DIALOG_TEXT = "{$LoyaltyProgramLockWrongCode}";
    private static final String LMS_CUST_NOT_FOUND_DIALOG_TEXT = "{$LoyaltyProgramCustomerNotFound}";
    public static final String LMS_FAILED_TO_SEND_SMS = "{$LoyaltyProgramFailedToSendSMS}";
    public static final String LMS_SMS_SENT = "{$LoyaltyProgramSMSSent}";
    private static final String LMS_VALIDATING_CODE = "{$LoyaltyProgramValidatingCode}";

    /**
     * Values the service returns in the "errorCode" field of a failed login; the constructor maps
     * each one to the translation key shown to the user.
     */
    public static final String CUST_NOT_FOUND = "CUST_NOT_FOUND";
    public static final String CODE_EXPIRED = "CODE_EXPIRED";
    public static final String CODE_MISMATCH = "CODE_MISMATCH";

    private static final String LMS_LOCK_TITLE_KEY = "{$LoyaltyProgramLockTitle}";
    private static final String LMS_LOCK_SUB_TITLE_KEY = "{$LoyaltyProgramLockSubTitle}";
    private static final String LMS_LOCK_SERVER_FAIL_KEY = "{$LoyaltyProgramLockServiceFail}";

    /**
     * Set by startProgressDialog and reset to null by dismissProgressDialog, so null means no
     * dialog is held.
     */
    private ProgressDialog mSubmitReportDlg = null;
    private TextView mErrorView;
    private View mPassViewLayout;

    /**
     * One slot per code digit, filled in initializePasswordBox. A slot stays null if its view is
     * missing or not Checkable, yet the loops below call every slot, so the layout has to supply
     * all four Checkable views.
     */
    private Checkable[] passViewArr = new CheckableView[4];
    private EditText mPassEditText = null;
    private LPSmsHandler mSmsHandler;
    /**
     * An error code not present here keeps the generic service-failure text in fail().
     */
    private HashMap<String,String> mErrorCodeMap = new HashMap<String,String>();

    public LPRegistrationCodeFragment(ILPController manager) {
        super(manager);
        // Of these three codes, only CODE_MISMATCH also takes the shake path in handleErrorCode;
        // the other two show their text in mErrorView.
        mErrorCodeMap.put(CODE_MISMATCH, LMS_INCORRECT_CODE_DIALOG_TEXT);
        mErrorCodeMap.put(CODE_EXPIRED, LMS_EXPIRED_CODE_DIALOG_TEXT);
        mErrorCodeMap.put(CUST_NOT_FOUND, LMS_CUST_NOT_FOUND_DIALOG_TEXT);
    }

    @Override
    protected int getLayoutId(boolean isLandscape) {
        return R.layout.loyalty_program_registration_code;
    }

    @Override
    protected void displayViews(View v, LayoutInflater inflater, boolean isRotation) {
        // Must be assigned before the text watcher or any service callback runs, since both hide
        // or fill this view.
        mErrorView = (TextView) v.findViewById(R.id.error);
        JSONObject customTranslation = mController.getFeedOverrideTranslation();

        TextView titleTV = (TextView) v.findViewById(R.id.title);
        Utils.Strings.setTranslatedString(titleTV, LMS_LOCK_TITLE_KEY, customTranslation);

        LPRegistrationDetails details = mController.getRegistrationDetails();
        String phoneNumber = details.getFullPhoneNumber();
        TextView subTitleTV = (TextView) v.findViewById(R.id.sub_title);
        // The full phone number is passed as the "phoneNumber" parameter, which the sub-title
        // translation can insert into its text.
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("phoneNumber", phoneNumber);
        String text = Injector.getInstance().inject(ILocalization.class).
                getTranslatedString(LMS_LOCK_SUB_TITLE_KEY, customTranslation, params);
        Utils.Strings.setTextToTextView(text, subTitleTV);

        TextView resendSMS = (TextView) v.findViewById(R.id.resend_sms);
        Utils.Strings.setTranslatedString(resendSMS, LMS_RESEND_SMS, customTranslation);

        // Each tap asks the controller to send a new SMS; the result only shows a centred toast
        // (short on success, long on failure) and leaves the entered digits as they are.
        resendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.sendSMS(new CallBack<JSONObject>() {

                    @Override
                    public void success(JSONObject result) {
                        Toast toast = Toast.makeText(getActivity(),
                                Utils.Strings.getTranslatedText(LMS_SMS_SENT, customTranslation), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    @Override
                    public void fail(String error) {
                        Toast toast = Toast.makeText(getActivity(),
                                Utils.Strings.getTranslatedText(LMS_FAILED_TO_SEND_SMS, customTranslation), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                });
            }
        });

        // Assigned before initializePasswordBox, because that method attaches its TextWatcher to
        // this field. The text is cleared before the watcher is added, so the clearing does not
        // trigger validation or usage events.
        mPassEditText = (EditText) v.findViewById(R.id.password);
        mPassEditText.setBackgroundResource(0);
        mPassEditText.setText("");
        initializePasswordBox(v);
        mPassEditText.setVisibility(View.VISIBLE);

        ArrayList<String> smsServicePhoneNumbers = new ArrayList<String>();
        mSmsHandler = new LPSmsHandler();
        // Registered here and unregistered in onDestroyView. A received code goes straight to
        // validatePassword without passing through mPassEditText, so the dots are not filled for
        // it.
        mSmsHandler.registerSmsReceiver(getActivity(), smsServicePhoneNumbers, new CallBack<String>() {
            @Override
            public void success(String smsCode) {
                sendUsage(0, "frequentbuyer.insertcode.code_start",
                        "frequentbuyer.insertcode",null, false);
                validatePassword(smsCode);
            }
            @Override
            public void fail(String error) {}
        });
        // Runs after initializePasswordBox has forced the soft keyboard open, so the screen ends
        // with the field focused and the keyboard hidden.
        hideKeyBoard();
    }

    /**
     * Collects the four dot views and attaches the watcher that drives validation; mPassEditText
     * must already be set when this is called.
     */
    public void initializePasswordBox(View view) {

        mPassViewLayout = view.findViewById(R.id.view_pass_layout);
        final InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard here; displayViews hides it again when setup ends.
        mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        View passView = view.findViewById(R.id.view_pass_1);
        if ((passView != null) && (passView instanceof Checkable)) {
            passViewArr[0] = (Checkable) passView;
        }
        passView = view.findViewById(R.id.view_pass_2);
        if ((passView != null) && (passView instanceof Checkable)) {
            passViewArr[1] = (Checkable) passView;
        }
        passView = view.findViewById(R.id.view_pass_3);
        if ((passView != null) && (passView instanceof Checkable)) {
            passViewArr[2] = (Checkable) passView;
        }
        passView = view.findViewById(R.id.view_pass_4);
        if ((passView != null) && (passView instanceof Checkable)) {
            passViewArr[3] = (Checkable) passView;
        }
        mPassEditText.addTextChangedListener(new TextWatcher() {
            // Kept per watcher, so code_start is reported once for each time the views are built,
            // not once per keystroke.
            private boolean mSendStatusUsage = false;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {setPasswordViewsTag(false);}

            @Override
            public void afterTextChanged(Editable s) {
                int count = s.length();
                // Dots track the text length: for "12", slots 0 and 1 are checked and slots 2 and
                // 3 are not.
                for (int i = 0; i < passViewArr.length; i++) {
                    passViewArr[i].setChecked(i < count);
                }
                // Only a length of exactly four validates. A fifth character does not send another
                // request, and clearing the field (length 0) sends nothing.
                if (count == 4) {
                    validatePassword(s.toString());
                }
                if (count > 0) {
                    // Any new input hides a previously shown error text; clearing the field to
                    // empty does not.
                    mErrorView.setVisibility(View.GONE);
                }
                if (!mSendStatusUsage) {
                    sendUsage(0, "frequentbuyer.insertcode.code_start",
                            "frequentbuyer.insertcode",null, false);
                    mSendStatusUsage = true;
                }
            }
        });

    }

    private void validatePassword(String code) {
        try {
            // Status -1 makes sendUsage skip the global analytics record and send only the event.
            sendUsage(-1, "frequentbuyer.insertcode.code_end",
                    "frequentbuyer.insertcode", null, false);
            final JSONObject postBodyParams = new JSONObject();
            LPRegistrationDetails details = mController.getRegistrationDetails();
            ILPPageData.ILoyaltyProgramFeedData lmsData = mController.getActiveFeed();
            // programProfileId is included only when the controller has an active feed.
            if (lmsData != null) {
                String programId = lmsData.getLoyaltyProgramId();
                postBodyParams.put("programProfileId", programId);
            }
            // putOpt leaves the key out when the trimmed phone number is null.
            postBodyParams.putOpt("phoneNumber", details.getFullPhoneNumberTrimmed());
            postBodyParams.put("code", code);
            postBodyParams.put("customerValidationType", 1);

            JSONObject puObj = new JSONObject();

            // The push token is read from the "registration_id" preference. It is added to the
            // push context, and copied into the registration details, only when it is not blank.
            String token = PreferencesWrapper.getStringValue("registration_id");
            if (!Utils.Strings.isBlankString(token)) {
                puObj.put("pushToken", token);
                details.setPushToken(token);
            }
            puObj.put("deviceId", Utils.getDeviceUDID());
            puObj.put("deviceType", 2);
            puObj.put("productionAppId", AppEngine.getInstance().getAppId());
            puObj.put("targetPage", mController.getIPageData().getId());

            postBodyParams.put("pushContext", puObj);

            mController.executeService("LOYALTY_PROGRAM_REGISTRATION_LOGIN", postBodyParams, null, false, null, new CallBack<JSONObject>() {

                @Override
                public void success(JSONObject result) {
                    try {
                        // Success needs a "data" object with a non-blank accessToken; anything
                        // else is handled as a wrong code and takes the shake path.
                        JSONObject data = result.optJSONObject("data");
                        if (data != null) {
                            String accessToken = ParseUtils.getStringValueNotNull(data, "accessToken");
                            if (!Utils.Strings.isBlankString(accessToken)) {
                                mErrorView.setVisibility(View.GONE);
                                hideKeyBoard();
                                String birthday = ParseUtils.getStringValueNotNull(data, "birthDate");
                                String name = ParseUtils.getStringValueNotNull(data, "name");

                                LPRegistrationDetails details = mController.getRegistrationDetails();
                                details.setAccessToken(accessToken);
                                details.setResponseJson(data);
                                // Blank birthDate or name values do not overwrite what the details
                                // object already holds.
                                if (!Utils.Strings.isBlankString(birthday)) {
                                    details.setBirthday(birthday);
                                }
                                if (!Utils.Strings.isBlankString(name)) {
                                    details.setName(name);
                                }
                                boolean isNew = data.optBoolean("isNew");
                                details.setNewUser(isNew);

                                // The details are saved before the PROFILE fragment is opened, and
                                // the code_valid usage is sent after navigation starts.
                                mController.saveRegistrationDetails();
                                mController.openNextFragment(getActivity(), ILPController.FragmentType.PROFILE, true, true);
                                sendUsage(1, "frequentbuyer.insertcode.code_valid",
                                        "frequentbuyer.insertcode",null, false);
                            } else {
                                handleErrorCode(LMS_INCORRECT_CODE_DIALOG_TEXT, true);
                            }
                        } else {
                            handleErrorCode(LMS_INCORRECT_CODE_DIALOG_TEXT, true);
                        }

                    } catch (Exception e) {
                        // A parse or processing error here passes false, so it shows the
                        // incorrect-code text in mErrorView instead of shaking.
                        handleErrorCode(LMS_INCORRECT_CODE_DIALOG_TEXT, false);
                    }
                }

                @Override
                public void fail(String error) {
                    // The error string is parsed as JSON. For example,
                    // {"errorCode":"CODE_EXPIRED"} selects the expired-code key with no shake, and
                    // "CODE_MISMATCH" selects the wrong-code key and shakes. A blank or unparsable
                    // string, or an unknown code, keeps the generic service-failure key.
                    String errorText = LMS_LOCK_SERVER_FAIL_KEY;
                    boolean errorIncorrectCode = false;
                    if (!Utils.Strings.isBlankString(error)) {
                        try {
                            JSONObject errorJSON = new JSONObject(error);
                            String errorCode = ParseUtils.getStringValueNotNull(errorJSON, "errorCode");
                            if (CODE_MISMATCH.equals(errorCode)) {
                                errorIncorrectCode = true;
                            }
                            if (mErrorCodeMap.containsKey(errorCode)) {
                                errorText = mErrorCodeMap.get(errorCode);
                            }
                        } catch (JSONException e) {
                            // unparsable error body: fall back to the generic service failure message
                        }
                    }
                    handleErrorCode(errorText, errorIncorrectCode);

                    Utils.Log.e(TAG, error);
                }
            });
        } catch (Exception e) {
            // Covers failures while building the request body; the error is only logged, and any
            // progress dialog is closed.
            Utils.Log.e(TAG, "Failed to validate registration code", e);
            dismissProgressDialog();
        }
    }

    private void startShakeAnimation() {
        // A single shake lasting 160 ms applied to the whole dot layout.
        ShakeAnimation shakeAnimation = new ShakeAnimation(mPassViewLayout).setNumOfShakes(1).setDuration(160);
        shakeAnimation.setListener(new CustomAnimationListener() {

            @Override
            public void onAnimationEnd(AbstractAnimation animation) {
                for (int i = 0; i < passViewArr.length; i++) {
                    passViewArr[i].setChecked(false);
                }
                // Clearing the text resets entry; the watcher then sees length 0, so nothing is
                // validated.
                mPassEditText.setText("");
            }
        });
        shakeAnimation.animate();
    }

    private void sendUsage(int actionStatus, String eventLabel, String action, String eventName, boolean addToTracker){
        IAnalytics analyticsInject = Injector.getInstance().inject(IAnalytics.class);
        // Every call sends the event through Utils.Usages; the global record is added only when
        // the status is not -1.
        if(actionStatus != -1) {
            analyticsInject.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                    .category(0).action(22)
                    .status(actionStatus).build());
        }
        Utils.Usages.sendAnalytics(eventLabel, action, eventName, addToTracker);

    }
    /**
     * On a mismatch the field is left for the shake listener to clear. Otherwise the translated
     * error text is shown, the field is cleared and the dots switch to the error style. Both paths
     * vibrate and send the code_invalid usage.
     */
    private void handleErrorCode(String lmsKey, boolean errorIncorrectCode){

        if (errorIncorrectCode) {
            startShakeAnimation();
        } else {
            hideKeyBoard();
            String text = Injector.getInstance().inject(ILocalization.class).
                    getTranslatedString(lmsKey, mController.getIPageData().getCustomTranslation(), null);
            Utils.Strings.setTextToTextView(text, mErrorView);
            mErrorView.setVisibility(View.VISIBLE);
            // Must come before setPasswordViewsTag(true): clearing the text fires
            // beforeTextChanged, which sets the normal style, and the error style applied next
            // then stays.
            mPassEditText.setText("");
            setPasswordViewsTag(true);
        }
        Context context = getActivity();
        // getActivity() can be null once the fragment is detached; vibration is then skipped and
        // only logged.
        Vibrator vibrateService = context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrateService != null && vibrateService.hasVibrator()) {
            vibrateService.vibrate(500);
            Utils.Log.v(TAG, "Vibrate is supported");
        } else {
            Utils.Log.v(TAG, "Vibrate is not supported");
        }
        // pass the lmsKey without the "LoyaltyProgram" prefix
        String action = Utils.Strings.getLMSKeyName(lmsKey).replace("LoyaltyProgram", "");
        // This is the only usage call here that passes addToTracker as true.
        sendUsage(2, "frequentbuyer.insertcode.code_invalid",
                "frequentbuyer.insertcode",action, true);

    }
    /**
     * The tag holds the colour and shape tokens that LayoutApplier reads. A dot whose tag already
     * matches is skipped, so repeated calls do not uncheck or recolour it again; each dot that is
     * restyled is also unchecked.
     */
    private void setPasswordViewsTag(boolean isError) {
        String tag ;
        if(isError){
            tag = "clr_inputLoyaltyError_bg clr_inputLoyaltyError_brdr shape_circle" ;
        }else{
            tag = "clr_inputLoyalty_bg clr_inputLoyalty_brdr shape_circle" ;
        }
        for (Checkable checkable : passViewArr) {
            if (!tag.equals(((View) checkable).getTag())) {
                ((View)checkable).setTag(tag);
                checkable.setChecked(false);
                LayoutApplier.getInstance().applyColors((View) checkable);
            }
        }
    }

    private void hideKeyBoard() {
        // Focus is requested even when no activity is attached; only the keyboard hiding needs the
        // activity.
        mPassEditText.requestFocus();
        if (getActivity() != null) {
            Utils.Keyboard.hideKeyBoard(getActivity(), mPassEditText);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyBoard();
        // Pairs with the receiver registration in displayViews; the null check covers a view that
        // was destroyed before displayViews ran.
        if (mSmsHandler != null) {
            mSmsHandler.unRegisterSmsReceiver(getActivity());
        }
    }

    private void startProgressDialog() {
        mSubmitReportDlg = new ProgressDialog(getActivity());
        String text = Utils.Strings.getTranslatedText(LMS_VALIDATING_CODE,
                mController.getFeedOverrideTranslation(), null);
        mSubmitReportDlg.setMessage(text);
        // The dialog can be cancelled by the user; the reference is kept so dismissProgressDialog
        // can close it.
        mSubmitReportDlg.setCancelable(true);
        mSubmitReportDlg.show();
    }

    private void dismissProgressDialog() {
        // The null check and the reset make repeated dismiss calls harmless.
        if (mSubmitReportDlg != null) {
            mSubmitReportDlg.dismiss();
            mSubmitReportDlg = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including returns from other screens, not only on first display.
        Utils.Usages.sendScreenAnalytics("frequentbuyer.insertcode_screen");
    }



}
