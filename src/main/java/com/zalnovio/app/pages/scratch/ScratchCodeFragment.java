/*
 * Lets the user unlock a scratch card, or redeem a won prize, by typing a four-character code or
 * scanning a QR code. Typed characters go into a background-less EditText whose length drives four
 * checkable indicator views; at four characters, or on a scan result, validatePassword posts the
 * code with the current item's id to the scratch-card service. A successful response either stores
 * the returned card details and opens the scratch screen or, in redeem mode, drops the prize at
 * the given position from the stored list and opens the redeem screen. Failures shake the
 * indicators or show a dialog. Start, finish and fail events all go to global analytics.
 */
package com.zalnovio.app.pages.scratch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.AbstractAnimation;
import com.zalnovio.app.animation.CustomAnimationListener;
import com.zalnovio.app.animation.ShakeAnimation;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.qrcode.QRScannerActivity;
import com.zalnovio.app.pages.scratch.data.IScratchPageData;
import com.zalnovio.app.views.CheckableView;
import com.zalnovio.app.views.CheckedLinearLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchCodeFragment extends ConduitFragment {
	private static final String TAG = ScratchMainFragment.class.getName();
	public static final String BUTTON_OK = "{$ButtonOk}";
	private static final String LMS_SCRATCH_CODE_TITLE_KEY = "{$ScratchCard_LockTitle}";
	private static final String LMS_SCRATCH_CODE_SUB_TITLE_KEY = "{$ScratchCard_LockSubTitle}";
	public static final String SCRATCH_CARD_QRTEXT = "{$ScratchCardQRText}";
	public static final String SCRATCH_CARD_SCAN_CODE = "{$ScratchCardScanCode}";
	private View root;
	/**
	 * One indicator per code character, assigned in initializePasswordBox; the number checked
	 * mirrors how many characters are typed.
	 */
	private Checkable[] passViewArr;
	private EditText mPassEditText;
	private IScratchController  	mController = null;
	/**
	 * Item whose id is sent with the code, taken from the current content at construction; with no
	 * content it stays null and prepCodeValidationParams returns null.
	 */
	private IScratchPageData.IScratchFeedItemData mItemData = null;	
	private JSONObject customTranslation = null;
	private InputMethodManager mInputManager;
	/**
	 * redeemedFlag selects prize-redeem mode over unlock mode and is reported as the code location
	 * (1 redeem, 0 unlock); mSentStartCodeInputUsage lets the keyboard start event go out once per
	 * fragment instance.
	 */
	private boolean redeemedFlag = false, mSentStartCodeInputUsage = false;
	/**
	 * Image path and prize-list index are forwarded to the redeem screen; a position of -1 means
	 * no list entry is removed on success.
	 */
	private String imageUrl = null;
	private int position;
	public ScratchCodeFragment(IScratchController controller, final String imgUrl, final int pos, boolean isFromPrizeList) {
		mController = controller;
		redeemedFlag = isFromPrizeList;
		imageUrl = imgUrl;
		position = pos;
		// Sized for the four indicator views, which can only be assigned after inflation in
		// onCreateView.
		passViewArr = new CheckableView[4]; 
		mPassEditText = null;

		IScratchPageData.IScratchFeedData details = (IScratchPageData.IScratchFeedData) controller.getIPageData().getCurrentContent();
		if (details != null) {
			mItemData = details.getCurrentFeedItem();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		root = inflater.inflate(R.layout.scratch_cards_code_fragment, container, false);
		mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		TextView titleView = (TextView) root.findViewById(R.id.title);
		
		// With no current content, customTranslation stays null and every key below is resolved
		// with null in its place.
		IScratchPageData.IScratchFeedData details = (IScratchPageData.IScratchFeedData) mController.getIPageData().getCurrentContent();
		if(details != null){
			customTranslation = details.getCustomTranslation();
		}
		
		String translatedTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_CODE_TITLE_KEY, customTranslation, null);
		Utils.Strings.setTextToTextView(translatedTitle, titleView);
		
		TextView subTitleView = (TextView) root.findViewById(R.id.sub_title);
		String translatedSubTitle = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_SCRATCH_CODE_SUB_TITLE_KEY, customTranslation, null);
		Utils.Strings.setTextToTextView(translatedSubTitle, subTitleView);
		
		CheckedLinearLayout qrLayout = (CheckedLinearLayout) root.findViewById(R.id.qr_button_container);
		qrLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				openQRScanActivity();

			}
		});
		
		TextView qrButton = (TextView) root.findViewById(R.id.qr_button);
		qrButton.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_SCAN_CODE, customTranslation, null));				

		mPassEditText = (EditText)root.findViewById(R.id.password);
		// With its own background removed, the field draws no box; entry progress is shown only
		// through the indicator views.
		mPassEditText.setBackgroundResource(0);
		
		// Must run after mPassEditText is assigned, because it attaches the text watcher to that
		// field.
		initializePasswordBox(root);
		mPassEditText.setVisibility(View.VISIBLE);

		LayoutApplier.getInstance().applyColors(root);
		
		return root;
	}
	
	private void openQRScanActivity(){
		Intent intent = new Intent(getActivity(), QRScannerActivity.class);
		intent.putExtra( "QR_BOTTOM_LMS" , SCRATCH_CARD_QRTEXT);
		intent.putExtra( "QR_HEADER_LMS", "Scratch Card" );
		intent.putExtra( "QR_LINK_FOUND_LMS", " " );
		// Records a start event with type 1 (QR) before the scanner opens; the keyboard start
		// event is sent separately by reportUsageOnce.
		sendCodeEnteredUsage(0, 1, redeemedFlag ? 1 : 0);
		// Request code 12345 is matched in onActivityResult; a cancelled scan or any other result
		// code leads to no validation.
		startActivityForResult(intent, 12345);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 12345) {
			if (resultCode == Activity.RESULT_OK) {
				// Scanned text is validated as-is with source 1, so a rejected code brings up the
				// error dialog rather than the shake.
				String mLinkString = data.getStringExtra("resultLink"); 
				validatePassword( mLinkString , 1 ); 	
			} 
		}
	}
	
	public void initializePasswordBox(View root) {
		 
		View view = root.findViewById(R.id.view_pass_1);
		if(view != null && view instanceof Checkable){
			passViewArr[0] = (Checkable)view;
		}
		
		view = root.findViewById(R.id.view_pass_2);
		if(view != null && view instanceof Checkable){
			passViewArr[1] = (Checkable)view;
		}
		
		view = root.findViewById(R.id.view_pass_3);
		if(view != null && view instanceof Checkable){
			passViewArr[2] = (Checkable)view;
		}
		
		view = root.findViewById(R.id.view_pass_4);
		if(view != null && view instanceof Checkable){
			passViewArr[3] = (Checkable)view;
		}
		
		mPassEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {  
 			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Resets every indicator to the normal style before each edit; views already
				// carrying that tag are skipped, so after the first edit this usually changes
				// nothing.
				setPasswordViewsTag(false);
			}
			
			@Override
			public void afterTextChanged(Editable s) { 
				int textLen = s.length();
				// Example: typing a third character gives textLen 3, so slots 0 to 2 are checked
				// and slot 3 is not; deleting back to 2 unchecks slot 2.
				for(int i=0;i<passViewArr.length;i++){
					passViewArr[i].setChecked(i<textLen);
				} 
				reportUsageOnce();

				// Only a length of exactly 4 starts a request, with keyboard source 0; any other
				// length just updates the indicators.
				if(textLen == 4){ 
					validatePassword(s.toString(), 0);
				}
			}
		}); 
		
	}
	
	/**
	 * The flag is set before the usage is sent and never reset, so only the first text change in
	 * this fragment's life reports a keyboard start, even after a failed code is cleared.
	 */
	synchronized private void reportUsageOnce() {
		if (mSentStartCodeInputUsage == false) {
			mSentStartCodeInputUsage = true;
			sendCodeEnteredUsage(0, 0, redeemedFlag ? 1 : 0); //start=0, keyboard=0	
		}
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		// build prize list
		Context context = getActivity().getApplicationContext();
		// The prize-list action is added only when the current content reports prizes; its badge
		// text is the prize count from the same content.
		if (mController.getIPageData().getCurrentContent().hasPrizes(context)) {
			IPageEnvironment.Action prizeList = new IPageEnvironment.Action.Builder()
			.setActionResponder(new IPageEnvironment.Action.ActionResponder() {

				@Override
				public void onActionPressed(IPageEnvironment.Action action) {
					//open the screen with the list of prizes here
					mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.PRIZE_LIST,null, -1, false, true);
					// Click usage 19 is recorded after the prize-list screen is requested without
					// adding to the back stack.
					mController.sendClickUsage(19);
				}
			}).setActionId(16).setActionIcon(R.drawable.prize_list)
			.setActionPriority(1).setBadgeCenter(true).setBadgeTextColorTag("clr_appHeader_btn_icnTxt")
			.setBadgeBg(0).setBadgeBorder(0).build();
			
			prizeList.setBadge(String.valueOf(mController.getIPageData().getCurrentContent().getPrizeCount(context)));
			
			pageEnvironment.addAction(prizeList);
		}
	}
	
	
	/**
	 * Builds the item-id params, the JSON body and the content-type header, then runs
	 * SCRATCH_CARD_POST with FORCE_NETWORK. codeSource (0 keyboard, 1 QR) decides how a failure is
	 * shown and is passed on to the usage records.
	 */
	private void validatePassword(String pass, final Integer codeSource) {

		JSONObject params = prepCodeValidationParams();
		HashMap<String, Object> postParams = getPostParams(pass);
		HashMap<String, String> headerParams = getHeaderParams();

		try {
		 	// If starting the call throws, the exception is only printed; no usage is sent and the
		 	// user sees no feedback.
		 	Injector.getInstance().inject(IServices.class).executeService( SCRATCH_CARD_POST_SERVICE, params,
					new CallBack<JSONObject>() {

						@Override
						public void success(JSONObject response) { 
							// Success needs a nested shape: response.data.isSuccess true and a
							// non-null response.data.data; any other shape or a missing data
							// object counts as an invalid code.
							JSONObject responseData = response.optJSONObject("data");
							if(responseData != null){
								boolean isSuccess = responseData.optBoolean("isSuccess", false);
								JSONObject data = responseData.optJSONObject("data");
								if(isSuccess && data!=null){
									hideKeyBoard();
									
									//if not reedeming prize, update item data with current detail
									if(!redeemedFlag){
										// Returned card details are stored on the current item
										// before the scratch screen is opened.
										mItemData.setScratchCardDetails(data);
										mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.SCRATCH,null, -1, false, true);
									} else {
										// In redeem mode a non-negative position removes that
										// entry from the stored prize list and writes the list
										// back; for example, position 2 drops the third prize
										// before the redeem screen opens.
										if(position > -1){
											ArrayList<WinPrizeObject> prizeListArray = ((IScratchPageData.IScratchFeedData)mController.getIPageData().getCurrentContent()).getPrizeList(getActivity()); 
											prizeListArray.remove(position);
											((IScratchPageData.IScratchFeedData)mController.getIPageData().getCurrentContent()).setPrizeList(prizeListArray, getActivity());
										}
										//open redeem prize screen instead of scratch view
										mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.REDEEM_PRIZE,imageUrl, position, false, true);
									}
									// The finish event carries the same codeSource as the attempt,
									// plus the mode flag as location.
									sendCodeEnteredUsage(1, codeSource, redeemedFlag ? 1 : 0); //finish=1
									Utils.Usages.sendAnalytics("scratch.entercode.validcode_click", "scratch.entercode", null, false );
								}else{
									handleInvalidCode(codeSource);
								}
							}else{ 
								handleInvalidCode(codeSource);
							}
						}

						@Override
						public void fail(String failMsg) {
							handleInvalidCode(codeSource); 
							Utils.Log.e(TAG, failMsg);
						} 
					}, postParams, IServices.ExecType.FORCE_NETWORK, null, headerParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Returns null when there is no item or the put fails; putOpt skips a null id, which leaves an
	 * empty object instead.
	 */
	private JSONObject prepCodeValidationParams(){
		JSONObject params = new JSONObject();
		boolean err = false;
		
		if (mItemData == null){
			err = true;
		}else{
			try {
				params.putOpt("itemId", mItemData.getId());
			} catch (JSONException e) {
				Utils.Log.e(TAG, "Failed to create params json objects", e);
				err = true;
			}
		}
		return err ? null : params;
	}
	
	/**
	 * Wraps {"code": ...} as a UTF-8 string entity stored under the "%entity" key; if UTF-8 is
	 * reported unsupported, an empty BasicHttpEntity is sent instead.
	 */
	private HashMap<String, Object> getPostParams(String passWord) {
		HttpEntity post = null;
		JSONObject json = new JSONObject();
		try {
			json.put("code", passWord);
		} catch (JSONException e) { }
		try {
			post = new StringEntity(json.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			post = new BasicHttpEntity();
		}
		HashMap<String, Object> postParams = new HashMap<String, Object>();
		postParams.put("%entity", post);
		return postParams;
	}
	
	private HashMap<String, String> getHeaderParams(){
		HashMap<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Content-Type", "application/json");
		return headerParams; 
	}
	
	
	/**
	 * QR failures (1) get a dialog; keyboard failures (0) get the shake, which clears the typed
	 * code when it ends. Both then record a fail event.
	 */
	private void handleInvalidCode(int codeSource){
		if(codeSource == 1) codeErrorDialog();
		else startShakeAnimation();

		sendCodeEnteredUsage(2, codeSource, redeemedFlag ? 1 : 0); //fail=2
	}
	
	
	/**
	 * Shakes the indicator wrapper once over 160 ms. When it ends, every indicator is unchecked
	 * and the field emptied, which runs the text watcher again with length 0 and no request.
	 */
	private void startShakeAnimation(){
		 
		View passViewLayout = (View)root.findViewById(R.id.circles_wrapper); 
		ShakeAnimation anim = new ShakeAnimation(passViewLayout);
		anim.setNumOfShakes(1).setDuration(160);
		anim.setListener(new CustomAnimationListener() {
			
			@Override
			public void onAnimationEnd(AbstractAnimation paramAnimation) {
				for(int i=0;i<passViewArr.length;i++){
					passViewArr[i].setChecked(false);
				}
				
				mPassEditText.setText("");
			}

		});  
		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE); 
 		// Vibrate for 500 milliseconds
        if (v.hasVibrator()) {
            v.vibrate(500);
            Utils.Log.v(TAG, "Vibrate is supported");
        } else { 
            Utils.Log.v(TAG, "Vibrate is not supported");
        }
		
		// Vibration is started before the animation, so both run together.
		anim.animate();
	}
	
	@SuppressWarnings("deprecation")
	private void codeErrorDialog() {
		new AlertDialog.Builder(getActivity())
	    .setMessage(Injector.getInstance().inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_LOCK_WRONG_CODE, customTranslation, null))
	    .setPositiveButton(Injector.getInstance().inject(ILocalization.class).getTranslatedString(BUTTON_OK, customTranslation, null), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		})
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .show();
	}
	
	
	@SuppressWarnings("deprecation")
	private void setPasswordViewsTag(boolean err){
		
		String errState = err ? "clr_inputLoyaltyError_bg clr_inputLoyaltyError_brdr shape_circle" : "clr_inputLoyalty_bg clr_inputLoyalty_brdr shape_circle";
		for(Checkable v : passViewArr)
			if(!errState.equals(((View)v).getTag())){
				((View)v).setTag(errState);
				v.setChecked(false);
				LayoutApplier.getInstance().applyColors((View)v);
			}
	}
	
	public static final String SCRATCH_CARD_POST_SERVICE = "SCRATCH_CARD_POST";
	public static final String SCRATCH_CARD_LOCK_WRONG_CODE = "{$ScratchCard_QRWrongCode}";
	

	/**
	 * Below API 11 it hides using the window's focused view. Otherwise it acts only while the
	 * input method accepts text, preferring the code field's window token and falling back to the
	 * activity's focused view.
	 */
	private void hideKeyBoard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (Build.VERSION.SDK_INT < 11) {
			imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		} else {
			if (imm.isAcceptingText()) {
				View view = mPassEditText;
				if (view == null)
					view = getActivity().getCurrentFocus();
				if(view!=null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		hideKeyBoard();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Forces the keyboard up on every resume; onPause hides it again, so the two calls pair
		// across the fragment's visible life.
		mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		Utils.Usages.sendScreenAnalytics("scratch.enter_code_screen");
		Utils.Usages.sendAnalytics("scratch.entercode.view", "scratch.entercode", null, false); 
	}
	
	/*
	 * action -  0=start, 1=finish, 2=fail
	 * type - 0=keyboard, 1=qr code 
	 */
	public void sendCodeEnteredUsage(int action, int type, int codeType){
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class); 
		AnalyticsBuilderObject analyticBuilder = new AnalyticsBuilderObject.Builder().category(0).action(22)
				.status(action).codeType(type).codeLocation(codeType).build();
		analytics.addGlobalAnalyticsRecord(analyticBuilder);
	}
	
}
