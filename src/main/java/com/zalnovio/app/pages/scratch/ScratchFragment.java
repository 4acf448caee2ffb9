/*
 * Shows one scratch card, filling its title, motivation and instructions from the current feed
 * item. The card is either a fresh scratchable surface or, when the arguments bundle says it was
 * already scratched, opens straight in the revealed state. The ScratchView callback tracks the
 * start and end of scratching. Once coverage passes the threshold, ifIsWinning reveals the win or
 * lose UI, plays a sound, and for losses moves on to the thank-you screen. onPause writes the
 * scratched and win flags into the arguments so a recreated view restores the reveal. All
 * navigation and analytics go through the IScratchController given to the constructor.
 */
package com.zalnovio.app.pages.scratch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;
import com.zalnovio.app.views.Particles.ParticleSystem;
import com.zalnovio.app.views.ScratchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ScratchFragment extends ConduitFragment {
    // Constants
    private final String USED_KEY = "isFragmentScratched",
            WIN_LOSE_KEY = "isWinLose";
    /**
     * Passed both as the particle system's time to live and as the emit duration.
     */
    private static final int PARTICLES_TIME_TO_LIVE = 1500;
    /**
     * Maximum particle count given to each ParticleSystem created on touch.
     */
    private static final int PARTICLES_MAX_NUMBER = 1;
    /**
     * Localization keys passed to getTranslatedString together with the page's custom
     * translations.
     */
    private static final String SCRATCH_CARD_SAVE_FOR_LATER = "{$ScratchCardSaveForLater}";
    private static final String SCRATCH_CARD_REDEEM = "{$ScratchCardRedeem}";
    private static final String SCRATCH_CARD_SCRATCH_TITLE_WINNER = "{$ScratchCard_ScratchTitleWinner}";
    private static final String SCRATCH_CARD_SCRATCH_TITLE_SORRY = "{$ScratchCard_ScratchTitleSorry}";
    private static final String SCRATCH_CARD_SCRATCH_INSTRUCTIONS = "{$ScratchCard_ScratchInstructions}";
    private static final String LMS_SCRATCH_TERMS = "{$ScratchCard_TermsOfUse}";
    private static final String LMS_SCRATCH_SHARE_EMAIL_BODY = "{$ScratchCard_ShareEmailBody}";
    private static final String LMS_SCRATCH_SHARE_FACEBOOK_MESSAGE = "{$ScratchCard_ShareFacebookMessage}";
    private static final String LMS_SCRATCH_SHARE_TWITTER_MESSAGE = "{$ScratchCard_ShareTwitterMessage}";
    // Member variables
    private View root;
    private ScratchView mScratchView;
    private IScratchController mController;
    /**
     * Set once coverage passes the reveal threshold. It keeps ifIsWinning from running again while
     * scratch callbacks keep arriving, and onPause reads it to decide what to persist.
     */
    private Boolean mEndScratch = false;
    private TextView pageTitleView;
    private TextView pageSubTitleView;
    private TextView button;
    private RelativeLayout redeemButtonLayout;
    /**
     * mStartScratch makes the scratch-start analytics fire once. mScratchFinished makes
     * sendClickUsage(2) fire once per view. isWinning comes from the card details or from the
     * restored argument.
     */
    private boolean mScratchFinished, mStartScratch, isWinning;


    @SuppressLint("ValidFragment")
    public ScratchFragment(IScratchController controller) {
        mController = controller;
        // An empty bundle is set here so onPause can write into it. getBoolean on an absent key
        // returns false, so the first view always shows a fresh card.
        Bundle arguments = new Bundle();
        setArguments(arguments);
    }

    @Override
    protected void buildActions(IPageEnvironment data) {
        Context context = getActivity().getApplicationContext();
        if (mController.getIPageData().getCurrentContent().hasPrizes(context)) {
            IPageEnvironment.Action prizeListIcon = new IPageEnvironment.Action.Builder().setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                @Override
                public void onActionPressed(IPageEnvironment.Action action) {
                    // No prize URL, prizeShown -1, and both flags false, so the controller pushes
                    // the list without popping this screen.
                    mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false, false);
                    mController.sendClickUsage(19);
                }
            }).setActionId(16).setActionIcon(R.drawable.prize_list).setActionPriority(1)
                    .setBadgeCenter(true).setBadgeTextColorTag("clr_appHeader_btn_icnTxt").setBadgeBg(0)
                    .setBadgeBorder(0).build();
            prizeListIcon.setBadge(String.valueOf(mController.getIPageData().getCurrentContent().getPrizeCount(context)));
            data.addAction(prizeListIcon);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.scratch_fragment_view_ltr, container, false);
        // The current feed item supplies the title, motivation and card details used throughout
        // this view.
        IScratchPageData.IScratchFeedItemData mScratchFeed = mController.getIPageData().getCurrentContent().getCurrentFeedItem();
        final IScratchPageData.IScratchFeedItemData.IScratchCardDetails mCardDetails = mScratchFeed.getScratchCardDetails();
        // Reset on every view creation so that start and finish analytics can fire again for a
        // recreated view.
        mStartScratch = false;
        mScratchFinished = false;
        isWinning = mCardDetails.isWinning();

        pageTitleView = (TextView) root.findViewById(R.id.page_title);
        pageTitleView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(mScratchFeed.getTitle(),
                mController.getIPageData().getCustomTranslation(), null));
        pageSubTitleView = (TextView) root.findViewById(R.id.page_sub_title);
        pageSubTitleView.setText(mScratchFeed.getMotivation());

        mScratchView = (ScratchView) root.findViewById(R.id.scratch_view);
        final TextView scratchToWin = (TextView) root.findViewById(R.id.scratch_to_win);
        scratchToWin.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SCRATCH_INSTRUCTIONS,
                mController.getIPageData().getCustomTranslation(), null));

        redeemButtonLayout = (RelativeLayout) root.findViewById(R.id.redeem_button_layout);
        button = (TextView) root.findViewById(R.id.redeem_button);

        final Vibrator vibrateService = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // True only when onPause ran after the reveal threshold was reached.
        boolean persistentVariable = getArguments().getBoolean(USED_KEY);
        if (persistentVariable) {
            mScratchView.setVisibility(View.GONE);
            scratchToWin.setVisibility(View.GONE);
            isWinning = getArguments().getBoolean(WIN_LOSE_KEY, false);
            // playSound is false on restore, so no sound plays and the lose branch does not
            // navigate to the thank-you screen again.
            ifIsWinning(mCardDetails, isWinning, false);
        } else {
            mScratchView.setScratchSurfaceDrawable(getResources().getDrawable(R.drawable.scretch_main_image));
            mScratchView.setOnScratchCallback(new ScratchView.OnScratchCallback() {
                @Override
                public void onScratch(float areaCovered, float coverage) {
                    scratchToWin.setVisibility(View.GONE);
                    if (!mStartScratch) {
                        mController.sendClickUsage(1);
                        Utils.Usages.sendAnalytics("scratch.scratchscreen.scratch_start", "scratch.scratchscreen", null, false);
                        mStartScratch = true;
                    }
                    if (vibrateService.hasVibrator()) {
                        // Android pattern semantics: wait 0 ms, vibrate 10 ms, pause 20 ms,
                        // vibrate 30 ms, and a repeat index of -1 plays it once.
                        vibrateService.vibrate(new long[]{0, 10, 20, 30}, -1);
                    }
                    // The reveal triggers once areaCovered exceeds 1; earlier callbacks only give
                    // feedback.
                    if (!Float.isNaN(areaCovered) && areaCovered > 1) {

                        mScratchView.setVisibility(View.GONE);
                        Utils.Usages.sendAnalytics("scratch.scratchscreen.scratch_end", "scratch.scratchscreen", null, false);
                        if (!mEndScratch) {
                            ifIsWinning(mCardDetails, isWinning, true);
                        }
                        mEndScratch = true;
                    }
                }
            });
            mScratchView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each touch event spawns one particle at the raw screen coordinates, sent at
                    // speeds 0.2 to 0.5 and angles 0 to 90.
                    new ParticleSystem(getActivity(), PARTICLES_MAX_NUMBER, R.drawable.scratchpiece, PARTICLES_TIME_TO_LIVE)
                            .setSpeedModuleAndAngleRange(0.2f, 0.5f, 0, 90)
                            .emit((int) event.getRawX(), (int) event.getRawY(), 1, PARTICLES_TIME_TO_LIVE);
                    // Returning false leaves the event unconsumed, so the ScratchView still
                    // receives it and scratching works.
                    return false;
                }
            });
        }

        ImageView cardInfo = (ImageView) root.findViewById(R.id.card_info);
        // In right-to-left layouts the info icon's params are replaced with wrap_content, aligned
        // to the parent's left edge with 8 dp (converted to px) on every side.
        if (Injector.getInstance().inject(IAppData.class).isRtl()) {
            int margin = Utils.UI.convertDpToPx(8);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(margin, margin, margin, margin);
            cardInfo.setLayoutParams(params);
        }

        cardInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CARD_INFO, null, -1, false, false);
                mController.sendClickUsage(5);
            }
        });
        ImageView circleImage = (ImageView) root.findViewById(R.id.prize_view_circle_image);
        circleImage(circleImage, mCardDetails.getImageUrl());
        final String cardTermsUrl = mController.getIPageData().getCurrentContent().getCurrentFeedItem().getCardTerms();
        // The terms link appears only for a non-blank URL. The whole translated label is
        // underlined, and tapping it opens the URL in the internal browser.
        if (!Utils.Strings.isBlankString(cardTermsUrl)) {
            TextView cardTermsTextView = (TextView) root.findViewById(R.id.terms_text);
             SpannableString content = new SpannableString(Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_TERMS,
                     mController.getIPageData().getCustomTranslation(), null));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            cardTermsTextView.setText(content);
            cardTermsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.Navigation.openInternalBrowser(getActivity(), cardTermsUrl, true, null, null);
                }
            });
        }
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    /**
     * Loads the image asynchronously; on success the bitmap is replaced by a copy with a corner
     * radius of 500.
     */
    private void circleImage(final ImageView circleImage, String imageUrl) {
        ImageLoader.getInstance().loadImage(circleImage, imageUrl, new ImageLoaderCallbackWrapper() {
            @Override
            public void success(String imageUrl, ImageView imageView, Bitmap result, int status) {
                imageView.setImageBitmap(Utils.UI.getRoundedCornerBitmap(result,500f));
            }
        });
    }

    /**
     * Switches the page into its revealed state. A win shows the winner title, the save-for-later
     * and redeem controls and stars, and optionally plays a sound. A loss shows the sorry title
     * and, when playSound is true, plays the lose sound and moves to the thank-you screen. Both
     * paths set the subtitle from the card and send the finish click once.
     */
    public void ifIsWinning(final IScratchPageData.IScratchFeedItemData.IScratchCardDetails mCardDetails, boolean winLose, boolean playSound) {
        int[] soundArray = {R.raw.scratch_win, R.raw.scratch_win};

        if (winLose == true) {
            //set title
            pageTitleView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SCRATCH_TITLE_WINNER,
                    mController.getIPageData().getCustomTranslation(), null));
            //set save for later
            final TextView saveForLater = (TextView) root.findViewById(R.id.save_for_later_text);
            saveForLater.setVisibility(View.VISIBLE);
            pageSubTitleView.setText(mCardDetails.getSubTitle());
            saveForLater.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SAVE_FOR_LATER,
                    mController.getIPageData().getCustomTranslation(), null));
            saveForLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.prizeInteractionUsage(0, 0);
                    // Save for later appends this card as a WinPrizeObject and writes the list
                    // back with setPrizeList. It then opens the prize list with openedFromList
                    // true, so the controller pops this screen first.
                    ArrayList<WinPrizeObject> prizeList = mController.getIPageData().getCurrentContent()
                            .getPrizeList(getActivity());
                    prizeList.add(new WinPrizeObject(mCardDetails.getImageUrl(), mCardDetails.getSubTitle(), mCardDetails.getmDominantColor()));
                    mController.getIPageData().getCurrentContent().setPrizeList(prizeList, getActivity());
                    mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST, null, -1, false, true);
                }
            });
            //set redeem
            redeemButtonLayout.setVisibility(View.VISIBLE);
            button.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_REDEEM,
                    mController.getIPageData().getCustomTranslation(), null));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.prizeInteractionUsage(1, 0);
                    // Redeem passes the card image URL as prizeUrl, prizeShown -1 and
                    // openedFromWin true to build the code screen.
                    mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CODE, mCardDetails.getImageUrl(), -1, true, false);
                }
            });
            final RelativeLayout winStars = (RelativeLayout) root.findViewById(R.id.stars);
            winStars.setVisibility(View.VISIBLE);

            if (playSound) {
                Random generator = new Random();
                // soundArray has two entries, so the bound is 2 - 1 = 1 and nextInt(1) returns 0;
                // soundArray[0] is always played.
                int rnd = generator.nextInt(soundArray.length - 1);
                MediaPlayer mp = MediaPlayer.create(getActivity(), soundArray[rnd]);
                mp.start();
            }
        } else {
            //set title
            pageTitleView.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SCRATCH_TITLE_SORRY,
                    mController.getIPageData().getCustomTranslation(), null));

            pageSubTitleView.setText(mCardDetails.getSubTitle());

            if (playSound) {
                MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.scratch_lose);
                mp.start();
                // openedFromList true makes the controller pop this fragment before showing
                // thank-you, so back does not return to a scratched losing card.
                mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.THANK_YOU, null, -1, false, true);
            }
        }
        if (!mScratchFinished) {
            mController.sendClickUsage(2);
            mScratchFinished = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mEndScratch) {
            getArguments().putBoolean(USED_KEY, true);
            if (isWinning) {
                getArguments().putBoolean(WIN_LOSE_KEY, true);
            }
        } else {
            getArguments().putBoolean(USED_KEY, false);
        }
    }

    /**
     * Builds share texts for email, Facebook and Twitter. The app name and link become translation
     * parameters only when non-blank. The subject and short description ignore the page's custom
     * translations; the other three texts use them.
     */
    private SocialInfo generateSocialInfo() {

        IAppData appData = Injector.getInstance().inject(IAppData.class);
        String appName = appData.getApplicationLabel();
        String appLink;
        HashMap<String, String> translationParamMap = new HashMap<String, String>();
        if (!Utils.Strings.isBlankString(appName)) {
            translationParamMap.put("appName", appName);
        }
        appLink = appData.getApplicationLink();
        if (!Utils.Strings.isBlankString(appLink)) {
            translationParamMap.put("appLink", appLink);
        }
        SocialInfo socialInfo = new SocialInfo();
        socialInfo.setUrl(appLink);
        String title = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$ScratchCard_ShareEmailSubject}"
                , null, translationParamMap);
        socialInfo.setTitle(title);
        socialInfo.setShortDesc(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$SShareAppMailBody}", null, translationParamMap));
        socialInfo.setEmailBody(Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_SHARE_EMAIL_BODY,
                mController.getIPageData().getCustomTranslation(), translationParamMap));
        socialInfo.setFbDesc(Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_SHARE_FACEBOOK_MESSAGE,
                mController.getIPageData().getCustomTranslation(), translationParamMap));
        socialInfo.setTwitterTitle(Injector.getInstance().inject(ILocalization.class).getTranslatedString( LMS_SCRATCH_SHARE_TWITTER_MESSAGE,
                mController.getIPageData().getCustomTranslation(), translationParamMap));

        return socialInfo;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen and view analytics are sent on every resume, not only on first display.
        Utils.Usages.sendScreenAnalytics("scratch.scratch_screen");
        Utils.Usages.sendAnalytics("scratch.scratchscreen.view", "scratch.scratchscreen", null,false);
    }
}
