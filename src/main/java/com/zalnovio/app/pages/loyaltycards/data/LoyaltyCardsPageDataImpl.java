package com.zalnovio.app.pages.loyaltycards.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The punch cards of the feed's list: {id, offerTitle, title, description, disclaimer, headerImage, validFrom,
 * validUntil (seconds), punched (slots the backend stamped), limits {punchesPerDay, codeAttempts,
 * codeAttemptsCoolDown (hours)}, images {slot type: [background, overlay]}, slots [{type, punchText,
 * afterPunchText, punchLayout, afterPunchLayout, freebieName}]}. The stamps are also kept on the device.
 */
public class LoyaltyCardsPageDataImpl extends PageDataImpl<ILoyaltyCardsPageData.ILoyaltyCardsFeedData> implements ILoyaltyCardsPageData {

	public LoyaltyCardsPageDataImpl(JSONObject pageJson) {
		super(pageJson);
	}

	@Override
	protected ILoyaltyCardsFeedData buildContentData(JSONObject feedJson) {
		return new LoyaltyCardsFeedDataImpl(feedJson);
	}

	private static class LoyaltyCardsFeedDataImpl extends PageFeedImpl<Void, ILoyaltyCardsFeedItemData> implements ILoyaltyCardsFeedData {

		private static final String SERVICE_NAME = "CMS_LOYALTYCARDS_GET";
		private static final String PARAM_LIST_ID = "listId";

		private final String mListId;

		public LoyaltyCardsFeedDataImpl(JSONObject feedJson) {
			super(feedJson);
			mListId = ParseUtils.getStringValueNotNull(feedJson.optJSONObject("params"), PARAM_LIST_ID);
		}

		@Override
		protected String getServiceMapKey() {
			return SERVICE_NAME;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			params.put(PARAM_LIST_ID, mListId);
		}

		@Override
		public IResponseHandler<Void, ILoyaltyCardsFeedItemData> getResponseHandler() {
			return new IResponseHandler<Void, ILoyaltyCardsFeedItemData>() {
				@Override
				protected Pair<Void, List<ILoyaltyCardsFeedItemData>> parseResult(JSONObject result, Void header) {
					JSONArray items = result.optJSONArray("items");
					List<ILoyaltyCardsFeedItemData> cards = items == null ? null : new LinkedList<ILoyaltyCardsFeedItemData>();
					for (int i = 0; items != null && i < items.length(); i++) {
						cards.add(new LoyaltyCardFeedItemDataImpl(items.optJSONObject(i)));
					}
					return new Pair<Void, List<ILoyaltyCardsFeedItemData>>(null, cards);
				}
			};
		}
	}

	public static class LoyaltyCardFeedItemDataImpl implements ILoyaltyCardsFeedItemData {

		private static final String CACHE_PREFIX = "loyaltycard_";

		public static class LoyaltyCardsFeedItemLimits {
			private final int mPunchesPerDay;
			private final int mCodeAttempts;
			private final long mCodeAttemptsCoolDown;

			private LoyaltyCardsFeedItemLimits(JSONObject limits) {
				mPunchesPerDay = limits == null ? 0 : limits.optInt("punchesPerDay", 0);
				mCodeAttempts = limits == null ? 0 : limits.optInt("codeAttempts", 0);
				mCodeAttemptsCoolDown = (limits == null ? 0 : limits.optLong("codeAttemptsCoolDown", 0)) * 3600000L;
			}

			/** 0: no limit */
			public int getPunchesPerDay() {
				return mPunchesPerDay;
			}

			/** wrong codes in a row before the card stops taking codes */
			public int getCodeAttempts() {
				return mCodeAttempts;
			}

			/** ms */
			public long getCodeAttemptsCoolDown() {
				return mCodeAttemptsCoolDown;
			}
		}

		private static class Slot implements ILoyaltyCardsFeedItemSlot {
			private final JSONObject mJson;
			private final int mIndex;
			private boolean mPunched;

			private Slot(JSONObject json, int index) {
				mJson = json;
				mIndex = index;
			}

			@Override
			public String getSlotType() {
				return ParseUtils.getStringValueNotNull(mJson, "type", "punch");
			}

			@Override
			public int getSlotIndex() {
				return mIndex;
			}

			@Override
			public boolean isSlotPunched() {
				return mPunched;
			}

			@Override
			public void setSlotPunched(boolean punched) {
				mPunched = punched;
			}

			@Override
			public String getPunchText() {
				return ParseUtils.getStringValueNotNull(mJson, "punchText", "$auto");
			}

			@Override
			public String getAfterPunchText() {
				return ParseUtils.getStringValueNotNull(mJson, "afterPunchText", "$auto");
			}

			@Override
			public String getPunchLayout() {
				return ParseUtils.getStringValueNotNull(mJson, "punchLayout");
			}

			@Override
			public String getAfterPunchLayout() {
				return ParseUtils.getStringValueNotNull(mJson, "afterPunchLayout");
			}

			@Override
			public String getFreebieName() {
				return ParseUtils.getStringValueNotNull(mJson, "freebieName");
			}
		}

		private final JSONObject mJson;
		private final List<ILoyaltyCardsFeedItemSlot> mSlots = new ArrayList<ILoyaltyCardsFeedItemSlot>();
		private final LoyaltyCardsFeedItemLimits mLimits;
		private ILoyaltyCardsFeedItemSlot mNextSlot;
		private String mLastPunchDate;
		private int mPunchesPerCurrentDay;
		private long mBlockUntil;

