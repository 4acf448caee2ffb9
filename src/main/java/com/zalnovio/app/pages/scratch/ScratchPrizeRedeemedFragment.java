/*
 * Shows the screen for a scratch card whose prize has been redeemed. It reuses the LTR
 * scratch-card layout: it hides the scratch surface, the info icon and the "scratch to win"
 * prompt, and shows a thank-you title, a subtitle with the current date and time, a return link, a
 * share button, the prize image, stars and an optional terms link. The controller passed in
 * supplies page data, navigation and click-usage reporting. Localized text comes from `{$Key}`
 * placeholders resolved with the page's custom translations. `buildActions` adds a prize-list
 * header icon only when the current content has prizes.
 */
package com.zalnovio.app.pages.scratch;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.ScratchView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ScratchPrizeRedeemedFragment extends ConduitFragment {
    private IScratchController mController;
    /**
     * URL of the prize image that `onCreateView` loads asynchronously into the circular image
     * view.
     */
    private String imageUrl;
    /**
     * Assigned on each `onCreateView` call; it holds the inflated view that the method configures
     * and returns.
     */
    private View root;
    private ILocalization mLocalization;

    /**
     * Localization keys for `getTranslatedString`; the five share keys below are used only by
     * `generateSocialInfo` when the share button is clicked.
     */
    private static final String LMS_SCRATCH_SHARE = "{$ScratchCard_ShareButtonText}";
    private static final String LMS_SCRATCH_BACK = "{$ScratchCard_ThankYouReturn}";
    private static final String LMS_SCRATCH_TERMS = "{$ScratchCard_TermsOfUse}";
    private static final String LMS_SCRATCH_SHARE_TITLE = "{$ScratchCard_ShareEmailSubject}";
    private static final String LMS_SCRATCH_SHARE_DESC = "{$SShareAppMailBody}";
    private static final String LMS_SCRATCH_SHARE_EMAIL_BODY = "{$ScratchCard_ShareEmailBody}";
    private static final String LMS_SCRATCH_SHARE_FACEBOOK_MESSAGE = "{$ScratchCard_ShareFacebookMessage}";
    private static final String LMS_SCRATCH_SHARE_TWITTER_MESSAGE = "{$ScratchCard_ShareTwitterMessage}";
    private static final String LMS_SCRATCH_THANKS = "{$ScratchCard_ThankYouTitle}";

    /**
     * The localization service is resolved from the `Injector` here, once, so it must already be
     * registered when the fragment is constructed.
     */
    public ScratchPrizeRedeemedFragment(IScratchController aController, String aImgUrl) {
        mController = aController;
        imageUrl = aImgUrl;
        mLocalization = Injector.getInstance().inject(ILocalization.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The LTR layout is inflated whatever the RTL setting; RTL only changes the word order of
        // the date subtitle below.
        root = inflater.inflate(R.layout.scratch_fragment_view_ltr, container, false);
        TextView pageTitleView = (TextView) root.findViewById(R.id.page_title);
        pageTitleView.setText(mLocalization.getTranslatedString(LMS_SCRATCH_THANKS,
                mController.getIPageData().getCustomTranslation(), null));
        TextView pageSubTitleView = (TextView) root.findViewById(R.id.page_sub_title);
        // Passing null translations means month names come from
        // `Utils.DateTime.getMonthsShortNames(null)`. If `fullDateToString` fails it returns null,
        // and `TextView.setText(null)` shows empty text.
        pageSubTitleView.setText(fullDateToString(null , Injector.getInstance().inject(IAppData.class).isRtl()));
        ImageView infoIcon = (ImageView) root.findViewById(R.id.card_info);
        // The info icon, scratch view and "scratch to win" prompt are hidden because the card has
        // already been scratched and redeemed.
        infoIcon.setVisibility(View.GONE);

        ScratchView scratchView = (ScratchView) root.findViewById(R.id.scratch_view);
        scratchView.setVisibility(View.GONE);
        TextView scratchToWin = (TextView) root.findViewById(R.id.scratch_to_win);
        scratchToWin.setVisibility(View.GONE);
        // The layout's "save for later" text view is reused as the link back to the main scratch
        // fragment.
        TextView backHome = (TextView) root.findViewById(R.id.save_for_later_text);
        backHome.setVisibility(View.VISIBLE);
        backHome.setText(mLocalization.getTranslatedString(LMS_SCRATCH_BACK,
                mController.getIPageData().getCustomTranslation(), null));
        backHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.MAIN, null, -1, false, true);
            }
        });

        // The layout's redeem button and its container are reused as the share button, with the
        // share icon made visible.
        TextView shareBtn = (TextView) root.findViewById(R.id.redeem_button);
        RelativeLayout shareButtonLayout = (RelativeLayout) root.findViewById(R.id.redeem_button_layout);
        ImageView shareImage = (ImageView) root.findViewById(R.id.scratch_share_icon);
        shareImage.setVisibility(View.VISIBLE);
        shareButtonLayout.setVisibility(View.VISIBLE);
        shareBtn.setText(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE,
                mController.getIPageData().getCustomTranslation(), null));
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The `SocialInfo` is built at click time, so its app name, link and translations
                // reflect the data current at that moment; the id passed is that of the current
                // content's feed item.
                Utils.UI.openShareIntent(generateSocialInfo(), "", getActivity(), mController.getIPageData().getCustomTranslation(), mController.getIPageData().getCurrentContent().getCurrentFeedItem().getId());
            }
        });
        final ImageView circleImage = (ImageView) root.findViewById(R.id.prize_view_circle_image);
        // Only `success` is overridden, so a failed load leaves the image view as the layout
        // defines it. On success the bitmap is replaced by a copy with a 500 corner radius from
        // `Utils.UI.getRoundedCornerBitmap`.
        ImageLoader.getInstance().loadImage(circleImage, imageUrl, new ImageLoaderCallbackWrapper() {
            @Override
            public void success(String url, ImageView view, Bitmap bitmap, int transferType) {
                view.setImageBitmap(Utils.UI.getRoundedCornerBitmap(bitmap, 500.0F));
            }
        });
        RelativeLayout stars = (RelativeLayout) root.findViewById(R.id.stars);
        stars.setVisibility(View.VISIBLE);
        // Final so the click listener can capture it; the terms link text and click handler are
        // set only when this URL is non-blank.
        final String cardTermsUrl = mController.getIPageData().getCurrentContent().getCurrentFeedItem().getCardTerms();
        if (!Utils.Strings.isBlankString(cardTermsUrl)){
            TextView cardTermsTextView = (TextView)root.findViewById(R.id.terms_text);
            SpannableString content = new SpannableString(mLocalization.getTranslatedString(LMS_SCRATCH_TERMS, mController.getIPageData().getCustomTranslation(), null));
            // The underline spans the whole translated text, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            cardTermsTextView.setText(content);
            cardTermsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.Navigation.openInternalBrowser(getActivity(), cardTermsUrl, true, null, null);
                }
            });
        }
        // Colors are applied after every view has been configured and made visible, so the views
        // shown above are included.
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
        // Add the prize list icon only when the current content has prizes
        Context context = getActivity().getApplicationContext();
        if (mController.getIPageData().getCurrentContent().hasPrizes(context)) {
            IPageEnvironment.Action prizeListIcon =
                    createPrizeFragmentAction()
                            .setBadgeCenter(true)
                            .build();
            // The badge is set on the built action and shows the prize count as text; the
            // application context is used for both the check and the count.
            prizeListIcon.setBadge(String.valueOf(mController.getIPageData().getCurrentContent().getPrizeCount(context)));
            pageEnvironment.addAction(prizeListIcon);
        }
    }

    /**
     * Builds the header action with id 16, the prize-list icon, priority 1, a centered badge using
     * the `clr_appHeader_btn_icnTxt` color tag, and 0 for badge background and border. Pressing it
     * opens the `PRIZE_LIST` fragment and then reports click usage 19.
     */
    private IPageEnvironment.Action.Builder createPrizeFragmentAction() {
        return new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
            @Override
            public void onActionPressed(IPageEnvironment.Action action) {
                mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false, true);
                mController.sendClickUsage(19);
            }
        }).setActionId(16).setActionIcon(R.drawable.prize_list).
                setActionPriority(1).setBadgeCenter(true).setBadgeTextColorTag("clr_appHeader_btn_icnTxt").
                setBadgeBg(0).
                setBadgeBorder(0);
    }

    /**
     * Formats the current moment to minute precision, with the month as a short name indexed from
     * `getMonthsShortNames(translations)`. LTR output is "<time>, <month> <day>, <year>" and RTL
     * output is "<month> <day>, <year>, <time>". Static, so other pages can call it.
     */
    public static String fullDateToString(JSONObject translations , boolean isRtl) {
        // Uses the default locale and time zone; the same formatter both formats and parses, so
        // the round trip below keeps the same fields.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentTimeStamp = dateFormat.format(new Date());
        // The time text comes from `DateTimeFormatter.formatTime` on its own `new Date()`,
        // separate from the date fields computed below.
        String time = DateTimeFormatter.formatTime(new Date());
        try {
            // Round-trip through the formatter to drop seconds and milliseconds
            Date date = dateFormat.parse(currentTimeStamp);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // `Calendar.MONTH` is zero-based and is used directly as the array index: January
            // gives 0, so the first short name is taken, and December gives 11. The array
            // therefore needs at least 12 entries.
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            String monthName = Utils.DateTime.getMonthsShortNames(translations)[month];
            StringBuilder answer = new StringBuilder();
            // Example with day 5 and month index 2: the day is appended as "5" after the third
            // short name, and the time goes last when RTL and first otherwise.
            if (isRtl) {
                answer.append(monthName).append(" ").append(day).append(", ").append(year).append(", ").append(time);
            } else {
                answer.append(time).append(", ").append(monthName).append(" ").append(day).append(", ").append(year);
            }
            return answer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the share payload for the share button. The `appName` and `appLink` parameters are
     * added only when non-blank. The title and short description are translated without the page's
     * custom translations, while the email, Facebook and Twitter texts use them. The URL is set to
     * the app link even when blank.
     */
    private SocialInfo generateSocialInfo(){
        IAppData data = Injector.getInstance().inject(IAppData.class);
        String appName = data.getApplicationLabel();
        HashMap<String, String> translationParamMap = new HashMap<String, String>();
        if (!Utils.Strings.isBlankString(appName)){
            translationParamMap.put("appName", appName);
        }
        String appLink = data.getApplicationLink();
        if (!Utils.Strings.isBlankString(appLink)){
            translationParamMap.put("appLink", appLink);
        }
        SocialInfo socialInfo = new SocialInfo();
        socialInfo.setUrl(appLink);
        socialInfo.setTitle(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_TITLE, null, translationParamMap));
        socialInfo.setShortDesc(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_DESC, null,translationParamMap));
        socialInfo.setEmailBody(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_EMAIL_BODY, mController.getIPageData().getCustomTranslation(), translationParamMap));
        socialInfo.setFbDesc(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_FACEBOOK_MESSAGE, mController.getIPageData().getCustomTranslation(), translationParamMap));
        socialInfo.setTwitterTitle(mLocalization.getTranslatedString(LMS_SCRATCH_SHARE_TWITTER_MESSAGE, mController.getIPageData().getCustomTranslation(), translationParamMap));
        return socialInfo;
    }
}
