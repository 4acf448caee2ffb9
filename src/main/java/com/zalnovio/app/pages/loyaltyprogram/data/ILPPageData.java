/*
 * Declares the contract for loyalty-program page data. A page holds registration details, a
 * program profile and a points balance next to a feed whose items are credit-history entries or
 * cards. A page can clone itself around a new feed, and it can derive a receipt feed from an
 * existing one while passing its own registration details along. Credit items carry status,
 * points, amount, time and optional receipt details. Card items carry a number, token, expiration
 * date and a locked or open type, together with the JSON keys these are read from.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import android.content.Context;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;

import org.json.JSONObject;

public interface ILPPageData extends IPageData<ILPPageData.ILoyaltyProgramFeedData> {

	public enum ProgramStatus {
		UNKNOWN,
		DRAFT,
		PENDING_PAYMENT,
		PENDING_REVIEW,
		REJECTED,
		ACTIVE,
		SUSPENDED
	}

	public void setRegistrationDetails(LPRegistrationDetails registrationDetails);
	
	public void setUserPointsBalance(int points);
	
	public int getUserPointsBalance();
	
	public LPRegistrationDetails getRegistrationDetails();
	
	public LPProfile getProgramProfile();
	
	public void setProgramProfile(LPProfile profile);

	/**
	 * LPPageData builds the result through its copy constructor, so registration, profile and
	 * balance are carried over and newFeed is added as the copy's feed.
	 */
	public ILPPageData cloneData(ILoyaltyProgramFeedData newFeed);

	/**
	 * LPPageData stores the new profile as well as returning it, so getProgramProfile returns it
	 * afterwards.
	 */
	public LPProfile createProgramProfile(JSONObject jPageDataJson);

	/**
	 * LPPageData delegates to feedData and passes this page's registration details, so the receipt
	 * feed can send the access token.
	 */
	public ILoyaltyProgramFeedData createReceiptFeedData(ILoyaltyProgramFeedData feedData, Context context, String pageId);

	public static interface ILoyaltyProgramFeedItemData {
	}

	public static interface ILoyaltyProgramFeedData extends IPageFeedData<Void, ILoyaltyProgramFeedItemData> {
		public void setRegistrationDetails(LPRegistrationDetails registrationDetails);

		public String getLoyaltyProgramId();
		
		public ILoyaltyProgramFeedData clone();
		
		/**
		 * The result is a new feed in credit-history mode, whatever mode this feed is in.
		 */
		public ILoyaltyProgramFeedData createReceiptFeedData(Context context, String pageId, LPRegistrationDetails registrationDetails);

		/**
		 * True while the base feed holds a next URL.
		 */
		public boolean hasMoreItems();
	}

	/**
	 * Each constant carries the string returned by getName, e.g. READY_FOR_UPLOAD gives
	 * "ReadyForUpload".
	 */
	public enum CreditStatus {
		APPROVED("Approved"),
		DENIED("Denied"),
		PENDING("Pending"),
		FAILED("Failed"),
		READY_FOR_UPLOAD("ReadyForUpload");

		private String mName;

		private CreditStatus(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}

	public static interface ILoyaltyProgramCreditItemData
			extends ILoyaltyProgramFeedItemData {
		/**
		 * LPPageData treats a credit item as a receipt only when its activity type equals
		 * RECEIPT_ACTIVITY_TYPE.
		 */
		public static final int RECEIPT_ACTIVITY_TYPE = 1;
		public static final int BIRTHDAY_PROVIDED_ACTIVITY_TYPE = 6;
		public static final String RECEIPT_ACTIVITY_NAME = "Receipt";

		public long getTimeInUTCSeconds();

		public void setTimeInUTCSeconds(long timeInUTCSeconds);

		public double getAmount();

		public CreditStatus getStatus();
		public int getId();

		public void setStatus(CreditStatus status);

		public int getPoints();

		public void setAmount(double amount);

		public void setPoints(int points);

		public void setUploadTime(long createdAt);

		public void setReceiptDetails(LPReceiptDetails details);

		public LPReceiptDetails getReceiptDetails();

		public boolean isReceipt();

		public void setId(int id);

		/**
		 * LPPageData reads "points" and "id" from the response, and a missing key gives -1.
		 */
		public void convertReceiptUploadResponse(JSONObject jReceiptUploadResponse);

		public String getActivityName();

		int getActivityType();

	}

	public static interface ILoyaltyProgramCardItemData
			extends ILoyaltyProgramFeedItemData {
		/**
		 * Keys looked up in each card entry's JSON.
		 */
		public static final String CARD_CVV_KEY = "cvn";
		public static final String CARD_NUMBER_KEY = "ccNumber";
		public static final String GIFT_CARD_TOKEN_KEY = "token";
		public static final String EXPIRATION_DATE_KEY = "expirationDate";

		public void setCardNumber(String cardNumber);

		public void setCardToken(String token);

		public String getCardToken();

		public void setCardType(CardType cardType);

		public String getCardNumber();

		public CardType getCardType();

		public String getExpirationDate();

		public void setExpirationDate(String expirationDate);

		/**
		 * LPPageData's card items start as OPEN, and this value is not read from JSON.
		 */
		public enum CardType {
			LOCKED,
			OPEN
		}
	}
}
