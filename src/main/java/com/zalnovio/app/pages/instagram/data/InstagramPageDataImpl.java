/*
 * Turns page JSON into Instagram feed objects that request either a photo album or a list of
 * related users and parse the reply into a header plus a list of items. The page builds one feed
 * per feed JSON, or copies one from another feed. Each feed picks its mode from whether a relation
 * type was set: with one it requests the users service, without one the photos service. The
 * matching response handler is created once per mode and shared by all feeds. Photo items keep raw
 * likes and comments arrays until the caller asks for them to be parsed into user items.
 */
package com.zalnovio.app.pages.instagram.data;

import android.text.TextUtils;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data whose feeds are InstagramFeedDataImpl objects; the base class decides when feed JSON
 * is turned into feeds through buildContentData.
 */
public class InstagramPageDataImpl extends PageDataImpl<IInstagramPageData.IInstagramFeedData> implements IInstagramPageData {
    private static final String TAG = "InstagramPageDataImpl";

    public InstagramPageDataImpl(JSONObject pageDataJson) {
        super(pageDataJson);
    }

    public InstagramPageDataImpl(InstagramPageDataImpl source) {
        super(source);
    }

    @Override
    protected IInstagramFeedData buildContentData(JSONObject feedJson) {
        // A null feed JSON yields a null feed rather than an empty one, so callers of the base
        // class must accept null entries.
        IInstagramFeedData newInstagramFeed = null;
        if(feedJson != null){
            newInstagramFeed = new InstagramFeedDataImpl(feedJson);
        }
        return newInstagramFeed;
    }

    @Override
    public IInstagramFeedData createFeed(IInstagramFeedData feedData) {
        // Copies the feed through the interface getters, so only title, type, user name and extra
        // info are carried over. Relation type and header are not copied, so a copy starts in
        // photos mode.
        IInstagramFeedData feedDataImpl = null;
        if(feedData != null){
            feedDataImpl = new InstagramFeedDataImpl(feedData);
        }
        return feedDataImpl;
    }

    @Override
    public IInstagramPageData cloneData(IInstagramFeedData feedData) {
        // Copies this page with the copy constructor and then adds the given feed to the copy,
        // leaving this page's feeds unchanged.
        InstagramPageDataImpl instagramPageData = new InstagramPageDataImpl(this);
        instagramPageData.addFeed(feedData);
        return instagramPageData;
    }

    /**
     * A feed with two modes chosen by isUsersContent: photo album (the default) or related users
     * (after setRelationType). The mode decides the service key, the request parameters and the
     * response handler, so those three always agree.
     */
    private static class InstagramFeedDataImpl extends PageFeedImpl<IInstagramHeader, IInstagramFeedItemData> implements IInstagramFeedData {
        /**
         * Service map keys returned by getServiceMapKey, one per mode.
         */
        private static final String PHOTOS_SERVICE_NAME = "CMS_PHOTOS_GET";
        private static final String INSTAGRAM_USERS_SERVICE_NAME = "CMS_USERS_GET";
        /**
         * Keys used both to read the feed JSON and to write request parameters; "type" and
         * "userName" are read in the constructor and sent again in photos mode.
         */
        private static final String EXTRA_INFO_KEY = "extraInfo";
        private static final String PARAMS_TYPE_KEY = "type";
        private static final String PARAMS_USERNAME_KEY = "userName";
        private static final String SOCIAL_INFO_KEY = "socialInfo";

        private static final String TITLE_KEY = "title";
        private static final String ID_KEY = "id";
        private static final String ALBUM_NAME_KEY = "albumName";
        private static final String TOTAL_PHOTOS_KEY = "totalPhotos";
        private static final String PHOTOS_KEY = "photos";

        private static final String OWNER_KEY = "owner";
        private static final String USERNAME_KEY = "username";
        private static final String PROFILE_PICTURE_URL = "profilePictureUrl";
        private static final String DISPLAY_NAME_KEY = "displayName";
        private static final String META_KEY = "meta";
        private static final String TOTAL_FOLLOWERS_KEY = "totalFollowers";
        private static final String TOTAL_FOLLOWS_KEY = "totalFollows";

