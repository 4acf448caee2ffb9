/*
 * Parses the branches page JSON into a feed of branch items and keeps each item's distance from
 * the device location. BranchesPageDataImpl hands the page's content object to
 * BranchesFeedDataImpl, which reads a list id from its params and writes it into the request
 * parameter object under the service key CMS_BRANCHES_GET. The response handler turns each entry
 * of the response's items array into a BranchesFeedItemDataImpl through parseItem, which fills
 * images, map, opening hours, layout items and buttons. During parsing, and again in
 * calculateDistanceOfItemsFromMe, items with both coordinates get a distance from ILocation and
 * are counted. DistanceComparator then orders items nearest first.
 */
package com.zalnovio.app.pages.branches.data;

import android.util.Pair;

import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.utils.businesshours.OpeningDay;
import com.zalnovio.app.utils.businesshours.OpeningHours;
import com.zalnovio.app.utils.businesshours.OpeningTime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchesPageDataImpl extends PageDataImpl<IBranchesPageData.IBranchesFeedData> implements IBranchesPageData {

    public static String TAG = "BranchesPageDataImpl";

    public BranchesPageDataImpl(JSONObject data) {
        super(data);
    }

    /**
     * Returns null when the page has no content object, so callers of the content data must handle
     * a missing feed.
     */
    @Override
    protected IBranchesFeedData buildContentData(JSONObject contentData) {
        IBranchesFeedData branchesFeedData = null;
        if (contentData != null) {
            branchesFeedData = new BranchesFeedDataImpl(contentData);
        }
        return branchesFeedData;
    }

    /**
     * Feed of branch items with no header; the Void header type means parsed responses always
     * carry a null header.
     */
    public static class BranchesFeedDataImpl extends PageFeedImpl<Void, IBranchesFeedItemData> implements IBranchesFeedData{
        private static final String BRANCHES_SERVICE_NAME = "CMS_BRANCHES_GET";

        private static final String PARAMS_KEY = "params";
        private static final String LIST_ID_KEY = "listId";
        private static final String TYPE_KEY = "type";

        private String mType;
        private JSONObject mParams;
        private String mListId;

        /**
         * Despite the prefix this is an instance field, so each feed caches its own handler, and
         * that handler writes back into this feed's counter.
         */
        private IResponseHandler<Void,IBranchesFeedItemData> sParseHandler = null;

        /**
         * Count of items whose map has both latitude and longitude. Reset and rebuilt by each
         * parse and by calculateDistanceOfItemsFromMe, so it reflects only the latest pass.
         */
        private int mNumberOfItemsWithKnownLocation = 0;

        /**
         * The list id is taken only from data.params.listId. If data or params is absent, mListId
         * stays null and is passed to the service as such.
         */
        public BranchesFeedDataImpl(JSONObject data) {
            super(data);
            mListId = null;
            if (data != null) {
                JSONObject params = data.optJSONObject(PARAMS_KEY);
                if (params != null) {
                    // mListId is null here, so null is the default handed to the helper when the
                    // key is absent.
                    mListId = ParseUtils.getStringValueNotNull(params, LIST_ID_KEY, mListId);
                }
            }
        }

        @Override
        protected String getServiceMapKey() {
            return BRANCHES_SERVICE_NAME;
        }

        @Override
        protected void getParams(JSONObject json) throws JSONException {
            // The list id is the only request parameter this feed adds.
            json.put(LIST_ID_KEY, mListId);
        }

        @Override
        public IResponseHandler<Void, IBranchesFeedItemData> getResponseHandler() {
            // Built lazily on first call and reused. The anonymous class captures this feed, so
            // parseItem and mNumberOfItemsWithKnownLocation act on the feed that owns it.
            if (sParseHandler == null) {
                sParseHandler = new IResponseHandler<Void, IBranchesFeedItemData>() {
                    @Override
                    protected Pair<Void, List<IBranchesFeedItemData>> parseResult(JSONObject jsonObject, Void previousHeader) {
                        // Stays null when the response has no items array, so the returned pair
                        // may hold a null list rather than an empty one.
                        List<IBranchesFeedItemData> feedItemDatas = null;
                        JSONArray items = jsonObject.optJSONArray("items");
                        if (items!=null){
                            int itemsCount = items.length();
                            feedItemDatas = new LinkedList<>();
                            // Reset before the loop because parseItem increments the counter for
                            // every located item. Without the reset a second response would add to
                            // the first one's count.
                            mNumberOfItemsWithKnownLocation = 0; //init when new data is set
                            for (int index = 0;index< itemsCount; index++){
                                // The response-level title is read once per item and passed along;
                                // every item is parsed, and a null array entry still yields an
                                // empty item object.
                                IBranchesFeedItemData newItemData = parseItem(items.optJSONObject(index), ParseUtils.getStringValueNotNull(jsonObject, "title"));
                                feedItemDatas.add(newItemData);
                            }
                        }
                        return new Pair<>(null, feedItemDatas);
                    }
                };
            }
            return sParseHandler;
        }

        /**
         * Builds one item from its JSON object. Each section (images, map, openingHours,
         * layoutItems, buttons) is filled only when its key holds the expected type; otherwise
         * that field stays null. A null jsonObject gives an item with every field null.
         */
        private IBranchesFeedItemData parseItem(JSONObject jsonObject, String currentTitle) {
            BranchesFeedItemDataImpl branchesFeedItem = new BranchesFeedItemDataImpl();
            if (jsonObject != null) {
                branchesFeedItem.mId = ParseUtils.getStringValueNotNull(jsonObject, "id");
                branchesFeedItem.mName = ParseUtils.getStringValueNotNull(jsonObject, "name");
                branchesFeedItem.mAlias = ParseUtils.getStringValueNotNull(jsonObject, "alias");
                branchesFeedItem.mDefaultImage = ParseUtils.getStringValueNotNull(jsonObject, "defaultImage");

                JSONObject images = jsonObject.optJSONObject("images");
                if (images != null) {
                    BranchesFeedItemDataImpl.BranchesFeedItemImagesDataImpl branchesFeedItemImagesData = new BranchesFeedItemDataImpl.BranchesFeedItemImagesDataImpl();
                    JSONArray gallery = images.optJSONArray("gallery");
                    if (gallery != null) {
                        branchesFeedItemImagesData.mGalleryArray = new ArrayList<>();
                        for (int i = 0; i < gallery.length(); i++) {
                            String imageUrl;
                            try {
                                // getJSONObject throws for entries that are not objects; the catch
                                // below skips those entries and continues with the rest of the
                                // gallery.
                                imageUrl = ParseUtils.getStringValueNotNull(gallery.getJSONObject(i), "url");
                                // Empty URLs are dropped, so the gallery may be shorter than the
                                // JSON array.
                                if (imageUrl != null && imageUrl.length() > 0) {
                                    branchesFeedItemImagesData.mGalleryArray.add(imageUrl);
                                }
                            } catch (JSONException e) {

                            }
                        }
                    }

                    JSONObject thumbnail = images.optJSONObject("thumbnail");
                    if (thumbnail != null) {
                       branchesFeedItemImagesData.mThumbnailUrl = ParseUtils.getStringValueNotNull(thumbnail, "url");
                    }

                    JSONObject main = images.optJSONObject("main");
                    if (main != null) {
                        branchesFeedItemImagesData.mMainImageUrl = ParseUtils.getStringValueNotNull(main, "url");
                    }

                    branchesFeedItem.mImages = branchesFeedItemImagesData;
                }

                JSONObject map = jsonObject.optJSONObject("map");
                if (map != null) {
                    BranchesFeedItemDataImpl.BranchesFeedItemMapDataImpl branchesFeedItemMapData = new BranchesFeedItemDataImpl.BranchesFeedItemMapDataImpl();
                    branchesFeedItemMapData.mAddress = ParseUtils.getStringValueNotNull(map, "address");
                    branchesFeedItemMapData.mTitle = ParseUtils.getStringValueNotNull(map, "title");

                    // optDouble yields NaN for a missing or non-numeric value; the checks below
                    // turn NaN into null so callers can test for absence. For example, {"lat":
                    // 32.1} with no "long" gives lat 32.1 and long null.
                    Double lat = map.optDouble("lat");
                    Double lon = map.optDouble("long");
                    if (Double.isNaN(lat)){
                        lat = null;
                    }
                    if (Double.isNaN(lon)){
                        lon = null;
                    }
                    branchesFeedItemMapData.mLat = lat;
                    branchesFeedItemMapData.mLong = lon;
                    // Only items with both coordinates are counted and get a distance. In the
                    // example above neither happens, and mDistanceFromMe stays null, which
                    // DistanceComparator places last.
                    if (branchesFeedItemMapData.mLat!=null && branchesFeedItemMapData.mLong!=null){
                        mNumberOfItemsWithKnownLocation++;
                        // The location service is called with longitude first, then latitude,
                        // matching the order used in calculateDistanceOfItemsFromMe.
                        branchesFeedItemMapData.mDistanceFromMe = Injector.getInstance().inject(ILocation.class).getDistanceFromMyLocation(branchesFeedItemMapData.mLong, branchesFeedItemMapData.mLat);
                    }

                    branchesFeedItem.mMap = branchesFeedItemMapData;
                }

                JSONObject openingHours = jsonObject.optJSONObject("openingHours");
                if (openingHours != null){
                    OpeningTime time = new OpeningTime();
                    // A missing alwaysOpen flag means not always open.
                    time.setAlwaysOpen(openingHours.optBoolean("alwaysOpen", false));
                    // optDouble gives NaN when timezoneOffset is missing, and that NaN is passed
                    // on unchanged.
                    time.setTimezoneOffset(openingHours.optDouble("timezoneOffset"));
                    JSONArray day = openingHours.optJSONArray("days");
                    if (day != null){
                        for (int i = 0; i < day.length(); i++) {
                            JSONObject dayTime = day.optJSONObject(i);
                            if (dayTime != null) {
                                OpeningDay openingDay = new OpeningDay();
                                // optInt gives 0 when day is missing or not a number.
                                openingDay.setDay(dayTime.optInt("day"));
                                JSONArray hours = dayTime.optJSONArray("hours");
                                if (hours != null) {
                                    ArrayList<OpeningHours> hoursArray = new ArrayList<>();
                                    // The list is attached before it is filled, so the hours added
                                    // below become part of this day.
                                    openingDay.setDayHours(hoursArray);
                                    for (int s = 0; s < hours.length(); s++) {
                                        JSONObject singleTimes = hours.optJSONObject(s);
                                        if (singleTimes != null) {
                                            OpeningHours times = new OpeningHours();
                                            // Missing start or end values become 0 through optInt.
                                            times.setStartTime(singleTimes.optInt("start"));
                                            times.setEndTime(singleTimes.optInt("end"));
                                            hoursArray.add(times);
                                        }
                                    }
                                }
                                // Called once for every object entry in days, including days with
                                // no hours array, in which case no hours list is set on the day.
                                time.setOpeningDay(openingDay);
                            }
                        }
                    }
                    branchesFeedItem.mOpeningTime = time;
                }

                // Layout items and buttons are parsed into the same BranchesFeedLayoutItemDataImpl
                // type; only layout items read cpType.
                JSONArray layoutItems = jsonObject.optJSONArray("layoutItems");
                if (layoutItems != null){
                    branchesFeedItem.mLayoutItemsArray = new ArrayList<>();

                    for (int i = 0; i < layoutItems.length(); i++) {
                        try {
                            // Entries that are not JSON objects make getJSONObject throw; the
                            // catch skips that entry without stopping the loop.
                            JSONObject layoutItem = layoutItems.getJSONObject(i);
                            if (layoutItem != null){
                                BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl branchesFeedLayoutItemData = new BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl();

                                JSONObject iconObj = layoutItem.optJSONObject("icon");
                                if (iconObj != null){
                                    branchesFeedLayoutItemData.mIcon = ParseUtils.getStringValueNotNull(iconObj, "url");
                                }

                                JSONObject dataObj = layoutItem.optJSONObject("data");
                                if (dataObj != null){
                                    BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl.BranchesFeedLayoutItemDataInnerImpl branchesFeedLayoutItemDataInner = new BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl.BranchesFeedLayoutItemDataInnerImpl();

                                    branchesFeedLayoutItemDataInner.mUrl = ParseUtils.getStringValueNotNull(dataObj, "url");
                                    // usageData is kept as its serialized JSON text, or null when
                                    // it is absent or not an object.
                                    branchesFeedLayoutItemDataInner.mUsageData = dataObj.optJSONObject("usageData") != null ? dataObj.optJSONObject("usageData").toString() : null;

                                    branchesFeedLayoutItemData.mData = branchesFeedLayoutItemDataInner;
                                }

                                branchesFeedLayoutItemData.mTitle = ParseUtils.getStringValueNotNull(layoutItem, "title");

                                branchesFeedLayoutItemData.mType = ParseUtils.getStringValueNotNull(layoutItem, "type");

                                branchesFeedLayoutItemData.mCPType = ParseUtils.getStringValueNotNull(layoutItem, "cpType");

                                branchesFeedItem.mLayoutItemsArray.add(branchesFeedLayoutItemData);
                            }
                        }
                        catch (JSONException e) {

                        }
                    }

                }

                // Buttons follow the layout-item parsing but never set cpType, so getCPType on a
                // button returns null.
                JSONArray buttonsItems = jsonObject.optJSONArray("buttons");
                if (buttonsItems != null) {
                    branchesFeedItem.mBottomButtonsArray = new ArrayList<>();
                    for (int i = 0; i < buttonsItems.length(); i++) {
                        try {
                            JSONObject buttonItemJSON = buttonsItems.getJSONObject(i);
                            if (buttonItemJSON != null){
                                BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl branchesFeedButtonItemData = new BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl();

                                JSONObject iconObj = buttonItemJSON.optJSONObject("icon");
                                if (iconObj != null){
                                    branchesFeedButtonItemData.mIcon = ParseUtils.getStringValueNotNull(iconObj, "url");
                                }

                                JSONObject dataObj = buttonItemJSON.optJSONObject("data");
                                if (dataObj != null){
                                    BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl.BranchesFeedLayoutItemDataInnerImpl branchesFeedLayoutItemDataInner = new BranchesFeedItemDataImpl.BranchesFeedLayoutItemDataImpl.BranchesFeedLayoutItemDataInnerImpl();

                                    branchesFeedLayoutItemDataInner.mUrl = ParseUtils.getStringValueNotNull(dataObj, "url");
                                    branchesFeedLayoutItemDataInner.mUsageData = dataObj.optJSONObject("usageData") != null ? dataObj.optJSONObject("usageData").toString() : null;

                                    branchesFeedButtonItemData.mData = branchesFeedLayoutItemDataInner;
                                }
                                branchesFeedButtonItemData.mTitle = ParseUtils.getStringValueNotNull(buttonItemJSON, "title");
                                branchesFeedButtonItemData.mType = ParseUtils.getStringValueNotNull(buttonItemJSON, "type");

                                branchesFeedItem.mBottomButtonsArray.add(branchesFeedButtonItemData);
                            }
                        }
                        catch (JSONException e) {

                        }
                    }
                }
            }

            return branchesFeedItem;
        }

        @Override
        public int getNumberOfItemsWithKnownLocation() {
            return mNumberOfItemsWithKnownLocation;
        }

        @Override
        public void calculateDistanceOfItemsFromMe() {
            mNumberOfItemsWithKnownLocation = 0;
            int count = getFeedItemsCount();
            // The loop runs from last to first; each item is handled independently, so the order
            // does not change the count or the distances.
            for (int i = count-1; i >= 0 ; i--) {
                IBranchesFeedItemData itemData = getFeedItem(i);
                if (itemData.getMap() == null || itemData.getMap().getLat() == null || itemData.getMap().getLong() == null){
                    continue;
                }
                mNumberOfItemsWithKnownLocation++;
                // Looks up ILocation through the Injector for each located item and stores the
                // result on the item's map object.
                itemData.getMap().setDistanceFromMe(Injector.getInstance().inject(ILocation.class).getDistanceFromMyLocation(itemData.getMap().getLong(), itemData.getMap().getLat()));
            }
        }

        @Override
        public String getListId() {
            return mListId;
        }

        /**
         * Plain holder filled field by field by parseItem; getters return the stored objects and
         * lists directly, and unparsed sections return null.
         */
        private static class BranchesFeedItemDataImpl implements IBranchesFeedItemData{

            private String mId;
            private String mName;
            private String mAlias;
            private String mDefaultImage;
            private IBranchesFeedItemImagesData mImages;
            private IBranchesFeedItemMapData mMap;
            private OpeningTime mOpeningTime;
            private ArrayList<IBranchesFeedLayoutItemData> mLayoutItemsArray;
            private ArrayList<IBranchesFeedLayoutItemData> mBottomButtonsArray;

            @Override
            public String getId() {
                return mId;
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getAlias() {
                return mAlias;
            }

            @Override
            public String getDefaultImage() {
                return mDefaultImage;
            }

            @Override
            public IBranchesFeedItemImagesData getImages() {
                return mImages;
            }

            @Override
            public OpeningTime getBranchesOpeningTime() {
                return mOpeningTime;
            }

            @Override
            public ArrayList<IBranchesFeedLayoutItemData> getLayoutItemsArray() {
                return mLayoutItemsArray;
            }

            @Override
            public ArrayList<IBranchesFeedLayoutItemData> getBottomButtonsArray() {
                return mBottomButtonsArray;
            }

            @Override
            public IBranchesFeedItemMapData getMap() {
                return mMap;
            }

            private static class BranchesFeedItemImagesDataImpl implements IBranchesFeedItemImagesData{

                private String mMainImageUrl;
                private String mThumbnailUrl;
                /**
                 * Holds only non-empty gallery URLs, in JSON order; null when images had no
                 * gallery array.
                 */
                private ArrayList<String> mGalleryArray;

                @Override
                public String getMainImageUrl() {
                    return mMainImageUrl;
                }

                @Override
                public String getThumbnailUrl() {
                    return mThumbnailUrl;
                }

                @Override
                public ArrayList<String> getGalleryArray() {
                    return mGalleryArray;
                }
            }

            private static class BranchesFeedItemMapDataImpl implements IBranchesFeedItemMapData{

                private String mAddress;
                /**
                 * Boxed so that an absent or non-numeric coordinate is null rather than NaN or 0.
                 */
                private Double mLat;
                private Double mLong;
                private String mTitle;
                /**
                 * Null until a distance is computed, which happens only when both coordinates are
                 * present.
                 */
                private Float mDistanceFromMe;

                @Override
                public String getAddress() {
                    return mAddress;
                }

                @Override
                public Double getLat() {
                    return mLat;
                }

                @Override
                public Double getLong() {
                    return mLong;
                }

                @Override
                public void setDistanceFromMe(Float distance) {
                    mDistanceFromMe = distance;
                }

                @Override
                public Float getDistanceFromMe() {
                    return mDistanceFromMe;
                }

                @Override
                public String getTitle() {
                    return mTitle;
                }
            }

            private static class BranchesFeedLayoutItemDataImpl implements IBranchesFeedLayoutItemData{

                private String mIcon;
                private String mTitle;
                private String mType;
                /**
                 * Filled only for layout items; buttons leave it null.
                 */
                public String mCPType;
                private IBranchesFeedLayoutItemDataInner mData;

                @Override
                public String getIcon() {
                    return mIcon;
                }

                @Override
                public String getTitle() {
                    return mTitle;
                }

                @Override
                public String getType() {
                    return mType;
                }

                @Override
                public String getCPType() {
                    return mCPType;
                }

                @Override
                public IBranchesFeedLayoutItemDataInner getData() {
                    return mData;
                }

                private static class BranchesFeedLayoutItemDataInnerImpl implements IBranchesFeedLayoutItemDataInner{

                    private String mUrl;
                    /**
                     * Serialized JSON text of the usageData object, not a parsed structure.
                     */
                    private String mUsageData;

                    @Override
                    public String getUrl() {
                        return mUrl;
                    }

                    @Override
                    public String getUsageData() {
                        return mUsageData;
                    }
                }

            }

        }

        /**
         * Orders items by distance ascending. A missing map or distance counts as Float.MAX_VALUE,
         * so distances 5.0, unknown, 2.0 sort as 2.0, 5.0, unknown, and two unknown items compare
         * equal.
         */
        public static class DistanceComparator implements Comparator<IBranchesFeedItemData> {
            @Override
            public int compare(IBranchesFeedItemData lhs, IBranchesFeedItemData rhs) {
                Float d1 = lhs.getMap() == null ? Float.MAX_VALUE :
                        lhs.getMap().getDistanceFromMe() == null ? Float.MAX_VALUE : lhs.getMap().getDistanceFromMe();
                // Same rule as for lhs, written as one condition.
                Float d2 = rhs.getMap() == null  || rhs.getMap().getDistanceFromMe() == null ? Float.MAX_VALUE : rhs.getMap().getDistanceFromMe();
                return d1.compareTo(d2);
            }
        }
    }
}
