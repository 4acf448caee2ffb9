/*
 * Turns a page's JSON into coupon feeds, and turns each coupon server reply into a list of coupon
 * items. buildContentData wraps each non-null content object in a feed. That feed reads a list id
 * and coupon type from its "params" object and reports them with the CMS_COUPONS_GET service key
 * through getServiceMapKey and getParams. The feed's single shared response handler walks the
 * reply's "items" array and builds one item per entry with parseItem. It drops any item whose
 * validity has already ended. Items are plain holders that parseItem fills field by field,
 * including their optional opening hours.
 */
package com.zalnovio.app.pages.coupons.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the content factory is overridden here; the constructor passes the page JSON straight to
 * PageDataImpl.
 */
public class CouponsPageDataImpl extends PageDataImpl<ICouponsPageData.ICouponsFeedData> implements ICouponsPageData {
    
    /**
     * Seconds, not milliseconds: 24 * 60 * 60 = 86400. It is added to validUntil when a coupon has
     * no validUntilActual.
     */
    public static final int SECONDS_IN_ONE_DAY = 86400;
    
    public CouponsPageDataImpl(JSONObject pageData) {
        super(pageData);
    }

    /**
     * Returns null for a null content object instead of building an empty feed.
     */
    @Override
    protected ICouponsFeedData buildContentData(JSONObject data) {
        ICouponsFeedData result = null;
        if (data != null) {
            result = new CouponsFeedDataImpl(data);
        }
        return result;
    }
    
    /**
     * One coupon list request: it remembers which list and coupon type to ask for and parses the
     * reply into coupon items. It has no header, so the header type is Void.
     */
    private static class CouponsFeedDataImpl extends PageFeedImpl<Void, ICouponsFeedItemData> implements ICouponsFeedData {
        
        private static final String COUPONS_SERVICE_NAME = "CMS_COUPONS_GET";
        private static final String FEED_PARAMS_KEY = "params";
        private static final String PARAM_TYPE = "type";
        private static final String PARAM_LIST_ID = "listId";
        
        /**
         * Shared by every feed instance and created by the first getResponseHandler call. Sharing
         * works because parseItem reads no per-feed fields.
         */
        private static IResponseHandler<Void, ICouponsFeedItemData> sParseHandler = null;
        
        /**
         * Both stay null when the feed JSON or its "params" object is missing.
         */
        private String mListId = null;
        private String mCouponType = null;
        
        public CouponsFeedDataImpl(JSONObject feedData) {
            super(feedData);
            if (feedData != null) {
                JSONObject params = feedData.optJSONObject(FEED_PARAMS_KEY);
                if (params != null) {
                    mCouponType = ParseUtils.getStringValueNotNull(params, PARAM_TYPE, mCouponType);
                    mListId = ParseUtils.getStringValueNotNull(params, PARAM_LIST_ID, mListId);
                }
            }
        }

        @Override
        protected String getServiceMapKey() {
            return COUPONS_SERVICE_NAME;
        }

        /**
         * Writes the list id and coupon type under the same keys they were read from. With
         * org.json, putting a null value removes the key, so an unset field is left out of the
         * parameters rather than sent as null.
         */
        @Override
        protected void getParams(JSONObject resultParams) throws JSONException {
            resultParams.put(PARAM_LIST_ID, mListId);
            resultParams.put(PARAM_TYPE, mCouponType);
        }

