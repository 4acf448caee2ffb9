/*
 * Parses a loyalty-program page from JSON and keeps the user's registration details, program
 * profile and points balance next to its feed. The feed runs in one of two modes chosen by
 * mCreditHistoryRequest. Gift-card mode, the default, turns each content entry into a card item.
 * Credit-history mode, switched on by createReceiptFeedData, parses credit entries, drops invalid
 * ones and puts any locally queued ready-for-upload receipt first. Registration details flow from
 * the page into the feed, so requests add the access token.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LPPageData extends PageDataImpl<ILPPageData.ILoyaltyProgramFeedData> implements ILPPageData {

	private LPRegistrationDetails mRegistrationDetails;
	private LPProfile mProgramProfile;
	private int mUserPointsBalance;
	
	/**
	 * Copy constructor used by cloneData; it copies the three loyalty field references after the
	 * base copy.
	 */
	public LPPageData(ILPPageData pageData) {
		super(pageData);
		
		mRegistrationDetails = pageData.getRegistrationDetails();
		mProgramProfile = pageData.getProgramProfile();
		mUserPointsBalance = pageData.getUserPointsBalance();
	}

	/**
	 * Registration details and profile stay null, and the balance stays 0, until they are set.
	 */
	public LPPageData(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	/**
	 * A null feed JSON yields null content rather than an empty feed.
	 */
	@Override
	protected ILoyaltyProgramFeedData buildContentData(JSONObject feedJson) {
		ILoyaltyProgramFeedData loyaltyProgramFeedData = null;
		if (feedJson != null) {
			loyaltyProgramFeedData = new LoyaltyProgramFeedData(feedJson); 
		}
		
		return loyaltyProgramFeedData;
	}
	
	public LPRegistrationDetails getRegistrationDetails() {
		return mRegistrationDetails;
	}
	
	public ILoyaltyProgramFeedData createReceiptFeedData(ILoyaltyProgramFeedData feedData, Context context, String pageId) {
		return feedData.createReceiptFeedData(context, pageId, getRegistrationDetails());
	}
	
	/**
	 * Also hands the details to the content at index 0, if there is any, so that feed's requests
	 * carry the access token.
	 */
	public void setRegistrationDetails(LPRegistrationDetails registrationDetails) {
		mRegistrationDetails = registrationDetails;
		
		ILoyaltyProgramFeedData feedData = getContent(0);
		
		if (feedData != null) {
			feedData.setRegistrationDetails(registrationDetails);
		}
	}
	
	public LPProfile getProgramProfile() {
		return mProgramProfile;
	}
	
	public void setProgramProfile(LPProfile programProfile) {
		mProgramProfile = programProfile;
	}

	/**
	 * The copy gets newFeed through addFeed. This method does not pass registration details to
	 * newFeed.
	 */
	@Override
	public ILPPageData cloneData(ILoyaltyProgramFeedData newFeed) {
		LPPageData newDataObject = new LPPageData(this);
		newDataObject.addFeed(newFeed);
		return newDataObject;
	}

	@Override
	public LPProfile createProgramProfile(JSONObject profileJson) {
		mProgramProfile = new LPProfile(profileJson);
		return mProgramProfile;
	}
	
	public void setUserPointsBalance(int userPointsBalance) {
		mUserPointsBalance = userPointsBalance;
	}
	
	public int getUserPointsBalance() {
		return mUserPointsBalance;
	}
	
	/**
	 * The request endpoint, the parameters and the parsing all depend on mCreditHistoryRequest.
	 * The receipt context and page id matter only in credit-history mode, where they locate a
	 * locally queued receipt.
	 */
	private static class LoyaltyProgramFeedData extends PageFeedImpl<Void, ILoyaltyProgramFeedItemData> implements ILoyaltyProgramFeedData {
		private static final String CONTENT_KEY = "content";
		private static final String LOYALTY_PROGRAM_ID_KEY = "loyaltyProgramId";
		private LPRegistrationDetails mRegistrationDetails;
		private IResponseHandler<Void, ILoyaltyProgramFeedItemData> mResponseHandler;
		private String mLoyaltyProgramId;
		/**
		 * false selects the gift-card endpoint and card parsing; true selects credit history.
		 */
		boolean mCreditHistoryRequest = false;
		private Context mReceiptContext;
		private String mPageId;
		private static final String LOYALTY_PROGRAM_RECEIPTS_GET = "LOYALTY_PROGRAM_RECEIPTS_GET";
		private static final String LOYALTY_PROGRAM_RECEIPT_GET = "LOYALTY_PROGRAM_RECEIPT_GET";

		private LoyaltyProgramFeedData(ILoyaltyProgramFeedData feed) {
			super(null);
			mCreditHistoryRequest = false;
		}

		/**
		 * Only the program id is read from the JSON. Mode, registration, context and page id stay
		 * unset until clone or createReceiptFeedData fills them.
		 */
		public LoyaltyProgramFeedData(JSONObject feedJson) {
			super(feedJson);
			mLoyaltyProgramId = ParseUtils.getStringValueNotNull(feedJson, LOYALTY_PROGRAM_ID_KEY);
		}

		/**
		 * Always requests from index 0 with the feed's take size, which gives the first page.
		 */
		@Override
		public void getFeedInitialItems(IPageFeedCallback<Void, ILoyaltyProgramFeedItemData> callback) {
			int takeSize = getTakeSize();
			
			getFeedItemsInner(callback, 0, takeSize, true, false, CacheMethod.Replace_Not_Cached);
		}
		
		@Override
		protected String getServiceMapKey() {
			if(mCreditHistoryRequest){
				return "LOYALTY_PROGRAM_CREDIT_HISTORY_GET";
			}else{
				return "LOYALTY_PROGRAM_GIFTCARDS_GET";
			}
		}

		/**
		 * Without registration details, no access token is added to the request.
		 */
		@Override
		protected void getParams(JSONObject jParams) throws JSONException {
			if (mRegistrationDetails != null) {
				jParams.put("accessToken", mRegistrationDetails.getAccessToken());
			}
		}

		/**
		 * The handler is built once and cached. It reads the feed's fields at parse time, so later
		 * mode or context changes still take effect.
		 */
		@Override
		public IResponseHandler<Void, ILoyaltyProgramFeedItemData> getResponseHandler() {
			if (mResponseHandler == null) {
				mResponseHandler = new IResponseHandler<Void, ILoyaltyProgramFeedItemData>() {
					@Override
					protected Pair<Void, List<ILoyaltyProgramFeedItemData>> parseResult(JSONObject resultJson, Void previousHeader) {
						LPReceiptDetails hasReadyForUploadReceipt = null;
						List<ILoyaltyProgramFeedItemData> itemsList = new ArrayList<ILoyaltyProgramFeedItemData>();
						if(mCreditHistoryRequest){
							// A queued receipt is looked up only when a context was supplied
							// through setReceiptListRequest.
							if(mReceiptContext != null){
								LPReceiptUtil queuedItems = LPReceiptUtil.getInstance(mReceiptContext, mPageId);
								hasReadyForUploadReceipt = queuedItems.getReadyForUploadReceipt();
								if(hasReadyForUploadReceipt != null){
									hasReadyForUploadReceipt.getId();
								}
							}
							
							JSONArray contentHistoryArray = resultJson.optJSONArray(CONTENT_KEY);
							if (contentHistoryArray != null) {
								int itemsArrLen = contentHistoryArray.length();
								
								for (int i = 0; i < itemsArrLen; i++) {
									ILoyaltyProgramCreditItemData creditItemData = new LoyaltyProgramCreditItemData(contentHistoryArray.optJSONObject(i));
									
									CreditStatus status = creditItemData.getStatus();
									
									int points = creditItemData.getPoints();
									int activityType = creditItemData.getActivityType();
									String activityName = creditItemData.getActivityName();
									
									// An entry is kept only if its status mapped to a known value,
									// its points are non-negative, its activity type is set and
									// its name isn't blank. For example, status 3 leaves the
									// status null and a missing pointValue gives -1, and either
									// case drops the entry.
									if ((status != null) && (points >= 0) && (activityType > -1) && !Utils.Strings.isBlankString(activityName)) { //check if the object is valid
										itemsList.add(creditItemData);
									}
								}
							}
							
							// The local receipt goes to index 0 so it is listed before the server
							// entries. It skips the validity check and keeps points 0 and type
							// RECEIPT_ACTIVITY_TYPE.
							if(hasReadyForUploadReceipt != null){
								LoyaltyProgramCreditItemData receiptItemData = new LoyaltyProgramCreditItemData(hasReadyForUploadReceipt);
								itemsList.add(0, receiptItemData);
							}
							
						}else{
							// In card mode every entry is kept without validation.
							JSONArray cardsArray = resultJson.optJSONArray(CONTENT_KEY);
							if (cardsArray != null) {
								int itemsArrLen = cardsArray.length();
								
								for (int i = 0; i < itemsArrLen; i++) {
									LoyaltyProgramCardItemData loyaltyProgramCardItemData = new LoyaltyProgramCardItemData(cardsArray.optJSONObject(i));
									itemsList.add(loyaltyProgramCardItemData);
								}
							}
						}

						// The feed has no header, so the first element of the pair is null.
						return new Pair<Void, List<ILoyaltyProgramFeedItemData>>(null, itemsList);
					}
				};
			}

			return mResponseHandler;
		}
		
		public ILoyaltyProgramFeedData clone() {
			// The cast selects the JSON constructor. Mode, registration, context, page id and
			// program id are then copied, but the response handler is not, so the clone builds its
			// own on first use.
			LoyaltyProgramFeedData feedData = new LoyaltyProgramFeedData((JSONObject) null);
			feedData.mCreditHistoryRequest = mCreditHistoryRequest;
			feedData.mRegistrationDetails = mRegistrationDetails;
			feedData.mReceiptContext = mReceiptContext;
			feedData.mPageId = mPageId;
			feedData.mLoyaltyProgramId = mLoyaltyProgramId;
			
			return feedData;
		}
		
		/**
		 * Always yields a credit-history feed, whatever this feed's mode is, and it carries the
		 * given details for the access token.
		 */
		@Override
		public ILoyaltyProgramFeedData createReceiptFeedData(Context context, String pageId, LPRegistrationDetails registrationDetails) {
			LoyaltyProgramFeedData feedData = new LoyaltyProgramFeedData((JSONObject) null);
			feedData.setReceiptListRequest(true, context, pageId);
			feedData.setRegistrationDetails(registrationDetails);
			
			return feedData;
		}
		
		public void setReceiptListRequest(boolean isItemsList, Context context, String pageId) {
			mCreditHistoryRequest = isItemsList;
			mReceiptContext = context;
			mPageId = pageId;
		}

		public void setRegistrationDetails(LPRegistrationDetails registrationDetails) {
			mRegistrationDetails = registrationDetails;
		}
		
		public LPRegistrationDetails getRegistrationDetails() {
			return mRegistrationDetails;
		}

		public String getLoyaltyProgramId() {
			return mLoyaltyProgramId;
		}
		
		public boolean hasMoreItems() {
			String nextUrl = getNextUrl();
			return (nextUrl != null);
		}
	}

	/**
	 * Credit-history entry, built either from a server JSON entry or from a locally queued
	 * receipt.
	 */
	private static class LoyaltyProgramCreditItemData implements ILoyaltyProgramCreditItemData {
		public static final String ACTIVITY_NAME_KEY = "activityName";
		private static final String ACTIVITY_TIME_KEY = "activityTime";
		private static final String STATUS_KEY = "status";
 		private static final String POINTS_KEY = "pointValue";
		private static String ID_KEY = "correlationId";
		private static final String ACTIVITY_TYPE_KEY = "activityType";
		private static final String CASH_VALUE_KEY = "cashValue";
		private long mUploadTime;
		private double mAmount;
		private CreditStatus mStatus = null;
		private int mPoints;
		private LPReceiptDetails mReceiptDetails;
		private int mId;
		private int mActivityType;
		private String mActivityName;
		
		/**
		 * A null receipt leaves every field at its default, including a null status.
		 */
		public LoyaltyProgramCreditItemData(LPReceiptDetails receiptDetails){
			if(receiptDetails != null){
				mUploadTime = receiptDetails.getCapturedAt();
				mAmount = receiptDetails.getAmount();
				mStatus = receiptDetails.getStatus();
				mReceiptDetails = receiptDetails;
				mActivityType = RECEIPT_ACTIVITY_TYPE;
				mActivityName = RECEIPT_ACTIVITY_NAME;
			}
		}
		
		/**
		 * Missing keys give defaults: time 0, amount 0, id -1, points -1 and activity type -1.
		 * Status numbers 0, 1 and 2 map to DENIED, PENDING and APPROVED. Any other value,
		 * including a missing key, leaves the status null.
		 */
		public LoyaltyProgramCreditItemData(JSONObject itemJson) {
			if (itemJson != null) {
				mUploadTime = itemJson.optLong(ACTIVITY_TIME_KEY, 0);
				mAmount = itemJson.optDouble(CASH_VALUE_KEY, 0);
				
				int status = itemJson.optInt(STATUS_KEY, -1);
				mId = itemJson.optInt(ID_KEY, -1);
				
				switch (status) {
					case 0:
						mStatus = CreditStatus.DENIED;
						break;
					case 1:
						mStatus = CreditStatus.PENDING;
						break;
					case 2:
						mStatus = CreditStatus.APPROVED;
						break;
				}
				
				mPoints = itemJson.optInt(POINTS_KEY, -1);
				mActivityType = itemJson.optInt(ACTIVITY_TYPE_KEY, -1);
				mActivityName =  ParseUtils.getStringValueNotNull(itemJson, ACTIVITY_NAME_KEY);
			}
		}
		
		/**
		 * A null response changes nothing.
		 */
		public void convertReceiptUploadResponse(JSONObject uploadReceiptResponseResult){
			if(uploadReceiptResponseResult != null){
				mPoints = uploadReceiptResponseResult.optInt("points", -1);
				mId = uploadReceiptResponseResult.optInt("id", -1);
			}
		}

		@Override
		public long getTimeInUTCSeconds() {
			return mUploadTime;
		}

		@Override
		public void setTimeInUTCSeconds(long timeInUTCSeconds) {
			mUploadTime = timeInUTCSeconds;
		}

		@Override
		public double getAmount() {
			return mAmount;
		}

		@Override
		public void setId(int id) {
			mId = id;			
		}
		
		@Override
		public void setPoints(int points) {
			mPoints = points;
		}
		
		@Override
		public void setUploadTime(long createdAt) {
			mUploadTime = createdAt;
		}
		
		@Override
		public void setAmount(double amount) {
			mAmount = amount;
		}

		@Override
		public CreditStatus getStatus() {
			return mStatus;
		}

		@Override
		public void setStatus(CreditStatus creditStatus) {
			mStatus = creditStatus;
		}

		@Override
		public int getPoints() {
			return mPoints;
		}

		@Override
		public LPReceiptDetails getReceiptDetails() {
			return mReceiptDetails;
		}

		@Override
		public int getActivityType() {
			return mActivityType;
		}

		/**
		 * True for type 1, whether the entry came from the server or from a queued receipt.
		 */
		@Override
		public boolean isReceipt() {
			return mActivityType == RECEIPT_ACTIVITY_TYPE;
		}

		/**
		 * A non-null receipt overrides status, amount and time. A null receipt only clears the
		 * stored receipt and leaves those fields as they were.
		 */
		@Override
		public void setReceiptDetails(LPReceiptDetails receiptDetails) {
			mReceiptDetails = receiptDetails;
			
			if(receiptDetails != null){
				mStatus = receiptDetails.getStatus();
				mAmount = receiptDetails.getAmount();
				mUploadTime = receiptDetails.getCapturedAt();
			}
		}

		@Override
		public int getId() {
			return mId;
		}

		@Override
		public String getActivityName() {
			return mActivityName;
		}
	}

	/**
	 * Gift-card entry parsed from JSON. Its card type is not in the JSON and stays OPEN until
	 * setCardType is called.
	 */
	public static class LoyaltyProgramCardItemData implements ILoyaltyProgramCardItemData {
		private String mCardNumber;
		private String mCardToken;
		private CardType mCardType = CardType.OPEN;
		private String mExpirationDate;

		public LoyaltyProgramCardItemData(JSONObject itemJson) {
			if (itemJson != null) {
				// Each value is read with ParseUtils.getStringValueNotNull, and a null JSON leaves
				// all three strings null.
				mCardNumber = ParseUtils.getStringValueNotNull(itemJson, CARD_NUMBER_KEY);
				mCardToken =  ParseUtils.getStringValueNotNull(itemJson, GIFT_CARD_TOKEN_KEY);
				mExpirationDate =  ParseUtils.getStringValueNotNull(itemJson, EXPIRATION_DATE_KEY);
			}
		}

		@Override
		public void setCardNumber(String cardNumber) {
			mCardNumber = cardNumber;
		}

		@Override
		public void setCardToken(String cardToken) {
			mCardToken = cardToken;
		}

		@Override
		public String getCardToken() {
			return mCardToken;
		}

		@Override
		public void setCardType(CardType cardType) {
			mCardType = cardType;
		}

		@Override
		public String getCardNumber() {
			return mCardNumber;
		}

		@Override
		public CardType getCardType() {
			return mCardType;
		}

		@Override
		public String getExpirationDate() {
			return mExpirationDate;
		}
		
		@Override
		public void setExpirationDate(String expirationDate) {
			mExpirationDate = expirationDate;
		}
	}
}