        private static final String LARGE_IMAGE_KEY = "largeImage";
        private static final String MEDIUM_IMAGE_KEY = "mediumImage";
        private static final String SMALL_IMAGE_KEY = "smallImage";
        private static final String DESCRIPTION_KEY = "description";
        private static final String ADDITIONAL_INFO_KEY = "additionalInfo";

        private static final String COMMENTS_KEY = "comments";
        private static final String USER_KEY = "user";
        private static final String TOTAL_COMMENTS_KEY = "totalComments";
        private static final String LIKES_KEY = "likes";
        private static final String LIKE_USERS_KEY = "likeUsers";
        private static final String PHOTO_TIME_KEY = "photoTime";

        /**
         * Keys for the users reply. The relations array's first object holds the user list under
         * "Value".
         */
        private static final String RELATIONS_KEY = "relations";
        private static final String PARAMS_PROVIDER_KEY = "provider";
        private static final String PARAMS_USERID_KEY = "userId";
        private static final String PARAMS_RELATION_TYPE_KEY = "relationType";
        private static final String AMS_USERNAME_KEY = "userName";
        private static final String VALUE_KEY = "Value";
        private static final String AMS_TYPE_KEY = "type";
        private static final String AMS_TITLE_KEY = "title";

        /**
         * Handlers are static and lazily built on first use, one per mode. They reference only
         * constants, never instance fields, so one instance can parse replies for every feed of
         * that mode.
         */
        private static IResponseHandler<IInstagramHeader, IInstagramFeedItemData> sParseHandler;
        private static IResponseHandler<IInstagramHeader, IInstagramFeedItemData> sUsersParseHandler;

        /**
         * Sent as "type" in photos mode and as "provider" in users mode.
         */
        private String mType;
        private JSONObject mExtraInfo;
        /**
         * Sent as "userName" in photos mode and as "userId" in users mode; setUserName lets the
         * caller change the target before the next request.
         */
        private String mUserName;
        /**
         * Null means photos mode; any non-null value, even an empty string, switches the feed to
         * users mode.
         */
        private String mRelationType;

        public InstagramFeedDataImpl(JSONObject feedJson) {
            super(feedJson);
            if(feedJson != null){
                // Values are read with ParseUtils.getStringValueNotNull. A missing extraInfo
                // object is replaced by an empty one so getParams can serialize it.
                mTitle = ParseUtils.getStringValueNotNull(feedJson, TITLE_KEY);
                mType = ParseUtils.getStringValueNotNull(feedJson, PARAMS_TYPE_KEY);
                mUserName = ParseUtils.getStringValueNotNull(feedJson, PARAMS_USERNAME_KEY);
                mExtraInfo = feedJson.optJSONObject(EXTRA_INFO_KEY);
                if (mExtraInfo == null)
                    mExtraInfo = new JSONObject();
            }
            // The header starts empty; the photos handler builds a filled header from each reply,
            // while the users handler returns null for it.
            mHeaderData = new InstagramHeaderImpl();
        }

        /**
         * Builds a feed from another feed's getters. The base receives null JSON, no header is
         * created here, and the extra info object is taken as returned by the source's getter.
         */
        public InstagramFeedDataImpl(IInstagramFeedData feedData) {
            super(null);
            mTitle = feedData.getTitle();
            mType = feedData.getType();
            mUserName = feedData.getUserName();
            mExtraInfo = feedData.getExtraInfo();
        }

        @Override
        protected String getServiceMapKey(){
            // For example, after setRelationType("followers") the key is CMS_USERS_GET; with no
            // relation type it is CMS_PHOTOS_GET.
            return isUsersContent() ? INSTAGRAM_USERS_SERVICE_NAME : PHOTOS_SERVICE_NAME;
        }

        @Override
        protected void getParams(JSONObject params) throws JSONException {
            // Users mode sends the same two fields under the users service's names plus the
            // relation type. Photos mode sends them as "type" and "userName".
            if (isUsersContent()) {
                params.put(PARAMS_PROVIDER_KEY, mType);
                params.put(PARAMS_USERID_KEY, mUserName);
                params.put(PARAMS_RELATION_TYPE_KEY, mRelationType);
            } else {
                params.put(PARAMS_TYPE_KEY, mType);
                params.put(PARAMS_USERNAME_KEY, mUserName);
            }
            // Extra info is sent in both modes as a JSON string, not as a nested object.
            params.put(EXTRA_INFO_KEY, mExtraInfo.toString());
        }

