/*
 * Shows the confirmation after a punch for the card's current slot: its image, the after-punch
 * title, a subtitle chosen by slot type and, for freebie slots, the freebie name. All texts come
 * from the shared localization service using the controller's active-feed translations. A share
 * button hands the card data back to the controller, and layout colours are applied once the view
 * is built.
 */
package com.zalnovio.app.pages.loyaltycards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class LoyaltyCardsSuccessFragment extends Fragment
{
    /**
     * Supplies the active feed's custom translations and runs the share action.
     */
    ILoyaltyCardsController mController;
    ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData mFeedItemData;

    public LoyaltyCardsSuccessFragment( final ILoyaltyCardsController controller, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData item )
    {
        mController = controller;
        mFeedItemData = item;
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle )
    {
        View res = layoutInflater.inflate(R.layout.loyalty_cards_success_fragment, viewGroup, false);
        ImageView closeButton = (ImageView)res.findViewById(R.id.close);
        closeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        ImageView icon = (ImageView)res.findViewById(R.id.icon);
        TextView title = (TextView)res.findViewById(R.id.title);
        TextView subTitle = (TextView)res.findViewById(R.id.sub_title);
        TextView prizeTitle = (TextView)res.findViewById(R.id.prize_title);


        // Every text and the image below are read from this same next slot, as the card data holds
        // it when this fragment is created.
        ILoyaltyCardsPageData.ILoyaltyCardsFeedItemSlot currentSlot = mFeedItemData.getNextSlotToProcess();
        // The tag is set before the final applyColors pass over the tree, which runs after the
        // image load is started.
        icon.setTag("clr_punch_slot_punch_bg");
        String imageUrl = mFeedItemData.getImageForKey(currentSlot, 1);
        ImageLoader.getInstance().loadImage(icon, imageUrl);

        title.setText( Injector.getInstance().inject( ILocalization.class ).getTranslatedString( mFeedItemData.getNextSlotToProcess().getAfterPunchLayout(), mController.getActiveFeed().getCustomTranslation(), null ) );
        String subTitleKey = null;
        String prizeTitleKey = null;
        if( mFeedItemData.getNextSlotToProcess().getSlotType().equals( "punch" ) )
        {
            subTitleKey = "{$HtmlTextLoyaltyCardsDialogNormalSuccessText}";
        }
        else if( mFeedItemData.getNextSlotToProcess().getSlotType().equals( "mid-freebie" ) )
        {
            subTitleKey = "{$HtmlTextLoyaltyCardsDialogMidFreebieSuccessText}";
            prizeTitleKey = mFeedItemData.getNextSlotToProcess().getFreebieName();
        }
        else if( mFeedItemData.getNextSlotToProcess().getSlotType().equals( "freebie" ) )
        {
            subTitleKey = "{$HtmlTextLoyaltyCardsDialogFreebieSuccessText}";
            prizeTitleKey = mFeedItemData.getNextSlotToProcess().getFreebieName();
        }
        // Both placeholders are filled with empty strings, and the same map is passed to the
        // subtitle and prize-title translations.
        Map<String, String> params = new HashMap<String, String>();
        params.put( "freebie", "" );
        params.put( "freebieName", "" );
        subTitle.setText( Injector.getInstance().inject( ILocalization.class ).getTranslatedString( subTitleKey, mController.getActiveFeed().getCustomTranslation(),
                                                                                                    params ) );
        // The prize title is filled and made visible only for the two freebie slot types; for
        // other types the view stays as inflated.
        if( prizeTitleKey != null )
        {
            prizeTitle.setText( Injector.getInstance().inject( ILocalization.class ).getTranslatedString( prizeTitleKey, mController.getActiveFeed().getCustomTranslation(), params ) );
            prizeTitle.setVisibility( View.VISIBLE );
        }

        View shareView = res.findViewById( R.id.share_button_container );
        TextView shareText = (TextView)shareView.findViewById( R.id.share_button_text );
        shareText.setText( Injector.getInstance().inject( ILocalization.class ).getTranslatedString( "{$HtmlTextShareButtonText}", mController.getActiveFeed().getCustomTranslation(), null ) );
        shareView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Sends the current activity and the card data to the controller's share handler.
                mController.executeShare(getActivity(), mFeedItemData, true);
            }
        } );

        LayoutApplier.getInstance().applyColors(res);

        return res;
    }
}