		private LoyaltyCardFeedItemDataImpl(JSONObject json) {
			mJson = json;
			mLimits = new LoyaltyCardsFeedItemLimits(json.optJSONObject("limits"));
			JSONArray slots = json.optJSONArray("slots");
			int punched = json.optInt("punched", 0);
			for (int i = 0; slots != null && i < slots.length(); i++) {
				Slot slot = new Slot(slots.optJSONObject(i), i + 1);
				slot.setSlotPunched(i < punched);
				mSlots.add(slot);
			}
			updateLoyaltyCardFeedItemFromCache();
		}

		@Override
		public String getId() {
			return ParseUtils.getStringValueNotNull(mJson, "id");
		}

		@Override
		public String getOfferTitle() {
			return ParseUtils.getStringValueNotNull(mJson, "offerTitle");
		}

		@Override
		public String getTitle() {
			return ParseUtils.getStringValueNotNull(mJson, "title");
		}

		@Override
		public String getDescription() {
			return ParseUtils.getStringValueNotNull(mJson, "description");
		}

		@Override
		public String getDisclaimer() {
			return ParseUtils.getStringValueNotNull(mJson, "disclaimer");
		}

		@Override
		public String getHeaderImage() {
			return ParseUtils.getStringValueNotNull(mJson, "headerImage");
		}

		@Override
		public boolean isExpired() {
			return getNumberOfSlotsPunched() == getTotalSlots() || getValidUntil() > 0 && System.currentTimeMillis() / 1000 > getValidUntil();
		}

		@Override
		public long getValidFrom() {
			return mJson.optLong("validFrom", 0);
		}

		@Override
		public long getValidUntil() {
			return mJson.optLong("validUntil", 0);
		}

		@Override
		public List<ILoyaltyCardsFeedItemSlot> getSlotsArray() {
			return mSlots;
		}

		@Override
		public int getTotalSlots() {
			return mSlots.size();
		}

		@Override
		public int getNumberOfSlotsPunched() {
			int punched = 0;
			for (ILoyaltyCardsFeedItemSlot slot : mSlots) {
				if (slot.isSlotPunched()) {
					punched++;
				}
			}
			return punched;
		}

		@Override
		public String getImageForKey(ILoyaltyCardsFeedItemSlot slot, int which) {
			JSONObject images = mJson.optJSONObject("images");
			JSONArray slotImages = images == null ? null : images.optJSONArray(slot.getSlotType());
			return slotImages == null || slotImages.isNull(which) ? null : slotImages.optString(which, null);
		}

		@Override
		public ILoyaltyCardsFeedItemSlot getNextSlotToProcess() {
			return mNextSlot;
		}

		@Override
		public void setNextSlotToProcess(ILoyaltyCardsFeedItemSlot slot) {
			mNextSlot = slot;
		}

		@Override
		public LoyaltyCardsFeedItemLimits getFeedItemLimits() {
			return mLimits;
		}

		@Override
		public String getLastPunchDate() {
			return mLastPunchDate;
		}

		@Override
		public void setLastPunchDate(String date) {
			mLastPunchDate = date;
			setLoyaltyCardFeedItemSlots();
		}

		@Override
		public int getPunchesPerCurrentDay() {
			return mPunchesPerCurrentDay;
		}

		@Override
		public void setPunchesPerCurrentDay(int punches) {
			mPunchesPerCurrentDay = punches;
			setLoyaltyCardFeedItemSlots();
		}

		@Override
		public long getBlockUntil() {
			return mBlockUntil;
		}

		@Override
		public void setLoyaltyCardFeedItemBlockUntilTime(long blockUntil) {
			mBlockUntil = blockUntil;
			setLoyaltyCardFeedItemSlots();
		}

		@Override
		public void setLoyaltyCardFeedItemSlots() {
			JSONObject cache = new JSONObject();
			try {
				cache.put("punched", getNumberOfSlotsPunched());
				cache.putOpt("lastPunchDate", mLastPunchDate);
				cache.put("punchesPerCurrentDay", mPunchesPerCurrentDay);
				cache.put("blockUntil", mBlockUntil);
			} catch (JSONException e) {
				// not expected for these values
			}
			PreferencesWrapper.saveString(CACHE_PREFIX + getId(), cache.toString(), true);
		}

		@Override
		public void updateLoyaltyCardFeedItemFromCache() {
			String stored = PreferencesWrapper.getStringValue(CACHE_PREFIX + getId(), null);
			if (stored == null) {
				return;
			}
			try {
				JSONObject cache = new JSONObject(stored);
				int punched = Math.max(getNumberOfSlotsPunched(), cache.optInt("punched", 0));
				for (int i = 0; i < mSlots.size(); i++) {
					mSlots.get(i).setSlotPunched(i < punched);
				}
				mLastPunchDate = ParseUtils.getStringValueNotNull(cache, "lastPunchDate", null);
				mPunchesPerCurrentDay = cache.optInt("punchesPerCurrentDay", 0);
				mBlockUntil = cache.optLong("blockUntil", 0);
			} catch (JSONException e) {
				Utils.Log.w("LoyaltyCardsPageDataImpl", "Dropping an unreadable card cache", e);
			}
		}
	}
}
