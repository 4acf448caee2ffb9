/*
 * Builds a dynamic report form from the current report content and posts what the user entered to
 * a service. onCreate fills a type-to-class map; onCreateView then builds the header, instantiates
 * one ReportsControl per active, supported control description, sets up the send button and
 * applies width-dependent padding. On submit, every control is validated and its result gathered
 * into a JSON body. The body goes out as the "CONTACT_CONTENT_POST" service call, with a progress
 * dialog, a toast and an analytics event for each outcome. mControlsArray is the shared state
 * linking view creation, activity results, submit and clearing.
 */
package com.zalnovio.app.pages.reports;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.reports.controls.CheckBoxControl;
import com.zalnovio.app.pages.reports.controls.ComboboxControl;
import com.zalnovio.app.pages.reports.controls.DateControl;
import com.zalnovio.app.pages.reports.controls.InputTextControl;
import com.zalnovio.app.pages.reports.controls.LocationCheckBoxControl;
import com.zalnovio.app.pages.reports.controls.PhotoControl;
import com.zalnovio.app.pages.reports.controls.RadioButtonsControl;
import com.zalnovio.app.pages.reports.controls.RatingBarControl;
import com.zalnovio.app.pages.reports.controls.ReportsControl;
import com.zalnovio.app.pages.reports.controls.TextAreaControl;
import com.zalnovio.app.pages.reports.controls.TimeControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportContent;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedPostButton;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsFragment extends ConduitFragment  {

    /**
     * Type strings as they arrive from IReportControl.getType(); onCreate maps each to its control
     * class, and a type not listed here never gets a control.
     */
    private static final String TYPE_CHECKBOX = "checkbox",
                                TYPE_INPUTTEXT = "inputtext",
                                TYPE_TEXTEARE = "textarea",
                                TYPE_RADIO = "radio",
                                TYPE_LOCATION = "location",
                                TYPE_PHOTO = "photo",
                                TYPE_COMBOBOX = "combobox",
                                TYPE_DATE = "date",
                                TYPE_TIME = "time",
                                TYPE_RATING = "rating";

    /**
     * Source of the page data; read again on every submit, translation lookup and analytics call
     * rather than cached.
     */
    private IReportsController mController;
    private AQuery mRootAq;
    /**
     * Controls in the order they were added to the container; this order drives the submit JSON,
     * clearing and activity-result forwarding. Emptied on each onCreateView.
     */
    private List<ReportsControl> mControlsArray = new LinkedList<ReportsControl>();
    /**
     * Non-null only while a submit is in progress; reset by dismissSubmitProgressDialog.
     */
    private ProgressDialog mSubmitReportDlg = null;
    /**
     * Static, so one map is shared by all instances and is rebuilt by each onCreate;
     * createControls relies on it being filled before onCreateView runs.
     */
    private static HashMap<String, Class<? extends ReportsControl>> mSupportedControlsMap;


    public ReportsFragment(IReportsController controller) {
        super();
        this.mController = controller;
    }

    /**
     * Caps the usable width at 3.5 inches by padding the sides. Needs mRootAq to be set, so it
     * runs after inflation and again on configuration changes.
     */
    private void setAdditionalPadding(){
        DisplayMetrics dm = new DisplayMetrics();
        Point screenSize = Utils.UI.getScreenDimensions(getActivity(), null, dm);

        int additionalLateralPadding = 0;
        int additionalVerticalPadding = 0;

        // screenSize.x is in pixels and xdpi is pixels per inch. For example, 1600 px at 320 dpi
        // exceeds 1120, giving (1600 - 1120) / 2 = 240 px on each side.
        if (screenSize.x > 3.5*dm.xdpi){
            additionalLateralPadding = (int) ((screenSize.x - 3.5*dm.xdpi)/2);
            additionalVerticalPadding = Utils.UI.convertDpToPx(20);

            // The vertical padding is 20dp but never more than the side padding, so a barely-wide
            // screen gets only a thin top and bottom margin.
            if (additionalVerticalPadding > additionalLateralPadding){
                additionalVerticalPadding = additionalLateralPadding;
            }
        }

        // The controls' own inner padding of 11 is reduced by the side padding and floored at 0.
        // With 240 px of side padding it becomes 0, and the side padding alone spaces the
        // controls.
        int extraControlsPadding =  11;
        extraControlsPadding -= additionalLateralPadding;
        if(extraControlsPadding < 0){
            extraControlsPadding = 0;
        }
        mRootAq.find(R.id.report_page_header_container).getView().setPadding(additionalLateralPadding,
                additionalVerticalPadding, additionalLateralPadding, additionalVerticalPadding);

        mRootAq.find(R.id.report_page_controls_container).getView().setPadding(Utils.UI.convertDpToPx(extraControlsPadding) + additionalLateralPadding,
                Utils.UI.convertDpToPx(5), Utils.UI.convertDpToPx(extraControlsPadding) + additionalLateralPadding,Utils.UI.convertDpToPx(13));

        mRootAq.find(R.id.report_page_button_container).getView().setPadding(additionalLateralPadding, 0,
                additionalLateralPadding,0);

        // The margins only change when the button sits in a LinearLayout; any other layout params
        // are left as they are.
        View sendButton = mRootAq.find(R.id.report_page_send_btn).getView();
        if (sendButton != null){
            ViewGroup.LayoutParams layoutParams = sendButton.getLayoutParams();
            if(layoutParams instanceof LinearLayout.LayoutParams){
                ((LinearLayout.LayoutParams)layoutParams).leftMargin = extraControlsPadding;
                ((LinearLayout.LayoutParams)layoutParams).rightMargin = extraControlsPadding;
            }

        }

        View headerText = mRootAq.find(R.id.report_page_header_text).getView();
        if (headerText != null){
            // Top padding becomes the absolute gap between 10dp and the current top padding; the
            // description web view below does the same with its bottom padding.
            int paddingDiff = Math.abs(Utils.UI.convertDpToPx(10) - headerText.getPaddingTop());
            int paddingLeft = headerText.getPaddingLeft();
            int paddingRight = headerText.getPaddingRight();
            int paddingBottom = headerText.getPaddingBottom();

            headerText.setPadding(paddingLeft, paddingDiff, paddingRight, paddingBottom);

        }

        View headerWebView = mRootAq.find(R.id.report_page_description_webview).getView();
        if (headerWebView != null){
            int paddingTop = headerWebView.getPaddingTop();
            int paddingLeft = headerWebView.getPaddingLeft();
            int paddingRight = headerWebView.getPaddingRight();
            int paddingDiff = Math.abs(Utils.UI.convertDpToPx(10) - headerWebView.getPaddingBottom());


            headerWebView.setPadding(paddingLeft, paddingTop, paddingRight, paddingDiff);
        }
    }

    /**
     * Asks each built control to reset itself; called after a successful submit so the form can be
     * filled again.
     */
    private void clearReport(){
        for(ReportsControl reportControl : mControlsArray){
            reportControl.clear();
        }
    }

    /**
     * A null list hides the container with invisible, which keeps its space, rather than gone.
     */
    private void createControls(List<IReportControl> controlList){

        if (controlList == null) {
            // Hide controls container.
            mRootAq.find(R.id.report_page_controls_container).invisible();
        } else {
            // Create controls.
            LinearLayout controlsContainer = (LinearLayout) mRootAq.find(R.id.report_page_controls_container).getView();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

            for (IReportControl curControl : controlList) {
                String type = curControl.getType();

                // Inactive controls and unknown types are skipped silently, so the form shows only
                // the controls it has a class for.
                if (curControl.isActive() && mSupportedControlsMap.containsKey(type)){
                    try {
                        Class<? extends ReportsControl> controlClass = mSupportedControlsMap.get(type);
                        // Each control class must have a public constructor taking
                        // (IReportControl, ReportsFragment). A class lacking it, or a constructor
                        // that throws, is caught below and that control is simply left out while
                        // the loop continues.
                        Constructor<? extends ReportsControl> constructor = controlClass.getConstructor(IReportControl.class, ReportsFragment.class);
                        ReportsControl reportsControl = constructor.newInstance(curControl, this);
                        View controlView = reportsControl.createControl(inflater, controlsContainer, isRtl);
                        // A control is added to mControlsArray only once its view was created, so
                        // the array and the container stay in step.
                        mControlsArray.add(reportsControl);
                        controlsContainer.addView(controlView);
                    } catch (NoSuchMethodException | InvocationTargetException | java.lang.InstantiationException | IllegalAccessException e) {
                    }
                }
            }
        }
    }

    /**
     * Client has the option to include a Logo picture, title
     * or description.
     * Title (name) can be shown only in case logo exists (and real title on top is missing then).
     * If logo doesn't exist but there is title, show title on top.
     */
    private void createHeader(String name, String logoImgUrl, String desc){
        // Blank strings count as absent, so a whitespace-only name behaves like no name.
        boolean hasImageURL = !Utils.Strings.isBlankString(logoImgUrl);
        boolean hasTitle = !Utils.Strings.isBlankString(name);
        boolean hasDescription = !Utils.Strings.isBlankString(desc);

        // With none of the three parts present, the whole header container is removed from layout.
        if (!hasImageURL && !hasDescription && !hasTitle){
            mRootAq.find(R.id.report_page_header_container).gone();
        } else {
            mRootAq.find(R.id.report_page_header_container).visible();
            if (hasImageURL){
                mRootAq.find(R.id.report_page_header_text).gone();
                mRootAq.find(R.id.report_page_header_image).visible();
                ImageLoader.getInstance().loadImage(mRootAq.find(R.id.report_page_logo_image).getImageView(), logoImgUrl, Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);

                if (hasTitle){
                    mRootAq.find(R.id.report_page_name_text).text(name);
                } else {
                    // Hiding the name's parent rather than the text view also removes whatever
                    // frames it inside the logo block.
                    View titleView = mRootAq.find(R.id.report_page_name_text).getView();
                    ((View) (titleView.getParent())).setVisibility(View.GONE);
                }
            } else {
                mRootAq.find(R.id.report_page_header_image).gone();
                if (hasTitle){
                    mRootAq.find(R.id.report_page_header_text).visible().text(name);
                    // Remove top padding, no logo exists.
                    View titleView = mRootAq.find(R.id.report_page_header_text).getView();
                    int paddingLeft = titleView.getPaddingLeft();
                    int paddingRight = titleView.getPaddingRight();
                    titleView.setPadding(paddingLeft, 0, paddingRight, 0);
                } else {
                    mRootAq.find(R.id.report_page_header_text).gone();
                }
            }

            if (hasDescription){
                // The description is rendered as HTML in a web view.
                WebView descriptionwebView = mRootAq.find(R.id.report_page_description_webview).visible().getWebView();
                Utils.UI.loadHtmlInWebView(getActivity(), descriptionwebView, desc, false, null, null, null, null, null, null);
            } else {
                mRootAq.find(R.id.report_page_description_webview).gone();
            }
        }
    }

    private void createPostButton(IReportFeedPostButton postButton){
        // Without a post button definition, the button's parent is hidden, so the form has no way
        // to submit.
        if (postButton == null){
            //hide button if button undefined.
            View sendButton = mRootAq.find(R.id.report_page_send_btn).getView();
            ((View)sendButton.getParent()).setVisibility(View.GONE);
        } else {
            mRootAq.find(R.id.report_page_send_btn).text(postButton.getCaption()).clicked(new SubmitButtonClickListener());
        }
    }

    /**
     * Setting the field to null makes repeated calls harmless, since every submit outcome and the
     * invalid-form path call this.
     */
    private void dismissSubmitProgressDialog(){
        if(mSubmitReportDlg != null){
            mSubmitReportDlg.dismiss();
            mSubmitReportDlg = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Every result goes to every control; the fragment does no filtering by request code.
        for(ReportsControl reportControl : mControlsArray){
            reportControl.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh map replaces the static one on each onCreate, so it is filled before
        // onCreateView calls createControls.
        mSupportedControlsMap = new HashMap<String, Class<? extends ReportsControl>>();
        mSupportedControlsMap.put(TYPE_CHECKBOX, CheckBoxControl.class);
        mSupportedControlsMap.put(TYPE_INPUTTEXT, InputTextControl.class);
        mSupportedControlsMap.put(TYPE_TEXTEARE, TextAreaControl.class);
        mSupportedControlsMap.put(TYPE_RADIO, RadioButtonsControl.class);
        mSupportedControlsMap.put(TYPE_LOCATION, LocationCheckBoxControl.class);
        mSupportedControlsMap.put(TYPE_PHOTO, PhotoControl.class);
        mSupportedControlsMap.put(TYPE_COMBOBOX, ComboboxControl.class);
        mSupportedControlsMap.put(TYPE_DATE, DateControl.class);
        mSupportedControlsMap.put(TYPE_TIME, TimeControl.class);
        mSupportedControlsMap.put(TYPE_RATING, RatingBarControl.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        boolean rtlMode = Injector.getInstance().inject(IAppData.class).isRtl();
        // Right-to-left mode picks a separate layout file; the same flag is passed to each control
        // when it builds its view.
        int layoutResId = rtlMode ? R.layout.report_page_rtl : R.layout.report_page;
        ScrollView root = (ScrollView) inflater.inflate(layoutResId, container, false);
        mRootAq = new AQuery(getActivity(), root);
        // Clearing here keeps controls from an earlier view from being submitted or receiving
        // activity results once the view is rebuilt.
        mControlsArray.clear();
        IReportContent reportContent = mController.getIPageData().getCurrentContent();

        // With no current content, header, controls and button keep their layout defaults, but
        // padding and colors are still applied.
        if(reportContent != null) {

            createHeader(reportContent.getName(), reportContent.getLogoImageUrl(), reportContent.getDescription());
            createControls(reportContent.getControlsList());
            createPostButton(reportContent.getPostButton());
        }
        setAdditionalPadding();
        // Colors are applied last, on the root, after all control views have been added.
        LayoutApplier.getInstance().applyColors(root);

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setAdditionalPadding();
    }

    private void showToast(String msg, int icon) {
        // Service callbacks can arrive after the fragment has left its activity; in that case no
        // toast is shown.
        if (getActivity() == null) {
            return;
        }
        Toast toast = new Toast(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        TextView view = (TextView)inflater.inflate(R.layout.custom_toast_with_image, null);
        // msg is treated as a translation key; if it yields a blank translation, the raw text is
        // shown. This lets a feed-supplied success message that is not a key still appear as
        // written.
        String message = getFeedTranslationOverride(msg, null);
        view.setText(Utils.Strings.isBlankString(message) ? msg : message);
        view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    private class SubmitButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
            // Every control is both validated and read, even after one fails, so the loop never
            // stops early.
            boolean isAllValid = true;

            JSONObject formDataJson = new JSONObject();
            for(ReportsControl reportControl : mControlsArray){
                if(!reportControl.isValid()){
                    isAllValid = false;
                }

                try {
                    // Results are keyed by control id; JSONObject.put replaces any earlier value,
                    // so two controls with one id leave only the later result.
                    formDataJson.put(reportControl.getControlId(), reportControl.getControlResult());
                } catch (JSONException ignore) {
                }
            }

            JSONObject entityJson = new JSONObject();
            try {
                // The posted body has the shape {"formData": {controlId: result, ...}}.
                entityJson.put("formData", formDataJson);
            } catch (JSONException ignore) {
            }

            if(isAllValid){
                // If UTF-8 encoding were unsupported, the empty BasicHttpEntity would be sent
                // instead of the form data.
                HttpEntity requestBody = new BasicHttpEntity();
                try {
                    requestBody = new StringEntity(entityJson.toString(), "UTF-8");
                } catch (UnsupportedEncodingException ignore) {
                }
                HashMap<String, Object> params = new HashMap<String, Object>();
                // The body goes to the service through the "%entity" parameter, while
                // postParamsJson carries the form id and version.
                params.put("%entity", requestBody);
                // Captured as final so the success callback reads the success message from the
                // same content that was submitted.
                final IReportContent reportFeedData = mController.getIPageData().getCurrentContent();

                final JSONObject postParamsJson = new JSONObject();
                try {
                    postParamsJson.put("formId", reportFeedData.getId());
                    postParamsJson.put("version", reportFeedData.getVersion());
                    postParamsJson.put("postUrl", "");
                } catch (JSONException ignore) {
                }

                mSubmitReportDlg = new ProgressDialog(ReportsFragment.this.getActivity());
                mSubmitReportDlg.setMessage(getFeedTranslationOverride("ReportsSavingMessage", null));
                // The dialog can be cancelled by the user, but cancelling does not stop the
                // service call; its callback still dismisses and toasts.
                mSubmitReportDlg.setCancelable(true);
                mSubmitReportDlg.show();
                try {
                    // The usage record is added before the request, so it is logged even if the
                    // post then fails.
                    sendUsage();
                    Injector.getInstance().inject(IServices.class).executeService(
                            "CONTACT_CONTENT_POST", postParamsJson,
                            new CallBack<JSONObject>() {
                                @Override
                                public void success(JSONObject data) {
                                    dismissSubmitProgressDialog();
                                    // A null success message falls back to the default translation
                                    // key, which showToast then translates.
                                    String message = reportFeedData.getSuccessMessage() == null ? "ReportsSavedSuccessfullyMessage" : reportFeedData.getSuccessMessage();
                                    showToast(message, R.drawable.ic_success);
                                    sendAnalytics(false, false, null);
                                    // The form is cleared only on success; after a failure the
                                    // user's input stays in place for another try.
                                    clearReport();
                                }

                                @Override
                                public void fail(String errorMessage) {
                                    dismissSubmitProgressDialog();
                                    showToast("ReportsSaveFailedMessage", R.drawable.ic_error);
                                    sendAnalytics(false, true, "Network error. Please try again later");
                                }
                            }, params, IServices.ExecType.FORCE_NETWORK, null);
                } catch (Exception ignore) {
                    // An exception thrown while starting the call is handled the same way as a
                    // failed request.
                    dismissSubmitProgressDialog();
                    showToast("ReportsSaveFailedMessage", R.drawable.ic_error);
                    sendAnalytics(false, true, "Network error. Please try again later");
                }
            } else {
                // Invalid forms are never sent; the user sees an error toast and a failure
                // analytics event.
                dismissSubmitProgressDialog();
                showToast("ReportsInvalidFormPopupTitle", R.drawable.ic_error);
                sendAnalytics(false, true, "Please fill all mandatory fields");
            }
        }
    }

    /**
     * Method to load a localized string.
     *
     * @param wordId              A localized string id.
     * @param userCustomOverrides User defined custom translations.
     *
     * @return returns localized string that is the result of <code>wordId</code> merged with <code>userCustomOverrides</code>
     */
    public String getFeedTranslationOverride(String wordId, HashMap<String, String> userCustomOverrides) {
        // When the controller or its page data is null, no feed-level custom translations are
        // passed, only the user overrides.
        return Injector.getInstance().inject(ILocalization.class).
                getTranslatedString(wordId, mController == null || mController.getIPageData() == null ?
                        null : mController.getIPageData().getCustomTranslation(), userCustomOverrides);
    }

    /**
     * Send Analytics
     * @param onViewPage true when the page is viewed
     * @param submitFail true when the submit failed
     * @param submitFailMsg reason of the failure
     */
    private void sendAnalytics(boolean onViewPage, boolean submitFail, String submitFailMsg){

        IReportsPageData data = mController.getIPageData();
        if(data == null){
            return;
        }
        IReportContent feedData = data.getCurrentContent();

        if(feedData == null){
            return;
        }

        // Form type 1, 2 or 3 selects the event family. Other types send nothing.
        switch (feedData.getType()){

            case 1:  // mailing list
                // onViewPage takes precedence over submitFail. For example, type 2 with submitFail
                // true and onViewPage false sends "form.inquiry.click.fail" with the failure
                // message.
                if(onViewPage) {
                    Utils.Usages.sendAnalytics("form.mailinglist.view", "form.mailinglist", null, false);
                    Utils.Usages.sendScreenAnalytics("form.mailinglist_screen");
                }
                else if(submitFail)
                    Utils.Usages.sendAnalytics("form.mailinglist.click.fail", "form.mailinglist", submitFailMsg, false);
                else
                    Utils.Usages.sendAnalytics("form.mailinglist.click.success", "form.mailinglist", null, false);
                break;
            case 2: // inquiry
                if(onViewPage) {
                    Utils.Usages.sendAnalytics("form.inquiry.view", "form.inquiry", null, false);
                    Utils.Usages.sendScreenAnalytics("form.inquiry_screen");
                }
                else if(submitFail)
                    Utils.Usages.sendAnalytics("form.inquiry.click.fail", "form.inquiry", submitFailMsg, false);
                else
                    Utils.Usages.sendAnalytics("form.inquiry.click.success", "form.inquiry", null, false);
                break;
            case 3: // custom
                if(onViewPage) {
                    Utils.Usages.sendAnalytics("form.custom.view", "form.custom", null, false);
                    Utils.Usages.sendScreenAnalytics("form.custom_screen");
                }
                else if(submitFail)
                    Utils.Usages.sendAnalytics("form.custom.click.fail", "form.custom", submitFailMsg, false);
                else
                    Utils.Usages.sendAnalytics("form.custom.click.success", "form.custom", null, false);
                break;
        }
    }

    /**
     * Adds a global analytics record for the submitted form.
     */
    private void sendUsage(){
        // The builder is started before the null checks; if page data or content is missing, the
        // method returns without adding any record.
        IAnalytics analyticsData = Injector.getInstance().inject(IAnalytics.class);

        AnalyticsBuilderObject.Builder analyticsBuilder = new AnalyticsBuilderObject.Builder()
                .category(0)
                .action(23);

        IReportsPageData data = mController.getIPageData();
        if(data == null){
            return;
        }
        IReportContent feedData = data.getCurrentContent();
        if(feedData == null){
            return;
        }

        // The record is tagged with the submitted form's id and type, on top of the fixed category
        // and action.
        analyticsBuilder = analyticsBuilder.formId(feedData.getId()).formType(feedData.getType());

        AnalyticsBuilderObject currentImageAnalytics = analyticsBuilder.build();

        analyticsData.addGlobalAnalyticsRecord(currentImageAnalytics);
    }

    @Override
    public void onResume() {
        // View analytics are sent on every resume, so returning to the page records another view.
        super.onResume();
        //Send view analytics.
        sendAnalytics(true, false, null);
    }
}