        @Override
        public IResponseHandler<Void, ICouponsFeedItemData> getResponseHandler() {
            if(sParseHandler == null) {
                sParseHandler = new IResponseHandler<Void, ICouponsFeedItemData> () {

                    // Returns a null header and the items that survive. When the reply has no
                    // "items" array the list is null, not empty; an empty array gives an empty
                    // list.
                    @Override
                    protected Pair<Void, List<ICouponsFeedItemData>> parseResult(JSONObject result, Void previousHeader) {
                        List<ICouponsFeedItemData> feedItemsList = null ;
                        JSONArray itemsJsonArr = result.optJSONArray("items");
                        if(itemsJsonArr != null) {
                            int itemsArrLength = itemsJsonArr.length();
                            feedItemsList = new LinkedList<ICouponsPageData.ICouponsFeedItemData>();
                            for (int i = 0; i < itemsArrLength; i++) {
                                // A null array entry still yields an item with every field unset.
                                // Its expiry flag stays false, so that item is kept.
                                ICouponsFeedItemData newItemData = parseItem(itemsJsonArr.optJSONObject(i), ParseUtils.getStringValueNotNull(result, "title"));
                                // Only coupons whose end has passed are dropped; coupons that have
                                // not started yet are kept.
                                if(!newItemData.getIsExpired()) {
                                    feedItemsList.add(newItemData);
                                }
                            }
                        }
                        // The header slot is always null because this feed has no header.
                        return new Pair<Void, List<ICouponsFeedItemData>>(null ,feedItemsList);
                    }
                };
            }
            return sParseHandler;
        }
        
