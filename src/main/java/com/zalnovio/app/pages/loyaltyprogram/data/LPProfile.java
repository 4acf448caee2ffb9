/*
 * Parses a loyalty program response, taken from the object under the "data" key, into plain fields
 * that the getters then expose. All parsing happens once in the constructor. It reads status, then
 * rewards, then the first card and its style, then the branch list, the geolocation flag and
 * finally the meta block. The class has no setters, so values are fixed once construction ends. A
 * null argument or a missing "data" object leaves every field at its initial value, so getStatus
 * and getBranches then return null.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import com.zalnovio.app.ParseUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LPProfile {

	public static final String DATA_KEY = "data";

	public static final String META_KEY = "meta";
		public static final String CURRENCY_SIGN_KEY = "currencySign";

		private static final String STATUS_KEY = "status";
		private static final String REWARDS_KEY = "rewards";
			private static final String ACTIVITY_TYPE_KEY = "activityType";
			public static final String POINTS_VALUE_KEY = "pointsValue";

		public static final String CARD_ID_KEY = "id";
		private static final String CARDS_KEY = "cards";
			public static final String CASH_VALUE_KEY = "cashValue";
			public static final String CARD_IMAGE_URL_KEY = "cardImageUrl";
			public static final String STYLE_KEY = "style";
				public static final String TYPE_KEY = "type";
				public static final String LOGO_URL_KEY = "logoUrl";
				public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
				public static final String TEXT_COLOR_KEY = "textColor";

	public static final String TEXT_KEY = "text";

	public static final String BRANCHES_KEY = "branches";
		public static final String NAME_KEY = "name";
		public static final String LAT_KEY = "lat";
		public static final String LNG_KEY = "lng";
		public static final String RADIUS_KEY = "radius";
		public static final String LOCATION_KEY = "location";
		public static final String ADDRESS_KEY = "address";

	public static final String USE_BRANCHES_GEOLOCATION_KEY = "useBranchesGeolocation";

	public static final String DEFAULT_TEXT_COLOR = "#FFFFFF";
	public static final String DEFAULT_BG_COLOR = "#ff888888";

	/**
	 * Kept as "$" unless the response carries a meta object.
	 */
	private String mCurrencySign = "$";

	private String mBackgroundColor = DEFAULT_BG_COLOR;
	private String mTextColor = DEFAULT_TEXT_COLOR;
	private String mLogoUrl;
	private int mStyleType;
	private String mCardImageUrl;
	private int mPointsValue;
	/**
	 * Starts at 10, but becomes -1 when a card exists without a cashValue, because the card step
	 * passes -1 as the fallback.
	 */
	private int mCashValue = 10;
	private int mCardId;
	/**
	 * -1 means either no reward entry had activity type 6, or that entry had no pointsValue.
	 */
	private int mBirthdayProvidedRewardsPoints = -1;
	private boolean mUseBranchesGeolocation;
	/**
	 * Stays null when the response has no branches array, which is distinct from the empty list
	 * built for an empty array.
	 */
	private ArrayList<Branch> mBranches;
	/**
	 * Stays null when the status code matches none of the switch cases.
	 */
	private ILPPageData.ProgramStatus mStatus;

	public LPProfile(JSONObject dataJson) {
		if (dataJson != null) {
			JSONObject resultJson = dataJson.optJSONObject(LPProfile.DATA_KEY);
			if (resultJson != null) {
				// Numeric codes map onto ProgramStatus in order. A missing or non-numeric status
				// reads as 0 and gives UNKNOWN, while a code such as 9 matches no case and leaves
				// mStatus null.
				int status = resultJson.optInt(LPProfile.STATUS_KEY, 0);
				switch (status) {
				case 0:
					mStatus = ILPPageData.ProgramStatus.UNKNOWN;
					break;
				case 1:
					mStatus = ILPPageData.ProgramStatus.DRAFT;
					break;
				case 2:
					mStatus = ILPPageData.ProgramStatus.PENDING_PAYMENT;
					break;
				case 3:
					mStatus = ILPPageData.ProgramStatus.PENDING_REVIEW;
					break;
				case 4:
					mStatus = ILPPageData.ProgramStatus.REJECTED;
					break;
				case 5:
					mStatus = ILPPageData.ProgramStatus.ACTIVE;
					break;
				case 6:
					mStatus = ILPPageData.ProgramStatus.SUSPENDED;
					break;
				}

				JSONArray rewardsArray = resultJson.optJSONArray(LPProfile.REWARDS_KEY);
				if (rewardsArray != null && rewardsArray.length() > 0) {
					// The loop stops at the first matching reward, so any later entry with the
					// same activity type is ignored.
					for (int i=0; i<rewardsArray.length(); i++) {
						JSONObject rewardsObject = rewardsArray.optJSONObject(i);
						int activityType = rewardsObject.optInt(LPProfile.ACTIVITY_TYPE_KEY, -1);
						// 6 is the birthday reward activity
						if (activityType == 6) {
							mBirthdayProvidedRewardsPoints = rewardsObject.optInt(LPProfile.POINTS_VALUE_KEY, -1);
							break;
						}
					}
				}

				JSONArray cardsArray = resultJson.optJSONArray(LPProfile.CARDS_KEY);
				if (cardsArray != null && cardsArray.length() > 0) {
					// Only the first card is read and any further cards are ignored. Its numeric
					// fields fall back to -1, so a card without cashValue replaces the initial 10
					// with -1.
					JSONObject cardObject = cardsArray.optJSONObject(0);
					mCashValue = cardObject.optInt(LPProfile.CASH_VALUE_KEY, -1);
					mCardId = cardObject.optInt(LPProfile.CARD_ID_KEY, -1);
					mPointsValue = cardObject.optInt(LPProfile.POINTS_VALUE_KEY, -1);
					mCardImageUrl = ParseUtils.getStringValueNotNull(cardObject, LPProfile.CARD_IMAGE_URL_KEY);

					// Without a style object, the two colors keep their defaults, mStyleType stays
					// 0 and mLogoUrl stays null.
					JSONObject styleObject = cardObject.optJSONObject(LPProfile.STYLE_KEY);
					if (styleObject != null) {
					mStyleType = styleObject.optInt(LPProfile.TYPE_KEY, -1);
					mLogoUrl = ParseUtils.getStringValueNotNull(styleObject, LPProfile.LOGO_URL_KEY);
					mBackgroundColor = ParseUtils.getStringValueNotNull(styleObject, LPProfile.BACKGROUND_COLOR_KEY);
					mTextColor = ParseUtils.getStringValueNotNull(styleObject, LPProfile.TEXT_COLOR_KEY);
					}
				}

				JSONArray branchesArray = resultJson.optJSONArray(LPProfile.BRANCHES_KEY);
				if (branchesArray != null) {
					int branchesArrLen = branchesArray.length(); // null check done before
					// A fresh list is built here, so an empty branches array yields an empty list
					// rather than null.
					mBranches =  new ArrayList<Branch>();
					for (int i=0; i<branchesArrLen; i++) {
						Branch branch = new Branch();
						JSONObject branchObject = branchesArray.optJSONObject(i);
						// Branch ids are read with the same "id" key that cards use.
						branch.setId(branchObject.optInt(CARD_ID_KEY, -1));
						branch.setName(ParseUtils.getStringValueNotNull(branchObject, NAME_KEY));

						JSONObject addressObject = branchObject.optJSONObject(ADDRESS_KEY);
						if (addressObject != null) {
							branch.setAddress(ParseUtils.getStringValueNotNull(addressObject, TEXT_KEY));
						}

						JSONObject locationObject = branchObject.optJSONObject(LOCATION_KEY);
						// Missing coordinate keys read as -1, but a branch with no location object
						// keeps 0.0 for lat, lon and radius.
						if (locationObject != null) {
							branch.setLat(locationObject.optDouble(LAT_KEY, -1));
							branch.setLon(locationObject.optDouble(LNG_KEY, -1));
							branch.setRadius(locationObject.optDouble(RADIUS_KEY, -1));
						}

						mBranches.add(branch);
					}

					resultJson.optBoolean(LPProfile.USE_BRANCHES_GEOLOCATION_KEY, true);
				}
				// A missing key defaults to true, so branch geolocation stays on unless the
				// response explicitly sets it to false.
				mUseBranchesGeolocation = resultJson.optBoolean(LPProfile.USE_BRANCHES_GEOLOCATION_KEY, true);

				JSONObject metaObject = resultJson.optJSONObject(LPProfile.META_KEY);
				if (metaObject != null) {
					// Passes "$" as the last argument, the same value the field starts with.
					mCurrencySign = ParseUtils.getStringValueNotNull(metaObject, LPProfile.CURRENCY_SIGN_KEY, "$");
				}
			}
		}
	}

	/**
	 * Holds one parsed branch entry. As a non-static inner class, each instance is tied to the
	 * LPProfile that created it.
	 */
	public class Branch {
		private int mId;
		private String mName;
		private String mAddress;
		private double mLat;
		private double mLon;
		private double mRadius;

		public void setRadius(double radius) {
			mRadius = radius;
		}
		public double getRadius() {
			return mRadius;
		}
		public void setId(int id) {
			mId = id;
		}
		public int getId() {
			return mId;
		}
		public void setName(String name) {
			mName = name;
		}
		public String getName() {
			return mName;
		}
		public void setAddress(String address) {
			mAddress = address;
		}
		public String getAddress() {
			return mAddress;
		}
		public void setLat(double lat) {
			mLat = lat;
		}
		public double getLat() {
			return mLat;
		}
		public void setLon(double lon) {
			mLon = lon;
		}
		public double getLon() {
			return mLon;
		}
	}

	public ArrayList<Branch> getBranches() {
		return mBranches;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	public String getTextColor() {
		return mTextColor;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public int getStyleType() {
		return mStyleType;
	}

	public String getCardImageUrl() {
		return mCardImageUrl;
	}

	public ILPPageData.ProgramStatus getStatus() {
		return mStatus;
	}

	public int getPointsValue() {
		return mPointsValue;
	}

	public int getCashValue() {
		return mCashValue;
	}

	public int getCardId() {
		return mCardId;
	}

	public String getCurrencySign() {
		return mCurrencySign;
	}

	public int getBirthdayProvidedRewardsPoints() {
		return mBirthdayProvidedRewardsPoints;
	}

	public boolean isUseBranchesGeolocation() {
		return mUseBranchesGeolocation;
	}
}
