/*
 * A footer bar for the loyalty-program screens whose translated label and click analytics follow
 * the current screen type. Construction inflates a right-to-left or left-to-right layout, caches
 * its views and shows the join label. setFragmentType swaps the label and stores the type, and
 * sendUsage later reads that stored type to report a click for the matching screen. setEnabled
 * passes the enabled state down to the label and the button area.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

public class LPFooterLayout extends RelativeLayout
{
	private static final String LMS_JOIN= "{$LoyaltyProgramJoin}";
	private static final String LMS_SCAN = "{$LoyaltyProgramScan}";
	private static final String LMS_SEND = "{$LoyaltyProgramSend}";
	private static final String LMS_DONE = "{$LoyaltyProgramDone}";
	/**
	 * Starts as MAIN even though buildLayout shows the join label, so sendUsage reports nothing
	 * until setFragmentType picks a type with a usage case.
	 */
	private ILPController.FragmentType mType = ILPController.FragmentType.MAIN;
	private TextView mFooterTextView;
	private ImageView mImageView;
	private View mButtonLayout;
	
	public LPFooterLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		buildLayout();
	}
	
	public LPFooterLayout(Context context, AttributeSet attrs)
    {
	    super(context, attrs);
	    buildLayout();
    }
	
	public LPFooterLayout(Context context)
	{
		super(context);
		buildLayout();
	}
	
	public void setFragmentType(ILPController.FragmentType type)
	{
		switch (type)
		{
			case WELCOME:
				setButtonText(LMS_JOIN);
				break;
			case PHONE_REGISTRATION:
				setButtonText(LMS_SEND);
				break;
			case MAIN:
				setButtonText(LMS_SCAN);
				// Only MAIN makes the image visible, and no other case hides it, so once shown it
				// stays visible after later type changes.
				mImageView.setVisibility(View.VISIBLE);
				break;
			case PROFILE:
				setButtonText(LMS_DONE);
				break;
		}
		// Stored after the label changes so that sendUsage reports for the latest type; any type
		// other than WELCOME, PHONE_REGISTRATION or PROFILE sends nothing.
		mType = type;
	}
	
	public void sendUsage()
	{
		switch (mType)
		{
			case WELCOME:
				sendClickUsage(LOYALTY_PROGRAM_JOIN_CLICKED_TYPE, LOYALTY_PROGRAM_JOIN_CLICK, LOYALTY_PROGRAM_JOIN,"");
				break;
			case PHONE_REGISTRATION:
				sendClickUsage(LOYALTY_PROGRAM_PHONE_CONTINUE_CLICKED_TYPE, LOYALTY_PROGRAM_PHONE_CONTINUE_CLICK, LOYALTY_PROGRAM_PHONE,"");
				break;
			case PROFILE:
				// Null usage type and subtype mean the profile click is carried mainly by the
				// global record with click type 14.
				sendClickUsage(LOYALTY_PROGRAM_PROFILE_DONE_CLICKED_TYPE, null, null,"");
				break;
		}
	}
	
	private void buildLayout()
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		boolean isRtl = false;
		// In the layout editor preview the injector is not used, so the preview always falls back
		// to the left-to-right layout.
		if(!isInEditMode())
		{
			isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		}
		layoutInflater.inflate(isRtl ? R.layout.loyalty_program_footer_rtl : R.layout.loyalty_program_footer, this);
		mFooterTextView = (TextView)findViewById(R.id.footer_text);
		mImageView = (ImageView)findViewById(R.id.image);
		mButtonLayout = findViewById(R.id.footer_button_layout);
		setButtonText(LMS_JOIN);
	}
	
	private void setButtonText(String key)
	{
		TextView tv = (TextView)findViewById(R.id.footer_text);
		Utils.Strings.setTranslatedString(tv, key, null);

	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Each child is updated only if it has already been looked up, so a call before
		// buildLayout finishes does not throw.
		if(mFooterTextView != null)
		{
			mFooterTextView.setEnabled(enabled);
		}
		if(mButtonLayout != null)
		{
			mButtonLayout.setEnabled(enabled);
		}
	}
	
	//====================================================================
	//=============================USAGES================================ 
	//====================================================================
	
	private static final int LOYALTY_PROGRAM_JOIN_CLICKED_TYPE = 12;
	private static final String LOYALTY_PROGRAM_JOIN_CLICK = "frequentbuyer.join.join_click";
	private static final String LOYALTY_PROGRAM_JOIN = "frequentbuyer.join";
	
	private static final int LOYALTY_PROGRAM_PHONE_CONTINUE_CLICKED_TYPE = 13;
	private static final String LOYALTY_PROGRAM_PHONE_CONTINUE_CLICK = "frequentbuyer.phonenumber.continue_click";
	private static final String LOYALTY_PROGRAM_PHONE = "frequentbuyer.phonenumber";
	
	private static final int LOYALTY_PROGRAM_PROFILE_DONE_CLICKED_TYPE = 14;
	
	/**
	 * Adds a global record whose scheme type is the click type as text, so 12 becomes "12", then
	 * sends a non-forced usage event with the given type, subtype and value.
	 */
	private void sendClickUsage(int clickType, String usageType, String usageSubType, String value)
	{
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
		// category 0, action 21
		AnalyticsBuilderObject object = new AnalyticsBuilderObject.Builder().category(0).action(21).schemeType(String.valueOf(clickType)).build();
		analytics.addGlobalAnalyticsRecord(object);
		Utils.Usages.sendAnalytics(usageType, usageSubType, value, false);
	}
}