        /**
         * Fills the common fields first, then the fields chosen by "couponType", then validity.
         * The expired and coming-soon flags are computed against the device clock at parse time
         * and are never updated afterwards.
         */
        private ICouponsFeedItemData parseItem(JSONObject itemJson, String feedTitle) {
            CouponsFeedItemDataImpl parsedItem = new CouponsFeedItemDataImpl();
            // A null entry returns the empty item as it is.
            if(itemJson != null) {
                parsedItem.mId = ParseUtils.getStringValueNotNull(itemJson, "id");
                parsedItem.mTitle = ParseUtils.getStringValueNotNull(itemJson, "title");
                parsedItem.mImage = ParseUtils.getStringValueNotNull(itemJson, "imageUrl");
                parsedItem.mDescription = ParseUtils.getStringValueNotNull(itemJson, "description");
                parsedItem.mUrl = ParseUtils.getStringValueNotNull(itemJson, "linkUrl");
                parsedItem.mClaim = itemJson.optBoolean("claim", false);
                parsedItem.mDealDetails = ParseUtils.getStringValueNotNull(itemJson, "dealDetails");
                parsedItem.mDisclaimer = ParseUtils.getStringValueNotNull(itemJson, "disclaimer");
                JSONObject shareInfoJson = itemJson.optJSONObject("socialInfo");
                if(shareInfoJson != null) {
                    parsedItem.mShareInfo = SocialInfo.build(shareInfoJson);
                }
                // retrieve data specific to the coupon type
                JSONObject discountJson = itemJson.optJSONObject("productDiscount");
                // With an empty object, the opt calls below fall back to their defaults when
                // "productDiscount" is missing.
                if(discountJson == null) {
                    discountJson = new JSONObject();
                }
                // Type 1 reads the full discount block, type 2 only an icon, and type 3 only an
                // offer title. Any other value, or a missing key, leaves mType at 0 and reads
                // nothing from the discount block.
                switch(itemJson.optInt("couponType", 0)) {
                    case 1: {
                        parsedItem.mType = 1;
                        parsedItem.mDiscountOfferType = discountJson.optInt("offerType", 0);
                        parsedItem.mPrice = discountJson.optDouble("price", 0);
                        parsedItem.mIconImage = ParseUtils.getStringValueNotNull(discountJson, "imageUrl");
                        // There is no explicit default here, but optInt still gives 0 when the key
                        // is missing or not a number.
                        parsedItem.mDiscountType = discountJson.optInt("discountType");
                        parsedItem.mCurrencySymbol = ParseUtils.getStringValueNotNull(discountJson, "currencySymbol");
                        parsedItem.mDiscount = discountJson.optDouble("discount", 0);
                        parsedItem.mCurrency = ParseUtils.getStringValueNotNull(discountJson, "currency");
                        break;
                    }
                    case 2: {
                        parsedItem.mType = 2;
                        parsedItem.mIconImage = ParseUtils.getStringValueNotNull(discountJson, "imageUrl");
                        break;
                    }
                    case 3: {
                        parsedItem.mType = 3;
                        parsedItem.mOfferTitle = ParseUtils.getStringValueNotNull(discountJson, "offerTitle");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // parse coupon's validity dates
                JSONObject validityObject = itemJson.optJSONObject("validity");
                // Without a "validity" object, all dates stay 0, neither flag is set and
                // getOpeningDates returns null.
                if(validityObject != null) {
                    parsedItem.mValidFrom = validityObject.optInt("validFrom", 0);
                    parsedItem.mValidUntil = validityObject.optInt("validUntil", 0);
                    // fall back to one day past validUntil when validUntilActual is missing
                    parsedItem.mValidUntilActual = validityObject.optInt("validUntilActual", 0);
                    // A validUntilActual of 0 counts as missing. Example: validUntil 1000 with no
                    // validUntilActual gives 1000 + 86400 = 87400. If validUntil is also 0, the
                    // end stays 0, meaning no end.
                    if(parsedItem.mValidUntilActual == 0 && parsedItem.mValidUntil != 0) {
                        parsedItem.mValidUntilActual = parsedItem.mValidUntil + SECONDS_IN_ONE_DAY;
                    }
                    // check if the coupon is expired or hasn't begun yet
                    parsedItem.mIsExpired = parsedItem.mValidUntilActual > 0 && System.currentTimeMillis() / 1000 > parsedItem.mValidUntilActual ? true: false;
                    // A start of 0 never counts as coming soon. Example: start 2000 read at 1500
                    // seconds sets the flag.
                    parsedItem.mIsComingSoon = parsedItem.mValidFrom > 0 && System.currentTimeMillis() / 1000 < parsedItem.mValidFrom ? true: false;
                    JSONArray hours = validityObject.optJSONArray("hours");
                    // Opening hours are built only when "hours" is an array. alwaysOpen is read
                    // from the validity object, not from the hours, and only in this case.
                    if(hours != null) {
                        parsedItem.mCouponsDates = new CouponsFeedItemDataImpl.CouponsDates(hours);
                        // Set after construction because the CouponsDates constructor takes only
                        // the hours array.
                        parsedItem.mCouponsDates.mAlwaysOpen = validityObject.optBoolean(CouponsFeedItemDataImpl.CouponsDates.ALWAYS_OPEN_KEY, false);
                    }
                }
            }
            return parsedItem;
        }

        @Override
        public String getListId() {
            return mListId;
        }

        @Override
        public String getCouponType() {
            return mCouponType;
        }
    }
    
    /**
     * Plain holder written only by parseItem, which sets the private fields directly because both
     * classes are nested in the same outer class. Each getter returns its field unchanged.
     */
    private static class CouponsFeedItemDataImpl implements ICouponsFeedItemData {

        private String mId;
        private String mTitle;
        private String mImage;
        private String mDescription;
        private String mDisclaimer;
        private int mDiscountType;
        /**
         * The three validity values are in seconds, matching the clock comparison in parseItem; 0
         * means unset.
         */
        private int mValidFrom;
        private int mValidUntil;
        private int mValidUntilActual;
        private CouponsDates mCouponsDates;
        private String mDealDetails;
        private String mUrl;
        /**
         * Holds 1, 2 or 3 from the coupon JSON, or 0 for any other coupon type. It decides which
         * discount fields parseItem filled.
         */
        private int mType;
        private boolean mClaim;
        private boolean mIsExpired = false;
        private boolean mIsComingSoon = false;
        private SocialInfo mShareInfo;
        private String mOfferTitle;
        private int mDiscountOfferType;
        private double mPrice;
        private double mDiscount;
        private String mIconImage;
        private String mCurrencySymbol;
        private String mCurrency;

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getCouponImage() {
            return mImage;
        }

        @Override
        public String getCouponDescription() {
            return mDescription;
        }

        @Override
        public String getCouponDisclaimer() {
            return mDisclaimer;
        }

        @Override
        public int getValidFrom() {
            return mValidFrom;
        }

        @Override
        public int getValidUntil() {
            return mValidUntil;
        }
        
        @Override
        public int getValidUntilActual() {
            return mValidUntilActual;
        }

        @Override
        public ICouponsOpeningDates getOpeningDates() {
            return mCouponsDates;
        }

        @Override
        public String getDealDetails() {
            return mDealDetails;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public boolean getClaim() {
            return mClaim;
        }
        
        @Override
        public boolean getIsExpired() {
            return mIsExpired;
        }
        
        @Override
        public boolean getIsComingSoon() {
            return mIsComingSoon;
        }
        
        @Override
        public SocialInfo getShareInfo() {
            return mShareInfo;
        }
        
        @Override
        public String getOfferTitle() {
            return mOfferTitle;
        }
        
        @Override
        public int getDiscountOfferType() {
            return mDiscountOfferType;
        }
        
        @Override
        public double getPrice() {
            return mPrice;
        }
        
        @Override
        public double getDiscount() {
            return mDiscount;
        }
        
        @Override
        public String getIconImage() {
            return mIconImage;
        }
        
        @Override
        public String getCurrencySymbol() {
            return mCurrencySymbol;
        }
        
        @Override
        public String getCurrency() {
            return mCurrency;
        }

        @Override
        public int getDiscountType() {
            return mDiscountType;
        }
        
        /**
         * One opening-hours entry: a list of day numbers plus a start and an end hour.
         */
        private static class OpeningHoursImpl implements ICouponsOpeningHours {
            private static final String DAYS_KEY = "days";
            private static final String START_HOUR_KEY = "startHour";
            private static final String END_HOUR_KEY = "endHour";
            
            private List<Integer> mDays;
            private String mStartHour;
            private String mEndHour;
            
            public OpeningHoursImpl(JSONObject jsonObject) {
                JSONArray days = jsonObject.optJSONArray(DAYS_KEY);
                // A missing "days" array leaves getDays returning null rather than an empty list.
                if(days != null){
                    mDays = new LinkedList<Integer>();
                    int size = days.length();
                    for (int i = 0; i < size; i++) {
                        // optInt turns non-numeric entries into 0.
                        mDays.add(days.optInt(i));
                    }
                }
                mStartHour = ParseUtils.getStringValueNotNull(jsonObject, START_HOUR_KEY);
                mEndHour = ParseUtils.getStringValueNotNull(jsonObject, END_HOUR_KEY);
            }
            
            @Override
            public List<Integer> getDays() {
                return mDays;
            }

            /**
             * The raw string is kept, and DateTimeFormatter formats it again on every call rather
             * than once at parse time.
             */
            @Override
            public String getStartHour() {
                return DateTimeFormatter.formatTimeList(mStartHour);
            }

            @Override
            public String getEndHour() {
                return DateTimeFormatter.formatTimeList(mEndHour);
            }

        }
        
        /**
         * Opening hours for one coupon: one OpeningHoursImpl per element of the "hours" array, in
         * array order, plus the alwaysOpen flag.
         */
        private static class CouponsDates implements ICouponsOpeningDates {
            private static final String ALWAYS_OPEN_KEY = "alwaysOpen";
            private static final String HOURS_KEY = "hours";
            
            private boolean mAlwaysOpen;
            private List<ICouponsOpeningHours> mOpeningDates;

            public CouponsDates(JSONArray array) {
                // A null array leaves getOpeningHours returning null.
                if(array != null) {
                    mOpeningDates = new LinkedList<ICouponsOpeningHours>();
                    int itemsCount = array.length();
                    for(int i = 0; i < itemsCount; i++) {
                        mOpeningDates.add(new OpeningHoursImpl(array.optJSONObject(i)));
                    }
                }
            }

            @Override
            public boolean isAlwaysOpen() {
                return mAlwaysOpen;
            }

            @Override
            public List<ICouponsOpeningHours> getOpeningHours() {
                return mOpeningDates;
            }

        }
        
    }
}
