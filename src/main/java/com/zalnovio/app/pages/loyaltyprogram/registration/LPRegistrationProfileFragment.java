/*
 * Drives the profile step of loyalty program registration: a mandatory name field and an optional
 * birthday date control, both taken from the layout. The footer is enabled only when every built
 * control is valid. Both fields are prefilled from the controller's registration details, and a
 * "+points" label appears when the program profile grants birthday points and no birthday is
 * stored yet. Submitting writes the name and birthday into the registration details and calls
 * registerProfile on the controller. Success completes and saves the registration and opens the
 * main fragment; failure shows a toast. Taps on the name field go through a gesture detector that
 * scrolls it into view.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.controls.DateControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class LPRegistrationProfileFragment extends LPBaseFragment
{
    private static final String LMS_TITLE_KEY = "{$LoyaltySetYourProfile}";
    private static final String LMS_BIRTHDAY = "{$LoyaltyProgramBirthday}";
    private static final String LMS_NAME = "{$LoyaltyProgramName}";
    private static final String LMS_NAME_HINT = "{$LoyaltyProgramNameHint}";
    public static final String LMS_ACTION_UNAVAILABLE = "{$LoyaltyProgramActionUnavailable}";
    public static final String LMS_DATE = "{$LoyaltyProgramDate}";
    private ArrayList<IControl> mControls = new ArrayList<IControl>();
    private DateControl mDateControl;
    private LPFooterLayout mFooterLayout;
    private InputTextControl mNameControl;
    private ScrollView mScrollView;
    private boolean mOpeningMainFragment = false;

    public LPRegistrationProfileFragment(ILPController controller)
    {
        super(controller);
    }

    @Override
    protected int getLayoutId(boolean rtl)
    {
        return rtl ? R.layout.loyalty_program_profile_rtl : R.layout.loyalty_program_profile;
    }

    @Override
    protected void displayViews(View root, LayoutInflater inflater, boolean rtl)
    {

        // Find views
        mScrollView = (ScrollView) root.findViewById(R.id.scroll_view);
        JSONObject overrideTranslation = mController.getFeedOverrideTranslation();

        TextView titleView = (TextView) root.findViewById(R.id.title);
        Utils.Strings.setTranslatedString(titleView, LMS_TITLE_KEY, overrideTranslation);

        LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();

        TextView nameTitleView = (TextView) root.findViewById(R.id.name_title);
        // The name title gets an asterisk, placed on the side that matches the text direction.
        setMandatoryText(rtl, nameTitleView, LMS_NAME);

        String nameCaption = Utils.Strings.getTranslatedText(LMS_NAME_HINT, overrideTranslation);
        // The name is the only mandatory control here, so an empty name keeps the footer disabled.
        mNameControl = (InputTextControl) buildControl(true, nameCaption, inflater, rtl, root, R.id.name_control);

        EditText editText = mNameControl.getEditText();
        String name = registrationDetails.getName();
        if(!Utils.Strings.isBlankString(name)) {
            editText.setText(name);
        }

        mNameControl.getEditText().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Every touch is fed to the gesture detector. Returning false lets the EditText
                // still handle the touch itself.
                mTapGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        
        mNameControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {

            private boolean mAnalyticsSent = false;
            
            @Override
            public void afterTextChanged(String chars)
            {
                validateFields();
                if(!mAnalyticsSent) {
                    Utils.Usages.sendAnalytics("frequentbuyer.profile.name_add" , "frequentbuyer.profile", null, false);
                    mAnalyticsSent = true;
                }
            }
        });

        TextView birthdayTitleView = (TextView) root.findViewById(R.id.birthday_title);
        Utils.Strings.setTranslatedString(birthdayTitleView, LMS_BIRTHDAY, overrideTranslation);


        String dateCaption = Utils.Strings.getTranslatedText(LMS_DATE, overrideTranslation, null);
        // Built with isMandatory false, so the birthday is optional.
        mDateControl = (DateControl) buildControl(false, dateCaption, inflater, rtl, root, R.id.birthday_date_control);

        // Caps selectable dates at the current time in milliseconds.
        mDateControl.setMaxDate(new GregorianCalendar().getTimeInMillis());

        String birthday = registrationDetails.getBirthday();
        if(!Utils.Strings.isBlankString(birthday)) {
            // A stored birthday is parsed using LPRegistrationDetails.BIRTHDAY_FORMAT.
            mDateControl.setDate(birthday, LPRegistrationDetails.BIRTHDAY_FORMAT);
        }

        mDateControl.setOnClickListener(new View.OnClickListener() {
           private boolean mAnalyticsSent = false;
            
            @Override
            public void onClick(View v)
            {
                if(!mAnalyticsSent) {
                    Utils.Usages.sendAnalytics("frequentbuyer.profile.bday_add" , "frequentbuyer.profile", null, false);
                    mAnalyticsSent = true;
                }
            }
        });

        TextView birthdayPointsTitleView = (TextView) root.findViewById(R.id.birthday_points_title);

        LPProfile programProfile = mController.getIPageData().getProgramProfile();
        int points = programProfile.getBirthdayProvidedRewardsPoints();
        
        // The label is filled only when the profile grants birthday points and no birthday is
        // stored yet; otherwise it keeps its layout text. Example: 50 points gives "+", then 50
        // formatted by the localization service, then the translated points sign.
        if(points > 0 && Utils.Strings.isBlankString(registrationDetails.getBirthday())) {
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            String formattedNumber = localization.formatNumber(points);
            String translatedPointsSign = Utils.Strings.getTranslatedText("{$LoyaltyProgramPointsSign}", overrideTranslation);
            String birthdayPointsString = "+" + formattedNumber + translatedPointsSign;
                
            birthdayPointsTitleView.setText(birthdayPointsString);
        }
        
        mFooterLayout = (LPFooterLayout) root.findViewById(R.id.loyalty_program_footer_layout);
        mFooterLayout.setFragmentType(ILPController.FragmentType.PROFILE);
        mFooterLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                registerProfile();
            }
        });

        // The footer must exist before validating. Focus is then put on the name field while the
        // keyboard is hidden.
        validateFields();
        editText.requestFocus();
        Utils.Keyboard.hideKeyBoard(getActivity(), editText);
    }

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

    private void registerProfile()
    {
        mFooterLayout.sendUsage();
        
        String name = mNameControl.getSelectedText();
        // The date is formatted as yyyy-MM-dd before being stored in the details.
        String selectedDate = mDateControl.getSelectedDateFormatted("yyyy-MM-dd");
        LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
        registrationDetails.setName(name);
        registrationDetails.setLoaded(true); //Don't load data after the user fills name and birthday.
        registrationDetails.setBirthday(selectedDate);

        mController.registerProfile(new CallBack<JSONObject>() {
            
            @Override
            public void success(JSONObject result)
            {
                LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
                // Marks the registration complete and saves it before navigating, so the saved
                // state already reflects completion when MAIN opens.
                registrationDetails.CompleteRegistration();
                mController.saveRegistrationDetails();
                Utils.Keyboard.hideKeyBoard(getActivity(), null);
                Utils.Usages.sendAnalytics("frequentbuyer.profile.done_click.success" , "frequentbuyer.profile", null, false);
                mOpeningMainFragment = true;
                mController.openNextFragment(getActivity(), ILPController.FragmentType.MAIN, true, true);
            }
           
            @Override
            public void fail(String errorMsg)
            {
                // The analytics label is the key name returned by getLMSKeyName, with every
                // "LoyaltyProgram" substring removed.
                String value = Utils.Strings.getLMSKeyName(LMS_ACTION_UNAVAILABLE);
                value = value.replace("LoyaltyProgram", "");
                Utils.Usages.sendAnalytics("frequentbuyer.profile.done_click.fail" , "frequentbuyer.profile", value, false);
                Toast toast = Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(LMS_ACTION_UNAVAILABLE, mController.getFeedOverrideTranslation()), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * A blank translation leaves the view's text unchanged. The asterisk comes first in RTL and
     * last otherwise. Example: "Name" becomes "Name *" in LTR and "* Name" in RTL.
     */
    private String setMandatoryText(boolean rtl, TextView titleTextView, String mandatoryText)
    {
        String name = Utils.Strings.getTranslatedText(mandatoryText, mController.getFeedOverrideTranslation(), null);
        if (!Utils.Strings.isBlankString(name)) {
            titleTextView.setText(rtl ? "* " + name : name + " *");
        }
        return name;
    }

    /**
     * Same setup order as any IControl: flags and caption first, then createControl, then
     * registration in mControls for validateFields.
     */
    private IControl buildControl(boolean isMandatory, String caption, LayoutInflater inflater, boolean rtl, View root, int layoutId)
    {
        IControl control = (IControl) root.findViewById(layoutId);
        control.setMandatory(isMandatory);
        control.setCaption(caption);
        control.setOverrideTranslation(mController.getFeedOverrideTranslation());
        control.createControl(inflater, rtl);
        mControls.add(control);
        return control;
    }

    /**
     * onSingleTapConfirmed fires only once a tap is known not to start a double tap. It scrolls to
     * the name field when the field and its EditText exist.
     */
    private final GestureDetector mTapGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent)
        {
            if(mNameControl != null && mNameControl.getEditText() != null) {
                scrollToBottomOfView(mNameControl.getEditText());
            }
            return super.onSingleTapConfirmed(motionEvent);
        }
    });

    /**
     * Posting with zero delay runs the scroll after the current event has been handled. The target
     * is the view's bottom edge in its parent's coordinates.
     */
    private void scrollToBottomOfView(final View view)
    {
        view.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                if(view != null && mScrollView != null) {
                    int scrollToY = view.getBottom();
                    mScrollView.scrollTo(0, scrollToY);
                }
            }
        }, 0);

    }
    
    /**
     * Screen analytics are sent on every resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Utils.Usages.sendScreenAnalytics("frequentbuyer.profile_screen");
    };
    
}
