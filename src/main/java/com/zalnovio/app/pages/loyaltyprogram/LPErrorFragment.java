package com.zalnovio.app.pages.loyaltyprogram;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A fragment displaying a general error with loading the page. 
 */

public class LPErrorFragment extends ConduitFragment {

	//================================================================================
    // Constants
    //================================================================================
	
	private static final String LMS_TITLE = "{$LoyaltyProgramErrorTitle}";
	/**
	 * The sub-title text takes a "templateName" substitution, filled with the page label.
	 */
	private static final String LMS_SUB_TITLE = "{$LoyaltyProgramErrorSubTitle}";
	
	//================================================================================
    // Properties
    //================================================================================
	
	/** The controller controlling this fragment. */
	private ILPController mController;
	
	//================================================================================
    // Constructors
    //================================================================================
	
	/**
	 * Creates a new fragment displaying a general error with loading the page. 
	 * 
	 * @param controller The controller controlling this fragment.
	 */
	public LPErrorFragment(ILPController controller) {
		mController = controller;
	}
	
	//================================================================================
    // ConduitFragment implementation
    //================================================================================
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create the view.
		View rootView = inflater.inflate(R.layout.loyalty_program_error, container, false);
		
		// Set the title.
		JSONObject overrideTranslations = mController.getFeedOverrideTranslation();
		// Override translations may be null when the controller has no active feed.
		Utils.Strings.setTranslatedString((TextView) rootView.findViewById(R.id.title), LMS_TITLE, overrideTranslations);
		
		// Set the sub-title.
		TextView subTitle = (TextView) rootView.findViewById(R.id.sub_title);
		HashMap<String, String> substitutions = new HashMap<>();
		String label = mController.getIPageData().getLabel();
		// A null label is put into the substitutions as it is.
		substitutions.put("templateName", label);
		Utils.Strings.setTranslatedString(subTitle, LMS_SUB_TITLE, mController.getFeedOverrideTranslation(), substitutions);
		
		// Apply the colors and return the view.
		LayoutApplier.getInstance().applyColors(rootView);
		return rootView;
	}

	@Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including returning from the background, not only on first
        // display.
        Utils.Usages.sendScreenAnalytics("frequentbuyer.error_screen");
    }
}
