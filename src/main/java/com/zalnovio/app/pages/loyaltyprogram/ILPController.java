package com.zalnovio.app.pages.loyaltyprogram;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import org.json.JSONObject;

/**
 * Controller contract for the loyalty program page. The String constants below are service names
 * passed to executeService, except the translation key and the extra and parameter keys.
 */
public interface ILPController extends IFragmentListController<ILPPageData, ILPPageData.ILoyaltyProgramFeedData> {
	  
	/**
	 * Translation key in the "{$...}" form used by Utils.Strings.setTranslatedString, not text to
	 * show.
	 */
	public static final String LMS_GIFT_CARD_TITLE = "{$LoyaltyProgramGiftCardTitle}";
	
	public static final String CLIENT_GIFT_CARDS_GET = "LOYALTY_PROGRAM_GIFTCARDS_GET";

	public static final String LOYALTY_PROGRAM_GIFTCARD_REVEAL_GET = "LOYALTY_PROGRAM_GIFTCARD_REVEAL_GET";
	
	public static final String LOYALTY_PROGRAM_RECEIPT_POST = "LOYALTY_PROGRAM_RECEIPT_POST";
	
	public static final String LOYALTY_PROGRAM_CUSTOMER_GET = "LOYALTY_PROGRAM_CUSTOMER_GET";
	
	public static final String LOYALTY_PROGRAM_GIFTCARD_CLAIM_GET = "LOYALTY_PROGRAM_GIFTCARD_CLAIM_GET";
	
	public static final String LOYALTY_PROGRAM_REGISTRATION_LOGIN = "LOYALTY_PROGRAM_REGISTRATION_LOGIN";
	
	public static final String LOYALTY_PROGRAM_CUSTOMER_UPDATE = "LOYALTY_PROGRAM_CUSTOMER_UPDATE";
	
	public static final String LOYALTY_PROGRAM_CREDIT_HISTORY_GET = "LOYALTY_PROGRAM_CREDIT_HISTORY_GET";
	
	public static final String LOYALTY_PROGRAM_RECEIPT_GET = "LOYALTY_PROGRAM_RECEIPT_GET";
	
	public static final String LOYALTY_PROGRAM_UPDATE_NOTIFICATION_DATA_PUT = "LOYALTY_PROGRAM_UPDATE_NOTIFICATION_DATA_PUT";
	
	public static final String IMAGE_UPLOADER_MULTI_POST = "IMAGE_UPLOADER_MULTI_POST";
	
	public static final String LOYALTY_PROGRAM_PROFILE_GET = "LOYALTY_PROGRAM_PROFILE_GET";
	
	/**
	 * Intent extra keys read by the receipt scan activity; startRecipeScan puts both extras.
	 */
	public static final String PAGE_ID = "pageId";
	
	public static final String RECEIPT_ID = "receiptId";
	
	/**
	 * executeService adds this key to the URL parameters of every request.
	 */
	public static final String GLOBAL_APP_ID_KEY = "globalAppId";
	
	/**
	 * Request code for startActivityForResult in startRecipeScan; the calling fragment's
	 * onActivityResult must check for this same value.
	 */
	public static final int RECEIPT_CAPTURE_CODE = 1;
	
	/**
	 * MAIN does not open the main screen directly: it builds the loading fragment again, which
	 * reloads data and chooses the screen.
	 */
	public enum FragmentType {WELCOME, PHONE_REGISTRATION, REGISTRATION_CODE, MAIN, PROFILE, MY_REWARDS, MY_REWARDS_DETAILS, COMING_SOON}
	
	/**
	 * Saves the registration details locally.
	 */
	void saveRegistrationDetails();
	
	/**
	 * Returns the user's registration details if there are any.
	 * 
	 * @return The user's registration details if there are any.
	 */
	LPRegistrationDetails getRegistrationDetails();
	
	/**
	 * Sets the user's current number of points.
	 * 
	 * @param userPointsBalance The user's current number of points.
	 */
	void setUserPointsBalance(int userPointsBalance);
	
	/**
	 * Opens the next fragment in the flow.
	 * 
	 * @param activity The activity owning the fragments manager.
	 * @param fragmentType The fragments type to open.
	 * @param clearStack Whether to clear the fragment manager backstack.
	 * @param animate Whether to animate the fragment change.
	 */
	void openNextFragment(FragmentActivity activity, FragmentType fragmentType, boolean clearStack, boolean animate);
	
	/**
	 * Starts the activity that handles the receipt scanning.
	 * 
	 * @param fragment The fragment calling the scanning activity.
	 * @param receiptId The ID of the receipt.
	 */
	void startRecipeScan(Fragment fragment, int receiptId);

	/**
	 * Claims the points which belong to the user's gift cards.
	 * 
	 * @param callBack a callback to execute
	 */
	void claimGiftCard(CallBack<JSONObject> callBack);
	
	/**
	 * Gets the user balance from the server.
	 * 
	 * @param callBack a callback to execute
	 */
	void getCustomer(CallBack<JSONObject> callBack);
	
	/**
	 * Gets the gift card number from the server.
	 * 
	 * @param cardToken The token of the gift card to reveal.
	 * @param callBack a callback to execute
	 */
	void revealGiftCard(String cardToken, CallBack<JSONObject> callBack);
	
	/**
	 * Gets the receipt data from the server.
	 * 
	 * @param receiptId The receipt ID by which to get the data.
	 * @param callBack a callback to execute
	 */
	void getReceipt(int receiptId, CallBack<JSONObject> callBack);
	
	/**
	 * Sends the user's phone number to the server to start the login.
	 * 
	 * @param callBack a callback to execute
	 */
	void sendSMS(CallBack<JSONObject> callBack);
	
	/**
	 * Sends the user's registration info to the server.
	 * 
	 * @param callBack a callback to execute
	 */
 	void registerProfile(CallBack<JSONObject> callBack);
	
	/**
	 * Executes the given service.
	 * 
	 * @param serviceName The name of the service.
	 * @param postBodyParams The parameters to send as a post body.
	 * @param params The parameters to send via URL.
	 * @param ignoreEmptyResponse Whether to ignore an empty response.
	 * @param execType The execution type.
	 * @param callBack The callback to call on finished.
	 */
	void executeService(String serviceName, JSONObject postBodyParams, JSONObject params, boolean ignoreEmptyResponse, IServices.ExecType execType, CallBack<JSONObject> callBack);
	
	/**
	 * Gets the feed override translations.
	 * 
	 * @return The feed override translations.
	 */
	JSONObject getFeedOverrideTranslation();
	
}
