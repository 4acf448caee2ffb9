/*
 * Runs the QR page as one view that switches between two modes, tracked in the static SCREEN_MODE
 * shared by every instance. Pre mode shows an icon, a title, a subtitle and a button that starts
 * QRScannerActivity with request code 12345. When that activity returns RESULT_OK,
 * onActivityResult stores the RESULT_LINK extra and switches to results mode. generateView then
 * redraws the same view, showing the link, which opens in the internal browser when tapped, along
 * with the bottom bar. In results mode a back key press returns to pre mode instead of leaving the
 * page. buildActions adds a scan action in results mode or clears page actions in pre mode, then
 * calls the superclass.
 */
package com.zalnovio.app.pages.qrcode;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.qrcode.data.IQRScannerPageData;
import com.zalnovio.app.views.ActionsContainer;

import java.util.ArrayList;
import java.util.List;

public class QRScannerPreResultsFragment extends ConduitFragment
{
    /**
     * SCREEN_MODE starts at 0, which matches neither value; generateView and buildActions then
     * take no branch.
     */
    public static final int SCREEN_MODE_PRE = 1;
    public static final int SCREEN_MODE_RESULTS = 2;

    /**
     * Static, so it outlives any one view; onCreateView resets it to SCREEN_MODE_PRE each time a
     * view is built.
     */
    public static int SCREEN_MODE = 0;

    public static final String RESULT_LINK = "resultLink";

    /**
     * One of these tags is set on the subtitle view, depending on the mode drawn.
     */
    private static final String TAG_SUBTITLE_PRE_SCREEN = "clr_contTypeB_txt";
    private static final String TAG_SUBTITLE_RESULTS_SCREEN = "clr_contTypeB_lnkTxt";

    private IQRScannerController mController;

    /**
     * Starts as the constructor's value and is replaced by each successful scan; click handlers
     * read it at click time.
     */
    private String mLinkString;

    /**
     * The controller's page data supplies the custom translation passed to every lookup and the
     * share intent.
     */
    public QRScannerPreResultsFragment(IQRScannerController controller, String linkString)
    {
        mController = controller;
        mLinkString = linkString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        // The app data's RTL flag picks the mirrored layout.
        int layout = Injector.getInstance().inject(IAppData.class).isRtl() ?
                R.layout.qr_scanner_pre_results_view_rtl :
                R.layout.qr_scanner_pre_results_view_ltr;

        View view = inflater.inflate(layout, container, false);

        // A recreated view always opens in pre mode, even if a link was scanned before.
        SCREEN_MODE = SCREEN_MODE_PRE;
        generateView(view);

        // The bottom bar is wired only once here; generateView just shows or hides its container.
        setBottomHeader(view);

        return view;
    }

    /**
     * Redraws the given view in place for the current SCREEN_MODE; onCreateView, onActivityResult
     * and the back-key listener all call it.
     */
    public void generateView(View view)
    {

        if (SCREEN_MODE == SCREEN_MODE_PRE)
        {
            ILocalization localization = Injector.getInstance().inject(ILocalization.class);
            View startScanButton = view.findViewById(R.id.button_with_image_container);
            ImageView im =    ((ImageView) view.findViewById(R.id.error_page_image));
            im.setImageResource(R.drawable.qr_icn);
            String titleText = localization.getTranslatedString("{$HtmlTextQRScanTitle}", mController.getIPageData().getCustomTranslation(),
                    null);
            ((TextView) view.findViewById(R.id.error_page_title)).setText(titleText);

            String subText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextQRScanSubTitle}", mController.getIPageData().getCustomTranslation(), null);

            TextView mLinkTextView = ((TextView) view.findViewById(R.id.error_page_subtitle));
            mLinkTextView.setTag(TAG_SUBTITLE_PRE_SCREEN);
            mLinkTextView.setText(subText);
            // Clears the link-opening listener that results mode may have set, so the subtitle
            // does nothing in pre mode.
            view.findViewById(R.id.error_page_subtitle).setOnClickListener(null);

            String startScanText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextQRScanBeforeScanningButtonTitle}", mController.getIPageData().getCustomTranslation(), null);
            ((TextView) startScanButton.findViewById(R.id.scan_button_text)).setText(startScanText);

            startScanButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openQRScanActivity();
                }
            });
            view.findViewById(R.id.button_with_image_container).setVisibility(View.VISIBLE);
            // The bottom bar acts on a link, so it is hidden until results mode.
            view.findViewById(R.id.bottomHeaderContainer).setVisibility(View.GONE);
        }
        else if (SCREEN_MODE == SCREEN_MODE_RESULTS)
        {
            view.findViewById(R.id.bottomHeaderContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_with_image_container).setVisibility(View.GONE);
            ((ImageView) view.findViewById(R.id.error_page_image)).setImageResource(R.drawable.qr_icn);
            String titleText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextQRScanLinkFoundTitle}", mController.getIPageData().getCustomTranslation(),
                    null);
            ((TextView) view.findViewById(R.id.error_page_title)).setText(titleText);


            TextView mLinkTextView = ((TextView) view.findViewById(R.id.error_page_subtitle));
            mLinkTextView.setText(mLinkString);
            mLinkTextView.setTag(TAG_SUBTITLE_RESULTS_SCREEN);
            mLinkTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap on the link text opens the current mLinkString in the internal
                    // browser.
                    Utils.Navigation.openInternalBrowser(getActivity(), mLinkString, true, null,null);
                }
            });
        }

        // Actions are rebuilt on every mode switch, so the toolbar follows the mode just drawn.
        buildActions(Injector.getInstance().inject(IPageEnvironment.class));
        LayoutApplier.getInstance().applyColors(view);
        // The view must hold focus for its key listener to receive back presses; each call
        // replaces the previous listener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Back is consumed only in results mode and returns to pre mode; in pre mode false
                // lets normal back handling leave the page.
                if (keyCode == KeyEvent.KEYCODE_BACK && SCREEN_MODE == SCREEN_MODE_RESULTS)
                {
                    SCREEN_MODE = SCREEN_MODE_PRE;
                    generateView(v);
                    return true;
                }
                return false;
            }
        });
    }

    private void openQRScanActivity()
    {
        Intent intent = new Intent(getActivity(), QRScannerActivity.class);
        // The request code 12345 must match the check in onActivityResult.
        startActivityForResult(intent, 12345);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled scan or any other request code leaves the link and the mode unchanged.
        if (requestCode == 12345)
            if (resultCode == Activity.RESULT_OK)
            {
                mLinkString = data.getStringExtra(RESULT_LINK);
                SCREEN_MODE = SCREEN_MODE_RESULTS;
                // getView() returns the fragment's current root, the same view that onCreateView
                // built.
                generateView(getView());
            }
    }

    protected void setBottomHeader(View view)
    {
        TextView textView =  ((TextView) view.findViewById(R.id.bottomHeaderTextView));

        String text = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextQRScanFoundLinkButtonTitle}", mController.getIPageData().getCustomTranslation(), null);
        textView.setText(text);

        view.findViewById(R.id.openLinkLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utils.Navigation.openInternalBrowser(getActivity(), mLinkString, true,null,null);
            }
        });

        // The actions container is found through the root view, so it may lie outside this
        // fragment's own layout.
        ActionsContainer ac = ((ActionsContainer) view.getRootView().findViewById(R.id.actions_container));

        List<Action> actions = new ArrayList<>();

        Action shareAction = new Action.Builder().setActionResponder(new Action.ActionResponder()
        {
            @Override
            public void onActionPressed(Action action)
            {
                // Shares the link text, with the page's custom translation passed to the share
                // intent.
                Utils.UI.openShareIntent(new SocialInfo(mLinkString),mLinkString,getActivity(),((IQRScannerPageData) mController.getIPageData()).getCustomTranslation(),null);
            }
        }).setActionIcon(R.drawable.share).setActionId(8).setActionTitle("share",
                null).setActionPriority(1).setActionToggle(false).build();

        actions.add(shareAction);

        Action copyAction = new Action.Builder().setActionResponder(new Action.ActionResponder()
        {
            @Override
            public void onActionPressed(Action action)
            {
                // Before Honeycomb only android.text.ClipboardManager exists; newer versions store
                // a plain-text ClipData labelled "Text".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(mLinkString);
                }
                else
                {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Text", mLinkString);
                    clipboard.setPrimaryClip(clip);
                }

            }
        }).setActionIcon(R.drawable.ic_menu_copy_holo_dark).setActionId(8).setActionTitle("scan",
                null).setActionPriority(2).setActionToggle(false).build();

        actions.add(copyAction);


        // Share has priority 1 and copy has priority 2.
        ac.buildAction(actions);

        ac.setVisibility(View.VISIBLE);

    }

    @Override
    protected void buildActions(IPageEnvironment iPageEnvironment)
    {
        // Results mode adds a scan action through the injected environment so the user can scan
        // again; pre mode clears all page actions. Both then fall through to the superclass.
        if (SCREEN_MODE == SCREEN_MODE_RESULTS)
        {
            Injector.getInstance().inject(IPageEnvironment.class).addAction(new Action.Builder()
                    .setActionResponder(new Action.ActionResponder()
                    {
                        @Override
                        public void onActionPressed(Action action)
                        {
                            openQRScanActivity();
                        }
                    }).setActionIcon(R.drawable.scan).setActionId(8).setActionTitle("scan",
                            null).setActionPriority(1).setActionToggle(false).build());
        }
        else if (SCREEN_MODE == SCREEN_MODE_PRE)
        {
            iPageEnvironment.emptyActions();
        }

        super.buildActions(iPageEnvironment);
    }
}
