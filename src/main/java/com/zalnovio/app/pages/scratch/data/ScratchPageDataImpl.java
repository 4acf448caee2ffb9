/*
 * Turns a scratch page's JSON into feed objects, and each feed into scratch items and cards. The
 * page builds one ScratchFeedDataImpl per feed JSON. That feed names its service key, copies its
 * "params" object into request parameters, and hands back a response handler that turns the
 * reply's "items" array into ScratchFeedItemDataImpl objects. Card details are attached to an item
 * afterwards through setScratchCardDetails. The feed also keeps a won-prize list in a file whose
 * name joins a fixed prefix with the feed's inherited mId.
 */
package com.zalnovio.app.pages.scratch.data;

import android.content.Context;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.scratch.WinPrizeObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchPageDataImpl extends PageDataImpl<IScratchPageData.IScratchFeedData> implements IScratchPageData {
	
	public ScratchPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	@Override
	protected IScratchFeedData buildContentData(JSONObject feedJson) {
		// A null feed JSON yields a null feed, not an empty one.
		IScratchFeedData newFeed = null;
		if(feedJson!=null) {
			newFeed = new ScratchFeedDataImpl(feedJson);
		}		
		return newFeed;
	}
	
	@Override
	public boolean isMissingData() {
		// Returns false whatever the parsed content holds.
		return false;
	}

	private static class ScratchFeedDataImpl extends PageFeedImpl<Void, IScratchFeedItemData> 
									  implements IScratchFeedData {
		/**
		 * Request parameters taken from the feed's "params" object. This stays null when that key
		 * is absent or not an object, and getParams then adds nothing.
		 */
		private JSONObject mAMSParams;
		private static final String SCRATCH_CMS_SERVICE_NAME = "CMS_SCRATCH_GET";
		/**
		 * Shared by all instances and replaced with a fresh handler on each getResponseHandler
		 * call.
		 */
		private static IResponseHandler<Void, IScratchFeedItemData> sParseHandler = null;
		private static final String FEED_PARAMS_KEY = "params";
		
		public static final String ID_KEY = "id";
		public static final String TITLE_KEY = "title";
		private static final String MOTIVATION_KEY = "motivation";
		private static final String LOCK_TYPE_KEY = "lockType";
		public static final String INSTRUCTIONS_KEY = "instructions";
		public static final String INFO_KEY = "info";
		public static final String CARD_TERMS_KEY = "termsUrl";
		public static final String FILE_NAME_PREFIX = "ScratchPrizeList_";
		/**
		 * Storage name for this feed's prize list. The prefix plus an mId of 42 gives
		 * ScratchPrizeList_42, so there is one file per feed id.
		 */
		private String fileNameKey;
		

	
		public ScratchFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			// Runs after super(feedJson), so it uses the mId left by the PageFeedImpl constructor.
			this.fileNameKey = FILE_NAME_PREFIX+ mId;
			
			if(feedJson!=null) {
				mAMSParams = feedJson.optJSONObject(FEED_PARAMS_KEY);
			}
		}
		
		@Override
		protected String getServiceMapKey() {
			return SCRATCH_CMS_SERVICE_NAME;
		}
		
		/**
		 * Copies every key of the params object into the outgoing request. Nested objects become
		 * their JSON text, so {"a":1,"b":{"c":2}} yields a=1 and b="{\"c\":2}", while arrays and
		 * scalars go in unchanged.
		 */
		@Override
		protected void getParams(JSONObject params) throws JSONException {
			if(mAMSParams!=null) {
				Iterator<String> keysIterator = mAMSParams.keys();
				String paramName;
				Object value;
				while(keysIterator.hasNext()) {
					paramName = keysIterator.next();
					// get throws JSONException only for a missing key, and a key taken from this
					// object's own iterator is always present.
					value = mAMSParams.get(paramName);
					
					if(value instanceof JSONObject) {
						value = value.toString();
					}
					
					params.put(paramName, value);
				}
			}
		}

		@Override
		public IResponseHandler<Void, IScratchFeedItemData> getResponseHandler() {
			sParseHandler = new IResponseHandler<Void, IScratchFeedItemData>() {
				@Override
				protected Pair<Void, List<IScratchFeedItemData>> parseResult(
						JSONObject result, Void previousHeader) {
					// No header is parsed, and previousHeader is ignored.
					Void header = null;
					JSONArray itemsJsonArr = result.optJSONArray("items");					
					List<IScratchFeedItemData> feedItemsList = null;
					IScratchFeedItemData newItemData;
					JSONObject itemJson;
					int itemsArrLength;										
					// A missing or non-array "items" leaves the list null rather than empty.
					if(itemsJsonArr!=null) { 
						itemsArrLength = itemsJsonArr.length();
						feedItemsList = new ArrayList<IScratchFeedItemData>();
						for(int i = 0; i <itemsArrLength; ++i) {
							// optJSONObject gives null for an element that is not an object.
							// parseItem still returns a blank item for it, so the list keeps one
							// entry per array element.
							itemJson = itemsJsonArr.optJSONObject(i);
							newItemData = parseItem(itemJson);
							feedItemsList.add(newItemData);
						}
					}			
					return new Pair<Void, List<IScratchFeedItemData>>(header, feedItemsList); 
				}
				
				private IScratchFeedItemData parseItem(JSONObject itemJson) {
					// When the item JSON is null, the string fields stay null and mLockType stays
					// 0.
					ScratchFeedItemDataImpl parsedItem = new ScratchFeedItemDataImpl();
					if(itemJson!=null) {
						parsedItem.mId = ParseUtils.getStringValueNotNull(itemJson, ID_KEY);
						parsedItem.mTitle = ParseUtils.getStringValueNotNull(itemJson, TITLE_KEY);
						parsedItem.mMotivation = ParseUtils.getStringValueNotNull(itemJson, MOTIVATION_KEY);
						// optInt returns 0 when lockType is missing or not numeric.
						parsedItem.mLockType = itemJson.optInt(LOCK_TYPE_KEY);
						parsedItem.mInstructions = ParseUtils.getStringValueNotNull(itemJson, INSTRUCTIONS_KEY);
						parsedItem.mInfo = ParseUtils.getStringValueNotNull(itemJson, INFO_KEY);
						parsedItem.mCardTerms = ParseUtils.getStringValueNotNull(itemJson, CARD_TERMS_KEY);
					}
					return parsedItem;
				}
			};
			
			return sParseHandler;
		}
		
		
		
		@Override
		public ArrayList<WinPrizeObject> getPrizeList(Context ctx) {
			// Reads the object stored under fileNameKey and casts it to a prize list. A null
			// result is replaced by a new empty list, so callers always get a list.
			@SuppressWarnings("unchecked")
			ArrayList<WinPrizeObject> prizeList = (ArrayList<WinPrizeObject>) Utils.FileManager.getObjectFromFile(fileNameKey, ctx);
			if(prizeList==null) {
				prizeList = new ArrayList<WinPrizeObject>();
			}
			return prizeList;
		}
		
		@Override
		public void setPrizeList(ArrayList<WinPrizeObject> prizeList, Context ctx) {
			// Replaces the whole stored list for this feed id.
			Utils.FileManager.saveObjectToFile(fileNameKey,prizeList , ctx);
		}
		
		@Override
		public Boolean hasPrizes(Context ctx){
			// Both counters re-read the file through getPrizeList on each call, so they reflect
			// the latest saved list.
			ArrayList<WinPrizeObject> winnersPrizes = getPrizeList(ctx);
			return winnersPrizes != null && winnersPrizes.size()>0;
		}
		
		@Override
		public int getPrizeCount(Context ctx) {
			ArrayList<WinPrizeObject> winnersPrizes = getPrizeList(ctx);
			return (winnersPrizes!=null) ? winnersPrizes.size() : 0;
		}
	}

	/**
	 * Plain holder that parseItem fills field by field. mCardDetails stays null until
	 * setScratchCardDetails receives a non-null JSON.
	 */
	private static class ScratchFeedItemDataImpl implements IScratchFeedItemData {
		public String mId;
		public String mTitle;
		public String mMotivation;
		public int mLockType;
		public String mInstructions;
		public String mInfo;
		public String mCardTerms;
		public IScratchCardDetails mCardDetails;
		
		@Override
		public String getId() {
			return mId;
		}
		
		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getMotivation() {
			return mMotivation;
		}

		@Override
		public int getLockType() {
			return mLockType;
		}
		
		//Order of creation of Scratch Card is important: Card is created only after Info & Instructions fields set from the above feed item
		@Override
		public void setScratchCardDetails(JSONObject scratchCardDetails) {
			// A null argument keeps any card set earlier.
			if(scratchCardDetails!=null) {
				mCardDetails = new ScratchCardDetailsImpl(scratchCardDetails,getInstructions(), getInfo());				
			}	
		}

		@Override
		public String getInstructions() {
			return mInstructions;
		}
		
		@Override
		public String getInfo() {
			return mInfo;
		}
		
		@Override
		public String getCardTerms() {
			return mCardTerms;
		}

		@Override
		public IScratchCardDetails getScratchCardDetails() {
			return mCardDetails;
		}

		
		/**
		 * This is an inner class, not a static one. Its constructor takes the item's instructions
		 * and info as they are at creation, so later reassignment of the item's fields does not
		 * reach the card.
		 */
		private class ScratchCardDetailsImpl implements IScratchCardDetails {
			private String mId;
			private String mTitle;
			private String mSubTitle;
			private String mInstructions;
			private String mDominantColor;
			private String mImageUrl;
			private boolean mIsWinning;
			private String mInfo;
			private String mShareText;
	
			public ScratchCardDetailsImpl(JSONObject scratchCardDetails,  String instructions, String info) {
				// optString gives an empty string for a missing key, so these text fields are
				// never null. The exceptions are the image fields, which are filled only when
				// "image" exists.
				mId = scratchCardDetails.optString("id");
				mTitle = scratchCardDetails.optString("title");
				mInstructions = instructions;
				
				JSONObject imageJsonObject = scratchCardDetails.optJSONObject("image");
				// Without an "image" object, the image URL and dominant color stay null.
				if(imageJsonObject!=null) {
					mImageUrl = imageJsonObject.optString("url");
					mDominantColor = imageJsonObject.optString("dominantColor");
				}
				
				mSubTitle = scratchCardDetails.optString("subTitle");
				
				// Type defaults to 2 when absent, and only type 1 marks a winning card. Type 1
				// gives true, while a missing type, 2 or 3 all give false.
				int cardType = scratchCardDetails.optInt("type",2 );
				if(cardType == 1){
					mIsWinning = true;
				}else{
					mIsWinning = false;
				}
				
				mInfo = info;
				mShareText = scratchCardDetails.optString("shareText");
			}
	
			@Override
			public String getId() {
				return mId;
			}
	
			@Override
			public String getTitle() {
				return mTitle;
			}
	
			@Override
			public String getInstructions() {
				return mInstructions;
			}
	
			@Override
			public String getImageUrl() {
				return mImageUrl;
			}
	
			@Override
			public String getSubTitle() {
				return mSubTitle;
			}
	
			@Override
			public boolean isWinning() {
				return mIsWinning;
			}
	
			@Override
			public String getInfo() {
				return mInfo;
			}
	
			@Override
			public String getShareText() {
				return mShareText;
			}
	
			@Override
			public String getmDominantColor() {
				return mDominantColor;
			}
	
		}
		
		
		
	}
}