        @Override
        public boolean isMissingData() {
            //content is always defined
            return false;
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public JSONObject getExtraInfo() {
            return mExtraInfo;
        }

        @Override
        public String getUserName() {
            return mUserName;
        }

        @Override
        public void setRelationType(String relationType) {
            mRelationType = relationType;
        }

        @Override
        public void setUserName(String userName) {
            mUserName = userName;
        }

        /**
         * The only mode test; every mode-dependent method goes through it.
         */
        private boolean isUsersContent() {
            return mRelationType != null;
        }

        @Override
        public IResponseHandler<IInstagramHeader, IInstagramFeedItemData> getResponseHandler(){
            // Raw type so that either shared handler can be assigned before it is returned.
            IResponseHandler pageFeed;
            if (isUsersContent()) {
                if(sUsersParseHandler == null){
                    sUsersParseHandler = new IResponseHandler<IInstagramHeader, IInstagramFeedItemData>(){
                        @Override
                        protected Pair<IInstagramHeader, List<IInstagramFeedItemData>> parseResult(JSONObject result, IInstagramHeader previousHeader) {
                            List<IInstagramFeedItemData> feedItemsList = null;
                            JSONArray itemsJsonArr = null;

                            // Users are read only from the first element of "relations"; any later
                            // elements are ignored.
                            JSONArray relationsArray = result.optJSONArray(RELATIONS_KEY);
                            if (relationsArray != null && relationsArray.length() > 0) {
                                JSONObject valuesJsonObject = relationsArray.optJSONObject(0);
                                if (valuesJsonObject != null)
                                    itemsJsonArr = valuesJsonObject.optJSONArray(VALUE_KEY);
                            }

                            // Three outcomes: no user array gives a null list, an empty array
                            // gives one blank placeholder item, and otherwise there is one item
                            // per element. For example, a Value array of three entries yields
                            // three items.
                            if (itemsJsonArr != null) {
                                int itemsArrLength = itemsJsonArr.length();
                                feedItemsList = new LinkedList<IInstagramFeedItemData>();
                                if (itemsArrLength > 0) {
                                    for (int i = 0; i < itemsArrLength; i++) {
                                        // A null array element is not skipped; parseItem turns it
                                        // into a blank item, so the list length always matches the
                                        // array length.
                                        JSONObject itemJson = itemsJsonArr.optJSONObject(i);
                                        IInstagramFeedItemData newItemData = parseItem(itemJson);
                                        feedItemsList.add(newItemData);
                                    }
                                } else {
                                    IInstagramFeedItemData newItemData = new InstagramFeedItemData();
                                    feedItemsList.add(newItemData);
                                }
                            }
                            // The users reply has no header, so null is paired with the list.
                            return new Pair<IInstagramHeader, List<IInstagramFeedItemData>>(null, feedItemsList);
                        }

                        private IInstagramFeedItemData parseItem(JSONObject itemJson) {
                            InstagramFeedItemData parsedItem = new InstagramFeedItemData();
                            if (itemJson != null) {
                                // A user item stores the username as its title, plus the picture
                                // URL and id; all other fields stay unset.
                                parsedItem.mTitle = ParseUtils.getStringValueNotNull(itemJson, USERNAME_KEY);
                                parsedItem.mProfilePictureUrl = ParseUtils.getStringValueNotNull(itemJson, PROFILE_PICTURE_URL);
                                parsedItem.mId = ParseUtils.getStringValueNotNull(itemJson, ID_KEY);
                            }
                            return parsedItem;
                        }
                    };
                }
                pageFeed = sUsersParseHandler;
            } else {
                if(sParseHandler == null) {
                    sParseHandler = new IResponseHandler<IInstagramHeader, IInstagramFeedItemData>() {
                        @Override
                        protected Pair<IInstagramHeader, List<IInstagramFeedItemData>> parseResult(JSONObject result, IInstagramHeader previousHeader) {
                            //CMS_PHOTOS_GET
                            List<IInstagramFeedItemData> feedItemsList = null;
                            // A fresh header is built from each reply; the previousHeader argument
                            // is not used.
                            InstagramHeaderImpl header = new InstagramHeaderImpl();
                            header.mAlbumName = ParseUtils.getStringValueNotNull(result, ALBUM_NAME_KEY);
                            // optInt yields 0 when a count is missing or not numeric, and so do
                            // the follower counts below.
                            header.mTotalPhotos = result.optInt(TOTAL_PHOTOS_KEY);
                            JSONObject owner = result.optJSONObject(OWNER_KEY);
                            // Owner fields are read only when an owner object is present; without
                            // one, the header's name and picture fields stay null and its follower
                            // counts 0.
                            if (owner != null) {
                                header.mProfilePictureUrl = ParseUtils.getStringValueNotNull(owner, PROFILE_PICTURE_URL);
                                header.mDisplayName = ParseUtils.getStringValueNotNull(owner, DISPLAY_NAME_KEY);
                                header.mUsername = ParseUtils.getStringValueNotNull(owner, USERNAME_KEY);
                                JSONObject meta = owner.optJSONObject(META_KEY);
                                if (meta != null) {
                                    header.mTotalFollowers = meta.optInt(TOTAL_FOLLOWERS_KEY);
                                    header.mTotalFollows = meta.optInt(TOTAL_FOLLOWS_KEY);
                                }
                            }

                            JSONArray itemsJsonArr = result.optJSONArray(PHOTOS_KEY);
                            // A missing "photos" array gives a null list; an empty array gives one
                            // blank placeholder item. If the array has elements but every one is
                            // dropped by parseItem, the list is empty with no placeholder.
                            if (itemsJsonArr != null) {
                                int itemsArrLength = itemsJsonArr.length();
                                feedItemsList = new LinkedList<IInstagramFeedItemData>();
                                if (itemsArrLength > 0) {
                                    for (int i = 0; i < itemsArrLength; i++) {
                                        JSONObject itemJson = itemsJsonArr.optJSONObject(i);
                                        IInstagramFeedItemData newItemData = parseItem(itemJson);
                                        // parseItem returns null for photos without any image,
                                        // which are skipped here. For example, five photos, two of
                                        // them with no image URLs, give three items.
                                        if (newItemData != null)
                                            feedItemsList.add(newItemData);
                                    }
                                } else {
                                    IInstagramFeedItemData newItemData = new InstagramFeedItemData();
                                    feedItemsList.add(newItemData);
                                }
                            }
                            return new Pair<IInstagramHeader, List<IInstagramFeedItemData>>(header, feedItemsList);
                        }

                        private IInstagramFeedItemData parseItem(JSONObject itemJson) {
                            InstagramFeedItemData parsedItem = new InstagramFeedItemData();
                            if (itemJson != null) {
                                // Photo items copy id, title, description and the three image
                                // URLs, so both getLargestImage and getThumbnailImage can fall
                                // back across sizes.
                                parsedItem.mId = ParseUtils.getStringValueNotNull(itemJson, ID_KEY);
                                parsedItem.mTitle = ParseUtils.getStringValueNotNull(itemJson, TITLE_KEY);
                                parsedItem.mDescription = ParseUtils.getStringValueNotNull(itemJson, DESCRIPTION_KEY);
                                parsedItem.mPhotoLargeImage = ParseUtils.getStringValueNotNull(itemJson, LARGE_IMAGE_KEY);
                                parsedItem.mPhotoMediumImage = ParseUtils.getStringValueNotNull(itemJson, MEDIUM_IMAGE_KEY);
                                parsedItem.mPhotoSmallImage = ParseUtils.getStringValueNotNull(itemJson, SMALL_IMAGE_KEY);
                                // An item is dropped only when all three image URLs are empty; one
                                // non-empty size is enough to keep it.
                                if (parsedItem.mPhotoLargeImage.length() == 0 &&
                                        parsedItem.mPhotoMediumImage.length() == 0 && parsedItem.mPhotoSmallImage.length() == 0) {
                                    // this item lacks pictures, should not be displayed
                                    parsedItem = null;
                                } else {
                                    // A missing photo time is stored as 0 rather than failing the
                                    // item.
                                    parsedItem.mPhotoTimeInMilliseconds = itemJson.optLong(PHOTO_TIME_KEY, 0);
                                    JSONObject additionalInfo = itemJson.optJSONObject(ADDITIONAL_INFO_KEY);
                                    if (additionalInfo != null) {
                                        // Comments and likes are stored as raw arrays here and
                                        // parsed into items only when parseComments or parseLikes
                                        // is called.
                                        parsedItem.mCommentsObject = additionalInfo.optJSONArray(COMMENTS_KEY);
                                        parsedItem.mTotalComments = additionalInfo.optInt(TOTAL_COMMENTS_KEY);

                                        JSONObject likes = additionalInfo.optJSONObject(LIKES_KEY);
                                        if (likes != null) {
                                            // The like count is read from a "likes" field nested
                                            // inside the "likes" object, and the liking users from
                                            // "likeUsers" in the same object.
                                            parsedItem.mTotalLikes = likes.optInt(LIKES_KEY);
                                            parsedItem.mLikesObject = likes.optJSONArray(LIKE_USERS_KEY);
                                        }
                                    }
                                    // getJSONObject throws when socialInfo is missing or not an
                                    // object. The failure is logged, the item is kept and its
                                    // social info stays null.
                                    try {
                                        parsedItem.mSocialInfo = SocialInfo.build(itemJson.getJSONObject(SOCIAL_INFO_KEY));
                                    } catch (JSONException e) {
                                        Utils.Log.e(TAG, "Failed to build SocialInfo object", e);
                                    }
                                }
                            }
                            return parsedItem;
                        }
                    };
                }
                pageFeed = sParseHandler;
            }
            return pageFeed;
        }

        /**
         * Album header filled only by the photos handler; unset counts read as 0.
         */
        private static class InstagramHeaderImpl implements IInstagramHeader{

            private String mDisplayName;
            private String mUsername;
            private String mAlbumName;
            private String mProfilePictureUrl;
            private int mTotalPhotos;
            private int mTotalFollowers;
            private int mTotalFollows;

            @Override
            public String getDisplayName() {
                return mDisplayName;
            }

            @Override
            public String getUsername() {
                return mUsername;
            }

            @Override
            public String getAlbumName() {
                return mAlbumName;
            }

            @Override
            public String getProfilePictureUrl() {
                return mProfilePictureUrl;
            }

            @Override
            public int getTotalPhotos() {
                return mTotalPhotos;
            }

            @Override
            public int getTotalFollowers() {
                return mTotalFollowers;
            }

            @Override
            public int getTotalFollows() {
                return mTotalFollows;
            }
        }

        /**
         * One item type serves three uses: a photo (image URLs, counts, raw likes and comments), a
         * related user (title, id, picture), and a like or comment author built by parseUserItem
         * (names, picture, id, and comment text for comments).
         */
        private static class InstagramFeedItemData implements IInstagramFeedItemData{
            /**
             * Key of a comment's text inside each comment object.
             */
            private static final String TEXT_KEY = "text";

            private String mTitle;
            private String mId;
            private String mUsername;
            private String mDisplayName;
            private String mDescription;
            private String mProfilePictureUrl;
            private String mPhotoLargeImage;
            private String mPhotoMediumImage;
            private String mPhotoSmallImage;
            private String mComment;
            private int mTotalComments;
            private int mTotalLikes;
            /**
             * Milliseconds value copied from "photoTime"; stays 0 when absent.
             */
            private long mPhotoTimeInMilliseconds = 0;

            private SocialInfo mSocialInfo;
            /**
             * Raw arrays waiting to be parsed; each is set to null once parsed, which marks that
             * its list has been built.
             */
            private JSONArray mCommentsObject;
            private JSONArray mLikesObject;
            /**
             * Stay null until the matching parse method runs on a non-null raw array.
             */
            private LinkedList<IInstagramFeedItemData> mCommentsItemsList;
            private LinkedList<IInstagramFeedItemData> mLikesItemsList;

            //helper for parsing likes object
            @Override
            public void parseLikes(){
                // Runs at most once with effect: the raw array is cleared after parsing, so later
                // calls keep the existing list. If the item had no likes array, the list stays
                // null.
                if(mLikesObject != null){
                    int itemsArrLength = mLikesObject.length();
                    mLikesItemsList = new LinkedList<IInstagramFeedItemData>();

                    // Every element, null or not, becomes one user item, so the list size equals
                    // the array length.
                    for(int i = 0; i< itemsArrLength; i++){
                        JSONObject itemJson = mLikesObject.optJSONObject(i);
                        InstagramFeedItemData newItemData = parseUserItem(itemJson);
                        mLikesItemsList.add(newItemData);
                    }

                    mLikesObject = null;
                }
            }

            //helper for parsing comments object
            @Override
            public void parseComments(){
                // Same one-shot pattern as parseLikes: the raw array is cleared after parsing, so
                // later calls keep the existing list, and the list stays null if there was no
                // comments array.
                if(mCommentsObject != null){
                    int itemsArrLength = mCommentsObject.length();
                    mCommentsItemsList = new LinkedList<IInstagramFeedItemData>();

                    for(int i = 0; i< itemsArrLength; i++){
                        JSONObject itemJson = mCommentsObject.optJSONObject(i);
                        // The author is read from the nested "user" object and the comment text
                        // from the comment object itself.
                        JSONObject commentUser = itemJson.optJSONObject(USER_KEY);
                        InstagramFeedItemData newItemData = parseUserItem(commentUser);
                        newItemData.mComment = ParseUtils.getStringValueNotNull(itemJson, TEXT_KEY);
                        mCommentsItemsList.add(newItemData);
                    }

                    mCommentsObject = null;
                }
            }

            /**
             * Builds an author item holding display name, picture URL, username and id; title and
             * image fields stay null.
             */
            private InstagramFeedItemData parseUserItem(JSONObject itemJson){
                InstagramFeedItemData newItemData = new InstagramFeedItemData();
                newItemData.mDisplayName = ParseUtils.getStringValueNotNull(itemJson, DISPLAY_NAME_KEY);
                newItemData.mProfilePictureUrl = ParseUtils.getStringValueNotNull(itemJson, PROFILE_PICTURE_URL);
                newItemData.mUsername = ParseUtils.getStringValueNotNull(itemJson, USERNAME_KEY);
                newItemData.mId = ParseUtils.getStringValueNotNull(itemJson, ID_KEY);
                return newItemData;
            }

            @Override
            public LinkedList<IInstagramFeedItemData> getLikesItemsList() {
                return mLikesItemsList;
            }

            @Override
            public LinkedList<IInstagramFeedItemData> getCommentsItemsList() {
                return mCommentsItemsList;
            }

            @Override
            public String getUsername() {
                return mUsername;
            }

            @Override
            public String getDisplayName() {
                return mDisplayName;
            }

            @Override
            public SocialInfo getSocialInfo() {
                return mSocialInfo;
            }

            @Override
            public String getDescription() {
                return mDescription;
            }

            @Override
            public String getProfilePictureUrl() {
                return mProfilePictureUrl;
            }

            @Override
            public long getTimeInMilliSeconds() {
                return mPhotoTimeInMilliseconds;
            }

            @Override
            public String getTitle() {
                return mTitle;
            }

            @Override
            public String getLargestImage() {
                // Prefers large, then medium, then small. For example, large "", medium "m.jpg",
                // small "s.jpg" returns "m.jpg". The small URL is returned even when it is empty.
                return !TextUtils.isEmpty(mPhotoLargeImage) ? mPhotoLargeImage : !TextUtils.isEmpty(mPhotoMediumImage) ? mPhotoMediumImage : mPhotoSmallImage;
            }

            @Override
            public String getThumbnailImage() {
                // Prefers medium, then large, then small. For example, medium "", large "L.jpg"
                // returns "L.jpg". On user items, where no image is set, this returns null.
                return !TextUtils.isEmpty(mPhotoMediumImage) ? mPhotoMediumImage : !TextUtils.isEmpty(mPhotoLargeImage) ? mPhotoLargeImage : mPhotoSmallImage;
            }

            @Override
            public String getId() {
                return mId;
            }

            @Override
            public int getTotalLikes() {
                return mTotalLikes;
            }

            @Override
            public int getTotalComments() {
                return mTotalComments;
            }

            @Override
            public String getComment() {
                return mComment;
            }
        }

    }
}
