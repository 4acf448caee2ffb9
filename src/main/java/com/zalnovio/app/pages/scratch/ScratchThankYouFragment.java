/*
 * Shows the thank-you page after a scratch card is finished. It picks the RTL or LTR layout from
 * the app data's RTL flag, and fills the title, subtitle, return-home and share texts from
 * localization keys using the page's custom translations. Return-home opens the main scratch
 * fragment. Share opens a share intent built from `Utils.UI.generateShareInfo()` with the page id.
 * `buildActions` adds the same prize-list header icon as the redeemed-prize page, only when the
 * current content has prizes.
 */
package com.zalnovio.app.pages.scratch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;

import org.json.JSONObject;

public class ScratchThankYouFragment extends ConduitFragment {

    /**
     * Placeholder keys resolved through `ILocalization` together with the page's custom
     * translations.
     */
    private static final String LMS_SCRATCH_THANK_YOU_TITLE_KEY = "{$ScratchCard_ThankYouTitle}";
    private static final String LMS_SCRATCH_THANK_YOU_SUB_TITLE_KEY = "{$ScratchCard_ThankYouSubTitle}";
    private static final String LMS_SCRATCH_THANK_YOU_RETURN_HOME_KEY = "{$ScratchCard_ThankYouReturn}";
    private static final String LMS_SCRATCH_THANK_YOU_SHARE_KEY = "{$ScratchCard_ShareButtonText}";

    /**
     * Supplies page data, fragment navigation and click-usage reporting; it is set only in the
     * constructor.
     */
    private IScratchController mController;

    public ScratchThankYouFragment(IScratchController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean serverRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        // The RTL flag from `IAppData` selects between two separate layout files, so both must
        // define the same view ids used below.
        View root = inflater.inflate(serverRtl ? R.layout.scratch_thankyou_page_rtl : R.layout.scratch_thankyou_page_ltr, container, false);

        //set title
        TextView titleView = (TextView) root.findViewById(R.id.thank_you_title);
        // Read once per view creation and made final so the share listener sends these same
        // translations when clicked.
        final JSONObject customTranslation = mController.getIPageData().getCustomTranslation();
        // `ILocalization` is fetched from the `Injector` again for each of the four texts instead
        // of being kept in a field.
        String translatedString = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_THANK_YOU_TITLE_KEY, customTranslation, null);
        Utils.Strings.setTextToTextView(translatedString, titleView);

        //set sub title
        TextView subTitleView = (TextView) root.findViewById(R.id.thank_you_sub_title);
        translatedString = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_THANK_YOU_SUB_TITLE_KEY, customTranslation, null);
        Utils.Strings.setTextToTextView(translatedString, subTitleView);

        //set return to home
        TextView returnHomeView = (TextView) root.findViewById(R.id.return_home);
        translatedString = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_THANK_YOU_RETURN_HOME_KEY, customTranslation, null);
        Utils.Strings.setTextToTextView(translatedString, returnHomeView);
        returnHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the main scratch fragment; the remaining arguments are passed exactly
                // as on the redeemed-prize page.
                mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.MAIN, null, -1, false, true);
            }
        });

        // set share button
        View shareButtonContainer = root.findViewById(R.id.share_button_container);
        // The listener is on the whole container, so a tap anywhere on the button area, not just
        // its text, starts sharing.
        shareButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the redeemed-prize page, this share uses the generic share info and the
                // page's own id rather than the current feed item's id.
                Utils.UI.openShareIntent(Utils.UI.generateShareInfo(), "", getActivity(), customTranslation, mController.getIPageData().getId());
            }
        });
        TextView shareButtonTextView = (TextView) root.findViewById(R.id.share_button_text);
        translatedString = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_THANK_YOU_SHARE_KEY, customTranslation, null);
        Utils.Strings.setTextToTextView(translatedString, shareButtonTextView);

        // Applied last so colors cover every view configured above.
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
        // The badge text is the current content's prize count, set on the action after `build()`.
        prizeListIcon.setBadge(String.valueOf(mController.getIPageData().getCurrentContent().getPrizeCount(context)));
        pageEnvironment.addAction(prizeListIcon);
        }
    }

    /**
     * Same action as on the redeemed-prize page: id 16, prize-list icon, priority 1, centered
     * badge. Pressing it opens `PRIZE_LIST` and then reports click usage 19.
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
}
