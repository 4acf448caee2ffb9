/*
 * Shows the screen where the user types a four-digit code to punch the next slot of a loyalty
 * card. onCreateView chooses the texts by slot type, then checks the daily punch limit and the
 * block-until time. Only when both allow a punch does initializePasswordBox wire the code field
 * and its four indicator views; typing the fourth character calls validatePassword.
 * validatePassword posts the code with the card id. On a valid code the shared card data is marked
 * and counted, and the controller opens the next fragment; a wrong code clears the field and
 * counts toward a cool-down block stored on the card.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.pages.loyaltycards.data.LoyaltyCardsPageDataImpl;
import com.zalnovio.app.views.CheckableView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyCardsStampFragment extends Fragment
{
    /**
     * Source of the active feed's custom translations for every text shown here; it also opens the
     * follow-up fragment after a valid code.
     */
    private ILoyaltyCardsController mController;
    /**
     * Card state that this fragment reads and also changes: the next slot, punch counts, last
     * punch date and the block-until time.
     */
    private ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData mLoyaltyCardItemData;
    private EditText mPassEditText;
    /**
     * Four indicator views, one per code character; they are filled by initializePasswordBox and
     * restyled by setPasswordViewsTag.
     */
    private Checkable passViewArr[];
    /**
     * Limits read once in the constructor: punches per day (0 skips the daily check), allowed code
     * attempts, and the cool-down length in milliseconds.
     */
    private LoyaltyCardsPageDataImpl.LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemLimits mLimits;
    /**
     * Wrong codes entered in this fragment instance; validatePassword compares it with the allowed
     * attempts to start the block.
     */
    private int abuseNumber = 0;
    /**
     * Error label found in onCreateView; the service callbacks reuse it to show wrong-code,
     * cool-down and failure texts.
     */
    private TextView error;

    public LoyaltyCardsStampFragment( final ILoyaltyCardsController controller, final ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData feedItemData )
    {
        mController = controller;
        mLoyaltyCardItemData = feedItemData;

        // Sized 4 to match the four indicator ids and the code length that triggers validation in
        // afterTextChanged.
        passViewArr = new CheckableView[4];
        mPassEditText = null;
        mLimits = feedItemData.getFeedItemLimits();
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle )
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View res = layoutInflater.inflate(R.layout.loyalty_cards_stamp_fragment, viewGroup, false);
        ImageView closeButton = (ImageView)res.findViewById(R.id.close);
        closeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closing pops this fragment off the back stack, so the user leaves without a
                // punch.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        TextView title = (TextView)res.findViewById(R.id.title);
        TextView subTitle = (TextView)res.findViewById(R.id.sub_title);
        TextView freebieName = (TextView)res.findViewById(R.id.freebie_name);
        error = (TextView)res.findViewById(R.id.error);
        String subTitleKey = null;
        String freebieNameKey = null;

        // The slot type picks the subtitle key, and the two freebie types also show the freebie
        // name; any other type leaves both keys null.
        if( mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("punch") )
        {
            subTitleKey = "{$HtmlTextLoyaltyCardsDialogNormalText}";
        }
        else if( mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("mid-freebie") )
        {
            subTitleKey = "{$HtmlTextLoyaltyCardsDialogMidFreebieText}";
            freebieNameKey = mLoyaltyCardItemData.getNextSlotToProcess().getFreebieName();
        }
        else if( mLoyaltyCardItemData.getNextSlotToProcess().getSlotType().equals("freebie") )
        {
            subTitleKey = "{$HtmlTextLoyaltyCardsDialogFreebieText}";
            freebieNameKey = mLoyaltyCardItemData.getNextSlotToProcess().getFreebieName();
        }

        // The same map feeds both the subtitle and the freebie-name translations, then is cleared
        // and refilled for whichever error text applies below.
        Map<String, String> params = new HashMap<String, String>();
        params.put("freebie", "");

        title.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString( mLoyaltyCardItemData.getNextSlotToProcess().getPunchLayout(), mController.getActiveFeed().getCustomTranslation(), null));

        subTitle.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(subTitleKey, mController.getActiveFeed().getCustomTranslation(), params));
        if(freebieNameKey != null)
        {
            freebieName.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(freebieNameKey, mController.getActiveFeed().getCustomTranslation(), params));
            freebieName.setVisibility(View.VISIBLE);
        }

        mPassEditText = (EditText)res.findViewById(R.id.password);
        mPassEditText.setBackgroundResource(0);
        boolean validToPunch = true;

        // Today's date as a dd/MM/yyyy string built from Unix seconds; it is compared with the
        // stored last punch date, which validatePassword writes in the same format.
        String currentTimeString = Utils.DateTime.dateStringFromUNIXWithFormat("dd/MM/yyyy", System.currentTimeMillis()/1000);

        // The daily count only matters if the last punch was today; on any other day it is reset
        // to 0 before the limit could apply. Example: limit 2 and 2 punches today → the error is
        // shown and the field is hidden.
        if(currentTimeString.equalsIgnoreCase(mLoyaltyCardItemData.getLastPunchDate()))
        {
            if(mLoyaltyCardItemData.getPunchesPerCurrentDay() >=  mLimits.getPunchesPerDay() && mLimits.getPunchesPerDay() != 0)
            {
                params.clear();
                params.put("punchesPerDay", String.valueOf(mLimits.getPunchesPerDay()));
                error.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsDialogLimitPerDayText}", mController.getActiveFeed().getCustomTranslation(), params));
                error.setVisibility(View.VISIBLE);
                validToPunch = false;
                mPassEditText.setVisibility(View.GONE);
            }
        }
        else
        {
            mLoyaltyCardItemData.setPunchesPerCurrentDay(0);
        }
        if(validToPunch)
        {
            // blockUntil is epoch milliseconds, so a positive difference means the card is still
            // cooling down. The hours shown are the truncated hours plus one: 90 minutes gives 1 +
            // 1 = 2, and 30 minutes gives 0 + 1 = 1.
            long punchAfterTime = mLoyaltyCardItemData.getBlockUntil() - System.currentTimeMillis();
            if(punchAfterTime > 0)
            {
                mPassEditText.setVisibility(View.GONE);
                params.clear();
                params.put("hours", String.valueOf(TimeUnit.MILLISECONDS.toHours(punchAfterTime) + 1));
                error.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceCoolDownText}", mController.getActiveFeed().getCustomTranslation(), params));
                error.setVisibility(View.VISIBLE);
            }
            else
            {
                // The keyboard is forced open and the text watcher attached only on this path, so
                // a blocked card never reaches validatePassword.
                initializePasswordBox(res);
                mPassEditText.setVisibility(View.VISIBLE);
            }
        }

        // Runs after every view above has its text and visibility set, and applies the layout
        // colours over the whole inflated tree.
        LayoutApplier.getInstance().applyColors(res);

        return res;
    }

    /**
     * Maps view_pass_1 to view_pass_4 onto slots 0 to 3, keeping only views that are Checkable. It
     * then attaches the watcher that drives the indicators and validation.
     */
    public void initializePasswordBox( View fragmentView )
    {
        InputMethodManager mInputManager = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        // SHOW_FORCED keeps the keyboard up. hideKeyBoard closes it on success, on a block, and in
        // onDestroyView.
        mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        View passView1 = (View)fragmentView.findViewById(R.id.view_pass_1);
        if(passView1 != null && passView1 instanceof Checkable)
        {
            passViewArr[0] = (Checkable)passView1;
        }

        View passView2 = (View)fragmentView.findViewById(R.id.view_pass_2);
        if(passView2 != null && passView2 instanceof Checkable)
        {
            passViewArr[1] = (Checkable)passView2;
        }

        View passView3 = (View)fragmentView.findViewById(R.id.view_pass_3);
        if(passView3 != null && passView3 instanceof Checkable)
        {
            passViewArr[2] = (Checkable)passView3;
        }

        View passView4 = (View)fragmentView.findViewById(R.id.view_pass_4);
        if(passView4 != null && passView4 instanceof Checkable)
        {
            passViewArr[3] =  (Checkable)passView4;
        }

        mPassEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i2, int i3 )
            {
                // Each edit first resets the indicators to the normal style, clearing an error
                // style left by a wrong code. Views already in that style are not touched again.
                setPasswordViewsTag( false );
            }

            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i2, int i3 )
            {
            }

            @Override
            public void afterTextChanged( Editable editable )
            {
                // Indicator i is checked when the text has more than i characters, so "12" checks
                // indicators 0 and 1. Only a length of exactly 4 sends the code.
                int textLength = editable.length();
                for( int i = 0; i < passViewArr.length; i++ )
                {
                    boolean checked = i < textLength;
                    passViewArr[i].setChecked( checked );
                }

                if(textLength == 4)
                {
                    validatePassword(editable.toString());
                }
            }
        });
    }

    /**
     * Sends the code as a UTF-8 JSON body {"code": ...}, passed under the "%entity" key with a
     * JSON content-type header. The card id goes in cardId, and the call is made with
     * FORCE_NETWORK.
     */
    public void validatePassword(final String code)
    {
        JSONObject postBodyParams = new JSONObject();
        try
        {
            postBodyParams.put("code", code);
        }
        catch (JSONException e)
        {
        }
        HttpEntity entity = new BasicHttpEntity();
        try
        {
            entity= new StringEntity(postBodyParams.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("%entity", entity);


        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type","application/json");

        JSONObject getParams = new JSONObject();
        try
        {
            getParams.putOpt("cardId", mLoyaltyCardItemData.getId());
        }catch(JSONException e){}

        try
        {
            Injector.getInstance().inject(IServices.class).executeService("CONTENTHOST_LOYALTYCARDS_VALIDATE_POST", getParams, new CallBack<JSONObject>()
            {
                @Override
                public void success(JSONObject result)
                {
                    // A missing or non-boolean "data" field counts as false, so it is handled as a
                    // wrong code.
                    boolean valid = result.optBoolean("data", false);
                    if(valid)
                    {
                        error.setVisibility(View.INVISIBLE);
                        hideKeyBoard();
                        // Marks the slot as punched and refreshes the slots, then bumps today's
                        // count and stamps today's date. onCreateView reads these values to
                        // enforce the daily limit next time.
                        mLoyaltyCardItemData.getNextSlotToProcess().setSlotPunched(true);
                        mLoyaltyCardItemData.setLoyaltyCardFeedItemSlots();
                        mLoyaltyCardItemData.setPunchesPerCurrentDay(mLoyaltyCardItemData.getPunchesPerCurrentDay()+1);
                        mLoyaltyCardItemData.setLastPunchDate(Utils.DateTime.dateStringFromUNIXWithFormat("dd/MM/yyyy", System.currentTimeMillis()/1000));
                        mController.openValidationFragment(getActivity(), mLoyaltyCardItemData, 1);
                        Utils.Usages.sendAnalytics("loyaltycard.entercode.validcode_click", "loyaltycard.entercode", null, false);
                    }
                    else
                    {
                        error.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsDialogWrongCodeText}", mController.getActiveFeed().getCustomTranslation(), null));
                        error.setVisibility(View.VISIBLE);

                        // Clearing the text fires the watcher, which resets the indicators to
                        // normal and unchecks them. The error style is applied after that, so the
                        // clear does not overwrite it.
                        mPassEditText.setText("");
                        setPasswordViewsTag( true );
                        abuseNumber++;

                        // Triggers when the count reaches the allowed attempts, for example on the
                        // 3rd wrong code when 3 are allowed. The block time is stored on the card,
                        // so onCreateView hides the field on later openings. The hours shown here
                        // are truncated, so 7,200,000 ms gives 2.
                        if(abuseNumber == mLimits.getCodeAttempts())
                        {
                            long blockTime = System.currentTimeMillis() + mLimits.getCodeAttemptsCoolDown();
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("hours", String.valueOf(TimeUnit.MILLISECONDS.toHours(mLimits.getCodeAttemptsCoolDown())));

                            error.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceCoolDownText}", mController.getActiveFeed().getCustomTranslation(), params));
                            hideKeyBoard();
                            mPassEditText.setVisibility(View.GONE);

                            mLoyaltyCardItemData.setLoyaltyCardFeedItemBlockUntilTime(blockTime);
                        }
                    }

                    // Recorded for both outcomes, with status 1 for a valid code and 2 for a wrong
                    // one. The slot index is sent one lower than getSlotIndex returns.
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                    .category(0)
                    .action(11)
                    .status(valid?1:2)
                    .slotType(mLoyaltyCardItemData.getNextSlotToProcess().getSlotType())
                    .cardId(mLoyaltyCardItemData.getId())
                    .slotIndex(mLoyaltyCardItemData.getNextSlotToProcess().getSlotIndex() - 1)
                    .slotsCount(mLoyaltyCardItemData.getTotalSlots())
                    .itemId(mLoyaltyCardItemData.getId())
                    .build());
                }

                @Override
                public void fail(String errMessage)
                {
                    // A request failure shows the service-failure text and resets the field in the
                    // same way as a wrong code. It does not add to abuseNumber, so it never starts
                    // a block.
                    error.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextLoyaltyCardsDialogServiceFailText}", mController.getActiveFeed().getCustomTranslation(), null));
                    error.setVisibility(View.VISIBLE);
                    mPassEditText.setText( "" );
                    setPasswordViewsTag( true );
                    Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                    .category(0)
                    .action(11)
                    .status(2)
                    .slotType(mLoyaltyCardItemData.getNextSlotToProcess().getSlotType())
                    .cardId(mLoyaltyCardItemData.getId())
                    .slotIndex(mLoyaltyCardItemData.getNextSlotToProcess().getSlotIndex() - 1)
                    .slotsCount(mLoyaltyCardItemData.getTotalSlots())
                    .itemId(mLoyaltyCardItemData.getId())
                    .build());

                    Utils.Log.e( getClass().getName(), "Error while executing CONTENTHOST_LOYALTYCARDS_VALIDATE_POST CMS request" );
                }
            }, params, IServices.ExecType.FORCE_NETWORK,null, headerParams);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Puts the error or the normal colour tag on each indicator and re-applies colours. Only views
     * whose tag differs are retagged, unchecked and recoloured, so repeated calls with the same
     * flag keep their checked states.
     */
    private void setPasswordViewsTag( boolean error )
    {
        String tag;
        if( error )
        {
            tag = "clr_inputLoyaltyError_bg clr_inputLoyaltyError_brdr";
        }
        else
        {
            tag = "clr_inputLoyalty_bg clr_inputLoyalty_brdr";
        }

        for( Checkable passView : passViewArr )
        {
            if( !tag.equals( ( (View)passView ).getTag() ) )
            {
                ( (View)passView ).setTag( tag );
                passView.setChecked( false );
                LayoutApplier.getInstance().applyColors( (View)passView );
            }
        }
    }

    /**
     * Below API 11 it hides the keyboard using the window's focused view. From API 11 it acts only
     * while the input method accepts text, and prefers the code field's token over the activity's
     * current focus.
     */
    private void hideKeyBoard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService( Context.INPUT_METHOD_SERVICE );

        if( android.os.Build.VERSION.SDK_INT < 11 )
        {
            imm.hideSoftInputFromWindow(
                    getActivity().getWindow().getCurrentFocus().getWindowToken(), 0 );
        }
        else
        {
            if( imm.isAcceptingText() )
            {
                View focusView = mPassEditText;
                if( focusView == null )
                {
                    focusView = getActivity().getCurrentFocus();
                }

                if( focusView != null )
                {
                    imm.hideSoftInputFromWindow( focusView.getWindowToken(), 0 );
                }
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The keyboard was forced open, so it is hidden explicitly when the view goes away.
        hideKeyBoard();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sends both analytics events on every resume, not only on first display.
        Utils.Usages.sendScreenAnalytics("loyaltycard.entercode_screen");
        Utils.Usages.sendAnalytics("loyaltycard.entercode.view", "loyaltycard.entercode", null, false);
    }
}
