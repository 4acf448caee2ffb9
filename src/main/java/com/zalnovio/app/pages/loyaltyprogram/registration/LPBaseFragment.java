/*
 * Base for loyalty program screens: it builds the shared gift-card header and leaves the rest of
 * the screen to subclasses. onCreateView inflates the layout the subclass picks for the text
 * direction and tints the zigzag strip with the theme's default container color, hiding the strip
 * on tablets. It then loads the card image and title color from the program profile. Last, it
 * calls displayViews and applies layout colors to the whole view tree.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public abstract class LPBaseFragment extends ConduitFragment {
	protected ILPController mController; 
	protected ImageView mGiftCardView;
	protected TextView mGiftCardTitleView;
	private ImageView mZigzagView;
	protected View mGiftIconsView;
	/**
	 * The controller supplies page data and translation overrides to this class and to its
	 * subclasses.
	 */
	public LPBaseFragment(ILPController controller) {
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		boolean isRTL = appData.isRtl();
		
		int layoutRsourceId = getLayoutId(isRTL);
		View view = inflater.inflate(layoutRsourceId, container, false);
		mZigzagView = (ImageView) view.findViewById(R.id.zigzag);
		
		int defaultColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_bg", "default");
		mZigzagView.setColorFilter(defaultColor);
	
		if (DeviceSettings.isTablet())
		{
			// INVISIBLE keeps the strip's space in the layout, unlike GONE.
			mZigzagView.setVisibility(View.INVISIBLE);
		}
				
		mGiftIconsView = view.findViewById(R.id.gifts);
		
		LPProfile programProfile = mController.getIPageData().getProgramProfile(); 
		
		mGiftCardView = (ImageView) view.findViewById(R.id.gift_card);
		// White is used when there is no profile. A profile's text color replaces it and must be a
		// string Color.parseColor accepts, such as #RRGGBB.
		String textColor = "#FFFFFF";
		
		if (programProfile != null)
		{
			String url = programProfile.getCardImageUrl();
			if (!Utils.Strings.isBlankString(url))
			{
				AQuery aq = new AQuery(mGiftCardView);
				Bitmap placeholder = ((BitmapDrawable)mGiftCardView.getResources().getDrawable(R.drawable.card_placeholder)).getBitmap(); 
	            // Loads the image with memory and file caching and shows the placeholder bitmap
	            // until it arrives. The placeholder resource is shown if loading fails, and the
	            // image fades in once loaded.
	            aq.image(url, true, true, 399, R.drawable.card_placeholder, placeholder, AQuery.FADE_IN);			
			}
			else
			{									
				ImageLoader.getInstance().loadImage(mGiftCardView, R.drawable.card_placeholder, false);
			}			

			textColor = programProfile.getTextColor();				
		}
		
		mGiftCardTitleView = (TextView) view.findViewById(R.id.gift_card_title);
		mGiftCardTitleView.setTextColor(Color.parseColor(textColor));		
		Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		mGiftCardTitleView.startAnimation(animFadeIn);
		
		// Subclass views are filled in before applyColors runs, so the theme colors reach them
		// too.
		displayViews(view, inflater, isRTL);
		
		LayoutApplier.getInstance().applyColors(view);				

		return view;
	}
	
	protected JSONObject getFeedOverrideTranslation() {
		return mController.getFeedOverrideTranslation();
	}
	
	/**
	 * Called once per onCreateView; the returned layout needs the zigzag and gift_card_title ids,
	 * because those views are dereferenced without a null check.
	 */
	protected abstract int getLayoutId(boolean isRTL);
	protected abstract void displayViews(View view, LayoutInflater inflater, boolean isRTL); 
}
