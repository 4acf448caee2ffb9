/*
 * Drives the phone-number step of loyalty program registration. It wires three controls taken from
 * the layout (a country picker, a country phone code field and a phone number field) and keeps the
 * picker and the code field in step with each other. The footer button is enabled only when every
 * control reports valid. Initial values come first from the device's current address and then from
 * saved registration details, which overwrite the location-derived code. Pressing the footer saves
 * the entered values, asks the controller to send an SMS behind a progress dialog, and then either
 * opens the registration-code step or shows an alert.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.SingleSelectionControl;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import java.util.ArrayList;

import org.json.JSONObject;

public class LPRegistrationFragment extends LPBaseFragment
{
    /**
     * The LMS_ constants are translation keys, resolved through Utils.Strings together with the
     * controller's feed override translation.
     */
    private static final String LMS_SUB_TITLE = "{$LoyaltyProgramPhoneRegistrationSubTitle}";
    private static final String LMS_CHOOSE_A_COUNTRY = "{$LoyaltyProgramChooseACountry}";
    private static final String LMS_PHONE_NUMBER_HINT = "{$LoyaltyProgramPhoneNumberHint}";
    private static final String LMS_SENDING_SMS = "{$LoyaltyProgramSendingSMS}";
    private static final String LMS_INVALID_COUNTRY_CODE = "{$LoyaltyProgramInvalidCountryCode}";
    public static final String LMS_FAILED_TO_REGISTER_PHONE_NUMBER = "{$LoyaltyProgramPhoneRegistrationFailure}";
    private static final String LMS_TITLE = "{$LoyaltyProgramPhoneRegistrationTitle}";
    /**
     * Every control made by buildControl is appended here, and validateFields walks this list. A
     * control created any other way would not affect whether the footer is enabled.
     */
    private ArrayList<IControl> mControls = new ArrayList<IControl>();
    private InputTextControl mPhoneNumberControl;
    private InputTextControl mCountryPhoneCodeControl;
    private LPFooterLayout mFooterLayout;
    private TextView mTitleView;
    private ScrollView mScrollView;
    private View mBottomLayout;
    /**
     * Non-null only between startProgressDialog and dismissProgressDialog. Clearing it on dismiss
     * turns a second dismiss into a no-op.
     */
    private ProgressDialog mSubmitReportDlg = null;

    public LPRegistrationFragment(ILPController controller)
    {
        super(controller);
    }

    @Override
    protected int getLayoutId(boolean rtl)
    {
        return rtl ? R.layout.loyalty_program_registration_rtl : R.layout.loyalty_program_registration;
    }

    @Override
    protected void displayViews(View root, LayoutInflater inflater, boolean rtl)
    {
        // Find views
        mScrollView = (ScrollView) root.findViewById(R.id.scroll_view);
        mBottomLayout = root.findViewById(R.id.bottom_layout);
        mFooterLayout = (LPFooterLayout) root.findViewById(R.id.loyalty_program_footer_layout);
        mFooterLayout.setFragmentType(ILPController.FragmentType.PHONE_REGISTRATION);
        // The footer is the submit button; validateFields toggles its enabled state from the
        // controls' validity.
        mFooterLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                register();

            }
        });

        mTitleView = (TextView) root.findViewById(R.id.title);

        Utils.Strings.setTranslatedString(mTitleView, LMS_TITLE, mController.getFeedOverrideTranslation());
        TextView subTitleView = (TextView) root.findViewById(R.id.sub_title);
        Utils.Strings.setTranslatedString(subTitleView, LMS_SUB_TITLE, mController.getFeedOverrideTranslation());

        LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();

        //Country control.
        final SingleSelectionControl countriesControl = (SingleSelectionControl) buildControl(true, "", inflater, rtl, root, R.id.countries_control, IControl.SubType.COUNTRY);
        // Text the picker shows while no country is selected.
        String chooseACountryText = Utils.Strings.getTranslatedText(LMS_CHOOSE_A_COUNTRY, mController.getFeedOverrideTranslation(), null);
        countriesControl.setDefaultSelectionText(chooseACountryText);
        countriesControl.setOnItemSelectedListener(new SingleSelectionControl.OnItemSelectedListener() {
            @Override
            public void onItemSelected(SingleSelectionControl.ComboBoxItem selectedItem)
            {
                // Choosing a country writes that country's phone code into the code field, then
                // revalidates explicitly so the footer reflects the new code.
                String phoneCode = selectedItem.getPhoneCode();
                mCountryPhoneCodeControl.getEditText().setText(phoneCode);
                validateFields();
                Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.countrycombo_click", "frequentbuyer.phonenumber", null, false);
            }
        });

        //Country Phone Code control
        final String invalidCountryCodeText = Utils.Strings.getTranslatedText(LMS_INVALID_COUNTRY_CODE, mController.getFeedOverrideTranslation(), null);

        // The country listener above dereferences this field, which is assigned only here, so that
        // listener must not fire before this line runs.
        mCountryPhoneCodeControl = (InputTextControl) buildControl(true, "", inflater, rtl, root, R.id.country_code_control, IControl.SubType.COUNTRY_CODE);
        mCountryPhoneCodeControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {
            // Kept per listener instance, so the first-edit analytics event is sent at most once
            // for each displayViews call.
            private boolean mAnalyticsSent = false;

            @Override
            public void afterTextChanged(String text)
            {
                // Every change to the code text is pushed back to the picker together with the
                // translated invalid-country-code text, so typing a code changes the shown
                // country.
                countriesControl.setSelectedPhoneCode(text, invalidCountryCodeText);
                validateFields();
                if(!mAnalyticsSent) {
                    Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.codefield_edit" , "frequentbuyer.phonenumber", null, false);
                    mAnalyticsSent = true;
                }
            }
        });

        // A touch schedules a scroll to the bottom. Returning false leaves the touch to the
        // EditText, so focus and the cursor still work normally.
        mCountryPhoneCodeControl.getEditText().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                scrollToBottom(v);
                return false;
            }
        });

        //Preselect the country from the current location.
        ILocation.IAddressWrapper currentAddress = Injector.getInstance().inject(ILocation.class).getCurrentAddress();

        // With no known address the picker keeps its default text and the code field stays empty.
        if (currentAddress != null) {
            String countryCode = currentAddress.getCountryCode();
            // The return value is the phone code of the matched country. A blank result leaves the
            // code field untouched.
            String phoneCode = countriesControl.setSelectedCountryCode(countryCode);

            if(!Utils.Strings.isBlankString(phoneCode)) {
                mCountryPhoneCodeControl.getEditText().setText(phoneCode);
            }
        }

        //Phone number control.
        String phoneNumberCaption = Utils.Strings.getTranslatedText(LMS_PHONE_NUMBER_HINT, mController.getFeedOverrideTranslation(), null);

        mPhoneNumberControl = (InputTextControl) buildControl(true, phoneNumberCaption, inflater, rtl, root, R.id.phone_number_control, IControl.SubType.PHONE);
        mPhoneNumberControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {

            private boolean mAnalyticsSent = false;
            
            @Override
            public void afterTextChanged(String text)
            {
                validateFields();
                if(!mAnalyticsSent) {
                    Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.phonenumber_edit" , "frequentbuyer.phonenumber", null, false);
                    mAnalyticsSent = true;
                }
            }
        });

        mPhoneNumberControl.getEditText().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                scrollToBottom(v);
                return false;
            }
        });

        //Update details from registration details.
        if (registrationDetails != null) {
            // A saved code overrides the location-derived one and is applied to both the field and
            // the picker, so the two agree.
            String countryPhoneCode = registrationDetails.getCountryPhoneCode();
            if(!Utils.Strings.isBlankString(countryPhoneCode)) {
                mCountryPhoneCodeControl.getEditText().setText(countryPhoneCode);
                countriesControl.setSelectedPhoneCode(countryPhoneCode, invalidCountryCodeText);
            }

            String phoneNumber = registrationDetails.getPhoneNumber();
            if(!Utils.Strings.isBlankString(phoneNumber)) {
                mPhoneNumberControl.getEditText().setText(phoneNumber);
            }
        }

        // Validates once after all prefilling, so the footer matches the initial values even if no
        // text listener fired.
        validateFields();
        Animation fadeIndAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mScrollView.startAnimation(fadeIndAnimation);
    }

    /**
     * Every control's isValid(false) is called, with no early exit, and any single failure
     * disables the footer. Example: country and code filled but the phone number empty gives
     * isValid false, so the footer is disabled.
     */
    private void validateFields()
    {
        boolean isValid = true;
        for (IControl control : mControls) {
            if (!control.isValid(false)) {
                isValid = false;
            }
        }
        mFooterLayout.setEnabled(isValid);
    }

    /**
     * The details are written and saved before the SMS request, so the entered number and code
     * persist even when sending fails.
     */
    private void register()
    {
        mFooterLayout.sendUsage();
        
        String phoneNumber = mPhoneNumberControl.getSelectedText();
        String countryPhoneCode = mCountryPhoneCodeControl.getSelectedText();

        LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
        registrationDetails.setPhoneNumber(phoneNumber);
        registrationDetails.setCountryPhoneCode(countryPhoneCode);
        mController.saveRegistrationDetails();

        // The dialog is shown before the request starts. Both callbacks dismiss it as their first
        // step.
        startProgressDialog();
        mController.sendSMS(new CallBack<JSONObject>() {
            @Override
            public void success(JSONObject result)
            {     
                // Dismisses before the getActivity check so the dialog is closed even when the
                // fragment has lost its activity. The early return then skips all UI work.
                dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                Utils.Keyboard.hideKeyBoard(getActivity(), mPhoneNumberControl.getEditText());
                mController.openNextFragment(getActivity(), ILPController.FragmentType.REGISTRATION_CODE, false, true);
            }

            @Override
            public void fail(String errorMsg)
            {
                dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage( Utils.Strings.getTranslatedText(LMS_FAILED_TO_REGISTER_PHONE_NUMBER, mController.getFeedOverrideTranslation()));

                String okText = Utils.Strings.getTranslatedText("{$ButtonOk}", mController.getFeedOverrideTranslation(), null);
                // The OK button has an empty handler; the AlertDialog closes itself when a button
                // is pressed.
                builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.continue_invalid", "frequentbuyer.phonenumber", null, true);
            }

        });
    }

    /**
     * The view found by the id must implement IControl, or the cast throws. Subtype, mandatory
     * flag, caption and translation are set before createControl builds the control's content. The
     * control is then registered in mControls for validation.
     */
    private IControl buildControl(boolean isMandatory, String caption, LayoutInflater inflater, boolean rtl, View root, int layoutId, IControl.SubType subType)
    {
        IControl control = (IControl) root.findViewById(layoutId);
        control.setSubType(subType);
        control.setMandatory(isMandatory);
        control.setCaption(caption);
        control.setOverrideTranslation(mController.getFeedOverrideTranslation());
        control.createControl(inflater, rtl);
        mControls.add(control);
        return control;
    }

    /**
     * Runs 300 ms after the touch. The target is the scroll view's bottom edge plus 10; ScrollView
     * clamps scrollTo to its scrollable range, so an oversized target lands at the end of the
     * content.
     */
    private void scrollToBottom(View view)
    {
        view.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                int scrollToY = mScrollView.getBottom() + 10;
                mScrollView.scrollTo(0, scrollToY);
            }
        }, 300);

    }

    /**
     * Cancelable, so the user can close the dialog with back. The callback still runs afterwards
     * and dismisses the dialog again, which does nothing further.
     */
    private void startProgressDialog()
    {
        mSubmitReportDlg = new ProgressDialog(getActivity());
        String translatedText = Utils.Strings.getTranslatedText(LMS_SENDING_SMS, mController.getFeedOverrideTranslation(), null);
        mSubmitReportDlg.setMessage(translatedText);
        mSubmitReportDlg.setCancelable(true);
        mSubmitReportDlg.show();
    }

    private void dismissProgressDialog()
    {
        if (mSubmitReportDlg != null) {
            mSubmitReportDlg.dismiss();
            mSubmitReportDlg = null;
        }
    }
    
    /**
     * Screen analytics are sent on every resume, not only on first display.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Utils.Usages.sendScreenAnalytics("frequentbuyer.addphonenumber_screen");
    };
    
    /**
     * The back-click event is sent on every detach, whatever caused it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Utils.Usages.sendAnalytics("frequentbuyer.phonenumber.back_click", "frequentbuyer.phonenumber", null, false);
    }
    
}
