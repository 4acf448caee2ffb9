/*
 * Shows the loyalty program's coming-soon screen. Its title and subtitle are translated using the
 * controller's feed override translations, and the page label fills the subtitle's templateName
 * argument. Each time the screen resumes, it reports a screen view to analytics.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;

import java.util.HashMap;

public class LPComingSoonFragment extends LPBaseFragment {

	private static final String LMS_TITLE = "{$LoyaltyProgramComingSoonTitle}";
	private static final String LMS_SUB_TITLE = "{$LoyaltyProgramComingSoonSubTitle}";



	public LPComingSoonFragment(ILPController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutId(boolean isRTL) {
		// The same layout serves both text directions, so isRTL has no effect here.
		return R.layout.loyalty_program_coming_soon;
	}

	@Override
	protected void displayViews(View view, LayoutInflater inflater,
			boolean isRTL) {
		TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView subTitleView = (TextView) view.findViewById(R.id.sub_title);
		
		Utils.Strings.setTranslatedString(titleView, LMS_TITLE, getFeedOverrideTranslation());
		
		HashMap<String, String> replaceArguments = new HashMap<String, String>();
		String templateName = mController.getIPageData().getLabel();
		replaceArguments.put("templateName", templateName);
		Utils.Strings.setTranslatedString(subTitleView, LMS_SUB_TITLE, mController.getFeedOverrideTranslation(), replaceArguments);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, so coming back to this screen is counted again.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.comimgsoon_screen");
	}
	
}
