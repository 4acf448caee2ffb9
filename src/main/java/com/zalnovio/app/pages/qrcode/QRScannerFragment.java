/*
 * Shows a barcode scanner screen, built on BarCodeScannerFragment, that reports the first decoded
 * result back to its host activity. onAttach takes optional localization-key overrides from the
 * host activity's launch intent, before onCreate and onCreateView translate any text with them.
 * onCreateView wires a header with a back button and a torch toggle, starts a pulsing white frame
 * and sets the bottom status text. When the result callback set in onCreate fires, setLinkFound
 * turns the frame green and shows the link-found text. Two seconds later the result is put in the
 * "resultLink" extra with RESULT_OK, and a synthetic back press closes the screen.
 */
package com.zalnovio.app.pages.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.map.MapDisplayUtils;
import com.zalnovio.app.pages.qrcode.zxingfragmentlib.BarCodeScannerFragment;
import com.zalnovio.app.views.ActionsContainer;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

public class QRScannerFragment extends BarCodeScannerFragment
{
    /**
     * Public keys the host activity's intent extras may carry; each one replaces the matching
     * default localization key below.
     */
    public static final String QR_BOTTOM_LMS_OVVERIDE = "QR_BOTTOM_LMS";
    public static final String QR_LINK_FOUND_LMS_OVVERIDE = "QR_LINK_FOUND_LMS";
    public static final String QR_HEADER_LMS_OVVERIDE = "QR_HEADER_LMS";

    private ImageView smallFrame;
    private TextView scanningForLink;
    private Animation fadeInOutAnimation;

    /**
     * Tracked here because the torch action only flips it; it starts false, so the first press
     * calls setTorch(true).
     */
    private boolean torchState = false;

    /**
     * Default keys passed to ILocalization; onAttach replaces each one only when the matching
     * extra is a non-null string.
     */
    private String BOTTOM_LMS = "{$HtmlTextQRScanBottomBarScanningTitle}";
    private String QR_HEADER_LMS ="{$HtmlTextQRScanTitle}";
    private String QR_LINK_FOUND_LMS ="{$HtmlTextQRScanLinkFoundTitle}";

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // The base fragment calls this callback with the decoded Result.
        setmCallBack(new IResultCallback()
        {
            @Override
            public void result(Result lastResult)
            {
                // Updates the UI at once, while the return to the caller waits 2000 ms so the
                // green frame and found text stay visible.
                setLinkFound();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Activity activity = getActivity();
                        // The fragment may have been detached during the delay, and getActivity()
                        // then returns null, so nothing is returned.
                        if (activity == null)
                            return;
                        //Copy the result  and return
                        Intent returnIntent = new Intent();
                        // "resultLink" equals QRScannerPreResultsFragment.RESULT_LINK, which that
                        // fragment reads in onActivityResult.
                        returnIntent.putExtra("resultLink", lastResult.toString());
                        activity.setResult(Activity.RESULT_OK, returnIntent);
                        // A down/up back-key pair lets the activity run its normal back handling
                        // after setResult has stored RESULT_OK and the intent.
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                }, 2000);

            }
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Extras may be absent; in that case every default key stays as declared.
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null)
        {
           String qrBottomLms = extras.getString(QR_BOTTOM_LMS_OVVERIDE);
           String qrlinkFoundLms = extras.getString(QR_LINK_FOUND_LMS_OVVERIDE);
           String qrheaderLms = extras.getString(QR_HEADER_LMS_OVVERIDE);
           if(qrBottomLms!=null)
               BOTTOM_LMS = qrBottomLms;

            if(qrlinkFoundLms!=null)
                QR_LINK_FOUND_LMS = qrlinkFoundLms;

            if(qrheaderLms!=null)
                QR_HEADER_LMS = qrheaderLms;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        // The base class inflates the layout, and the view ids used below are looked up in it.
        View view = super.onCreateView(inflater, container, savedInstance);

        smallFrame = (ImageView) view.findViewById(R.id.smallFrame);

        fadeInOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out_repetetive);

        // The order matters: fadeInOutAnimation must be loaded before setWhiteFadingFrame starts
        // it.
        setUpperHeader(view);

        setWhiteFadingFrame();

        setBottomHeader(view);

        // Colors are applied last, so they also reach the views configured above.
        LayoutApplier.getInstance().applyColors(view);

        return view;
    }


    /**
     * Requires onCreateView to have run, because smallFrame and scanningForLink are assigned
     * there.
     */
    protected void setLinkFound()
    {
        stopScan();
        smallFrame.setImageResource(R.drawable.original_frame_green);
        smallFrame.clearAnimation();
        scanningForLink.clearAnimation();

        // Null arguments mean no custom translation is supplied, unlike the lookups in
        // QRScannerPreResultsFragment.
        String text = Injector.getInstance().inject(ILocalization.class).getTranslatedString(QR_LINK_FOUND_LMS, null, null);

        scanningForLink.setText(text);
        scanningForLink.setTextColor(Color.parseColor("#9BFD01"));
    }

    protected void setWhiteFadingFrame()
    {
        smallFrame.setImageResource(R.drawable.original_frame_white);
        smallFrame.startAnimation(fadeInOutAnimation);
    }

    protected void setUpperHeader(View view)
    {
        MapDisplayUtils.HeaderViewHolder mHeaderHolder =
                MapDisplayUtils.setHeader((ViewGroup) view.findViewById(R.id.upperHeaderContainer), Injector.getInstance().inject(
                        ILocalization.class).getTranslatedString(QR_HEADER_LMS, null, null), -1);

        // When setHeader returns null, the screen gets neither the back listener nor the torch
        // action.
        if (mHeaderHolder != null)
        {
            mHeaderHolder.setOnBackClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            });


            ActionsContainer ac = ((ActionsContainer) mHeaderHolder.getRootView().findViewById(R.id.actions_container));
            ac.setVisibility(View.VISIBLE);

            List<Action> actions = new ArrayList<Action>();

            Action action1 = new Action.Builder().setActionResponder(new Action.ActionResponder()
            {
                @Override
                public void onActionPressed(Action action)
                {
                        // Each press flips the state and passes the new value to setTorch.
                        torchState=!torchState;
                        setTorch(torchState);
                }
            }).setActionIcon(R.drawable.torch_on).setActionmToggledIcon(R.drawable.torch_off).
                    setActionId(8).setActionTitle("Torch",
            null).setActionPriority(1).setActionToggle(false).build();

            actions.add(action1);
            ac.buildAction(actions);

        }
    }

    protected void setBottomHeader(View view)
    {
       // This text stays until setLinkFound replaces it with the link-found text in green.
       String text =  Injector.getInstance().inject(ILocalization.class).getTranslatedString(BOTTOM_LMS, null, null);
        scanningForLink = ((TextView) view.findViewById(R.id.scanningForLinkTextView));
        scanningForLink.setText(text);
    }

}
