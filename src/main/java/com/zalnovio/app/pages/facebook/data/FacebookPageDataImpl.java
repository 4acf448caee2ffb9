/*
 * Turns the JSON for a Facebook page into a feed of posts, each post into a feed of comments, and
 * each comment into a small read-only record. The outer class hands each feed JSON to
 * FacebookFeedImpl, which builds the request for the posts service from its account name and post
 * source. Its response handler turns the reply into a header and a list of
 * FacebookFeedItemDataImpl posts. Each post in turn loads its comments from a second service and
 * can fetch its like count from a third. The posts' comment handler writes the reported total back
 * into the post's header adapter.
 */
package com.zalnovio.app.pages.facebook.data;

import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.data.PageFeedImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data whose contents are Facebook feeds; PageDataImpl calls buildContentData for each feed
 * JSON it holds.
 */
public class FacebookPageDataImpl extends PageDataImpl<IFacebookPageData.IFacebookFeedData> implements
		IFacebookPageData {

	public FacebookPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);
	}

	@Override
	protected IFacebookFeedData buildContentData(JSONObject feedJson) {
		// A null feed JSON yields a null content rather than an empty feed.
		FacebookFeedImpl facebookFeed = null;
		if (feedJson != null){
			facebookFeed = new FacebookFeedImpl(feedJson);
		}
		return facebookFeed;
	}

	/**
	 * Plain header record; it has no setters because only the enclosing classes fill its fields
	 * directly, in the feed constructor and the response handler.
	 */
	public static class FacebookHeaderEntry implements IFacebookHeader {

		private String mTitle;
		private String mCategory;
		private IPageData.IUser mUser;
		private String mPicture;
		private int mLikesCount;

		@Override
		public IPageData.IUser getUser() {
			return mUser;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getPicture() {
			return mPicture;
		}

		@Override
		public String getCategory() {
			return mCategory;
		}

		@Override
		public int getLikesCount() {
			return mLikesCount;
		}
	}

	/**
	 * One Facebook page feed: it supplies the service key and request parameters, and its shared
	 * handler parses each reply into a header and posts.
	 */
	public static class FacebookFeedImpl extends
			PageFeedImpl<IFacebookHeader, IFacebookFeedItemData> implements
			IFacebookFeedData {

		private static final String PARAM_USER_NAME = "pageName";
		private static final String PARAM_EXTRA_INFO = "extraInfo";

		private static final String KEY_FEED_NAME = "name";
		private static final String KEY_FEED_PICTURE = "picture";
		private static final String KEY_ITEMS_ARR = "data";
		private static final String FACEBOOK_SERVICE_NAME_DATA = "CMS_FACEBOOK_DATA_GET";
		private static final String FEED_USERNAME_KEY = "user";
		private static final String FEED_POST_SOURCE_KEY = "postsSource";

		/**
		 * One handler is shared by every feed instance; this works because parseResult reads only
		 * its two arguments and holds no per-feed state.
		 */
		private static IResponseHandler<IFacebookHeader, IFacebookFeedItemData> sParseHandler = null;

		private IPageData.IUser mUser = null;
		private String mPostSource = null;

		/**
		 * The feed JSON carries the account to query under "user" and the kind of posts under
		 * "postsSource".
		 */
		public FacebookFeedImpl(JSONObject feedJson) {
			super(feedJson);
			mUser = new FacebookUserImpl();
			if (feedJson != null){
				((FacebookUserImpl) mUser).setAccountName(ParseUtils
						.getStringValueNotNull(feedJson, FEED_USERNAME_KEY));
				mPostSource = ParseUtils.getStringValueNotNull(feedJson,
						FEED_POST_SOURCE_KEY);
			}
			// Seeds a header that holds only the user, so the first parse already has a previous
			// header whose account name it can reuse.
			FacebookHeaderEntry header = new FacebookHeaderEntry();
			header.mUser = mUser;
			mHeaderData = header;
		}

		@Override
		protected String getServiceMapKey() {
			return FACEBOOK_SERVICE_NAME_DATA;
		}

		@Override
		public IPageData.IUser getUser() {
			return mUser;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// For account "acme" and post source "posts", this sends pageName "acme" and extraInfo
			// as the string {"type":"posts"}; putOpt skips a null source, which leaves extraInfo
			// as "{}".
			JSONObject extraInfo = new JSONObject();
			params.put(PARAM_USER_NAME, mUser.getAccountName());
			extraInfo.putOpt("type", mPostSource);
			params.put(PARAM_EXTRA_INFO, extraInfo.toString());
		}

		@Override
		public IResponseHandler<IFacebookHeader, IFacebookFeedItemData> getResponseHandler() {
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<IFacebookHeader, IFacebookFeedItemData>() {

					// Builds a fresh header for each reply. It keeps the account name from the
					// previous header and takes the display name and picture from the reply,
					// falling back to the previous user's values.
					@Override
					protected Pair<IFacebookHeader, List<IFacebookFeedItemData>> parseResult(
							JSONObject result, IFacebookHeader previousHeader) {
						List<IFacebookFeedItemData> feedItemsList = null;
						FacebookHeaderEntry facebookHeader = new FacebookHeaderEntry();
						facebookHeader.mCategory = ParseUtils
								.getStringValueNotNull(result, "category");
						facebookHeader.mTitle = ParseUtils
								.getStringValueNotNull(result,
										KEY_FEED_NAME);
						// When the reply has no picture, a large-picture address on the Facebook
						// graph service is built from the page title.
						facebookHeader.mPicture = ParseUtils
								.getStringValueNotNull(
										result,
										KEY_FEED_PICTURE,
										"http://graph.facebook.com/"
												+ facebookHeader.mTitle
												+ "/picture?type=large");

						facebookHeader.mLikesCount = result.optInt("likes", 0);

						facebookHeader.mUser = new FacebookUserImpl(
								previousHeader.getUser().getAccountName(),
								ParseUtils.getStringValueNotNull(result,
										KEY_FEED_NAME, previousHeader.getUser()
												.getName()),
								ParseUtils.getStringValueNotNull(result,
										KEY_FEED_PICTURE, previousHeader
												.getUser().getImageUrl()));
						JSONArray itemsJsonArr = result
								.optJSONArray(KEY_ITEMS_ARR);
						// If the reply has no "data" array, the list stays null rather than empty.
						if (itemsJsonArr != null){
							int itemsArrLen = itemsJsonArr.length();
							feedItemsList = new LinkedList<IFacebookFeedItemData>();
							for (int i = 0; i < itemsArrLen; i++) {
								// Each post gets the newly built page user, which it uses only
								// when its own "from" block gives no usable name and image.
								IFacebookFeedItemData newItemData = new FacebookFeedItemDataImpl(
										itemsJsonArr.optJSONObject(i),
										facebookHeader.getUser());
								feedItemsList.add(newItemData);
							}
						}
						return new Pair<IFacebookHeader, List<IFacebookFeedItemData>>(
								facebookHeader, feedItemsList);
					}
				};
			}
			return sParseHandler;
		}

		/**
		 * This feed reports its id as its type; subtype, icon and background are null here.
		 */
		@Override
		public String getType() {
			return getId();
		}

		@Override
		public String getPageSubType() {
			return null;
		}

		@Override
		public String getLabel() {
			return getTitle();
		}

		@Override
		public String getIcon() {
			return null;
		}

		@Override
		public int getNumberOfContents() {
			return getFeedItemsCount();
		}

		/**
		 * Builds one channel per loaded post, in feed order. The list is rebuilt on each call, so
		 * it reflects items loaded up to that moment.
		 */
		@Override
		public List<IPageData.IPageContent.IChannel> getContentsTitle() {
			List<IPageData.IPageContent.IChannel> channels = new ArrayList<IPageData.IPageContent.IChannel>();
			int size = getFeedItemsCount();
			for (int i = 0; i < size; i++) {
				channels.add(getFeedItem(i).getChannel());
			}
			return channels;
		}

		@Override
		public IFacebookFeedItemData getContent(int index) {
			return getFeedItem(index);
		}

		@Override
		public IFacebookFeedItemData getCurrentContent() {
			return getCurrentFeedItem();
		}

		@Override
		public int getCurrentContentIndex() {
			return getCurrentItemIndex();
		}

		@Override
		public void setCurrentContentIndex(int contentIndex) {
			setCurrentItemIndex(contentIndex);
		}

		/**
		 * Navigation, layout and both orientations are always reported as 0 for this feed.
		 */
		@Override
		public int getContentsNavigation() {
			return 0;
		}

		@Override
		public int getLayout() {
			return 0;
		}

		@Override
		public String getCustomBackground() {
			return null;
		}

		@Override
		public int getOrientationHandset() {
			return 0;
		}

		@Override
		public int getOrientationTablet() {
			return 0;
		}

		@Override
		public boolean isMissingData() {
			return false;
		}

	}

	/**
	 * One post. It holds the post's fields parsed from JSON, and it is also a feed whose items are
	 * the post's comments, loaded from the comments service by post id.
	 */
	private static class FacebookFeedItemDataImpl extends
			PageFeedImpl<IFacebookFeedItemData, IFacebookCommentData> implements
			IFacebookFeedItemData {

		private static final String PARAM_USER_NAME = "userName";
		private static final String PARAM_POST_ID = "postId";

		private static final String KEY_ITEMS_ARR = "data";

		private static final String KEY_ITEM_IMAGE = "image";
		private static final String KEY_ITEM_DESCRIPTION = "description";
		private static final String KEY_ITEM_NAME = "name";
		private static final String KEY_ITEM_POST_ID = "id";
		private static final String KEY_ITEM_SOCIAL_INFO = "socialInfo";
		private static final String KEY_ITEM_FROM = "from";

		private static final String CMS_FACEBOOK_SERVICE_NAME_COMMENTS_GET = "CMS_FACEBOOK_COMMENTS_GET";
		private static final String CMS_FACEBOOK_SERVICE_NAME_LIKES_GET = "CMS_FACEBOOK_LIKES_GET";

		/**
		 * Shared by all posts. It keeps no post state, and it writes the comment total through the
		 * header that is passed to it.
		 */
		private static IResponseHandler<IFacebookFeedItemData, IFacebookCommentData> sParseHandler;

		private String mPostId;
		private SocialInfo mSocialInfo;
		private String mDescription;
		private String mPictureUrl;
		private String mPostMessage;
		private String mName;
		private String mLink;
		private boolean mIsCommentable;
		private String mObjectId;
		private boolean mIsLikable;
		/**
		 * The plus-sign flags come from "commentsPlusSign" and "likesPlusSign", default to false,
		 * and can be changed later through the setters.
		 */
		private boolean mCommentsPlusSign = false;
		private boolean mLikesPlusSign = false;
		private int mCommentsCount= 0;
		private int mLikesCount = 0;
		private String mType = "";
		private boolean mWasLiked = false;
		private long mTime = 0;
		private IPageData.IUser mUser = null;
		private String mVideoUrl = null;

		/**
		 * Reads all post fields from postData, which must not be null because optJSONObject is
		 * called on it directly. The defaultUser argument is the page user built by the feed
		 * handler.
		 */
		public FacebookFeedItemDataImpl(JSONObject postData,
				IPageData.IUser defaultUser) {
			super(postData);
			JSONObject shareInfoJson = postData
					.optJSONObject(KEY_ITEM_SOCIAL_INFO);
			mSocialInfo = null;
			if (shareInfoJson != null){
				mSocialInfo = SocialInfo.build(shareInfoJson);
			}
			// The post id and the object id are both read from the same "id" key; the former keys
			// the service calls, the latter gates liking and commenting.
			mPostId = ParseUtils.getStringValueNotNull(postData, KEY_ITEM_POST_ID);
			mDescription = ParseUtils.getStringValueNotNull(postData,KEY_ITEM_DESCRIPTION);
			mTime = postData.optLong("time", 0L);
			mTitle = ParseUtils.getStringValueNotNull(postData, KEY_ITEM_NAME);
			mWasLiked = postData.optBoolean("wasLiked", false);
			mType = ParseUtils.getStringValueNotNull(postData, "type");
			// The picture depends on the type. Video and link posts prefer "largeImage" and fall
			// back to "image" when it is blank. Photo posts use only "largeImage", and any other
			// type uses "image".
			if (mType.equals("video")) {
				mPictureUrl = ParseUtils.getStringValueNotNull(postData,
						"largeImage");
				if (Utils.Strings.isBlankString(mPictureUrl)) {
					mPictureUrl = ParseUtils.getStringValueNotNull(postData,
							KEY_ITEM_IMAGE);
				}
				// For videos the playable address is the post's "link"; every other type leaves
				// the video URL null.
				mVideoUrl = ParseUtils.getStringValueNotNull(postData, "link");
			}  else if (mType.equals("photo")) {
				mPictureUrl = ParseUtils.getStringValueNotNull(postData,
						"largeImage");
				mVideoUrl = null;
			} else if (mType.equals("link")) {
				mPictureUrl = ParseUtils.getStringValueNotNull(postData,
						"largeImage");
				if (Utils.Strings.isBlankString(mPictureUrl)) {
					mPictureUrl = ParseUtils.getStringValueNotNull(postData,
							KEY_ITEM_IMAGE);
				}
			} 
			else{
				mPictureUrl = ParseUtils.getStringValueNotNull(postData, KEY_ITEM_IMAGE);
				mVideoUrl=null;
			}
			
			mPostMessage = ParseUtils.getStringValueNotNull(postData,
					"message");
			mName = ParseUtils.getStringValueNotNull(postData,
					KEY_ITEM_NAME);
			mLink = ParseUtils.getStringValueNotNull(postData,
					"link");
			// Counts default to 0 when absent, while commentable and likable default to true, so a
			// post without those flags still allows both actions.
			mCommentsCount = postData.optInt("commentCount", 0);
			mCommentsPlusSign = postData.optBoolean("commentsPlusSign");
			mLikesPlusSign = postData.optBoolean("likesPlusSign");
			mLikesCount = postData.optInt("likesCount", 0);
			mIsCommentable = postData.optBoolean("commentable", true);
			mIsLikable = postData.optBoolean("likable", true);
			mObjectId = ParseUtils.getStringValueNotNull(postData, "id");;
			JSONObject fromJson = postData.optJSONObject(KEY_ITEM_FROM);
			// Passing null as the default lets the next check tell a missing image apart from an
			// empty one.
			String userImage = ParseUtils.getStringValueNotNull(fromJson,"image", null);
			String userName = ParseUtils.getStringValueNotNull(fromJson,"name", null);
			// When the image lookup yields null, a graph picture address is built from the
			// author's "from" id instead. That built string is never blank.
			if (userImage == null){
				userImage = "http://graph.facebook.com/"
						+ ParseUtils.getStringValueNotNull(fromJson,"id")
						+ "/picture?type=large";
			}
			// Because a missing image is replaced by a built address, the default user is chosen
			// only when the JSON gives a blank image and a blank name. Otherwise the author's name
			// serves as both display and account name.
			if (Utils.Strings.isBlankString(userImage) && Utils.Strings.isBlankString(userName)){
				mUser = defaultUser;
			} else {
				FacebookUserImpl user = new FacebookUserImpl();
				user.setImageUrl(userImage);
				user.setUserName(userName);
				user.setAccountName(userName);
				mUser = user;
			}

			// This header adapter stands in for the post while its comments are parsed. Almost
			// every call forwards to the post itself, so values read through it are live.
			mHeaderData = new IFacebookCommentsHeader() {

				@Override
				public void updateCommentsCount(int itemsCount) {
					// Lets the comments handler overwrite the post's comment count with the total
					// reported by the server.
					mCommentsCount = itemsCount;
				}

				@Override
				public IPageData.IUser getUser() {
					return FacebookFeedItemDataImpl.this.getUser();
				}

				@Override
				public int getLikesCount() {
					return FacebookFeedItemDataImpl.this.getLikesCount();
				}

				@Override
				public int getFeedItemsCount() {
					return FacebookFeedItemDataImpl.this.getFeedItemsCount();
				}

				@Override
				public String getDescription() {
					return FacebookFeedItemDataImpl.this.getDescription();
				}

				@Override
				public IFacebookFeedItemData getHeader() {
					// Returns the adapter itself, not the outer post, so callers that cast it back
					// to IFacebookCommentsHeader still succeed.
					return this;
				}

				@Override
				public IFacebookCommentData getFeedItem(int itemIndex) {
					return FacebookFeedItemDataImpl.this.getFeedItem(itemIndex);
				}

				@Override
				public IFacebookCommentData getCurrentFeedItem() {
					return FacebookFeedItemDataImpl.this.getCurrentFeedItem();
				}

				@Override
				public long getTimeInMilliSeconds() {
					return FacebookFeedItemDataImpl.this.getTimeInMilliSeconds();
				}

				@Override
				public int getCurrentItemIndex() {
					return FacebookFeedItemDataImpl.this.getCurrentItemIndex();
				}

				@Override
				public void setCurrentItemIndex(int itemIndex) {
					FacebookFeedItemDataImpl.this.setCurrentItemIndex(itemIndex);
				}

				@Override
				public SocialInfo getShareInfo() {
					return FacebookFeedItemDataImpl.this.getShareInfo();
				}

				@Override
				public void getFeedInitialItems(
						IPageData.IPageFeedData.IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentData> callback) {
					FacebookFeedItemDataImpl.this.getFeedInitialItems(callback);
				}

				@Override
				public String getPicture() {
					return FacebookFeedItemDataImpl.this.getPicture();
				}

				@Override
				public void refreshFeedItems(
						IPageData.IPageFeedData.IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentData> callback) {
					FacebookFeedItemDataImpl.this.refreshFeedItems(callback);
				}

				@Override
				public void getFeedNextItems(
						IPageData.IPageFeedData.IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentData> callback) {
					FacebookFeedItemDataImpl.this.getFeedNextItems(callback);
				}

				@Override
				public int getItemIndex(IFacebookCommentData item) {
					return FacebookFeedItemDataImpl.this.getItemIndex(item);
				}

				// Deleting a comment through the header has no effect.
				@Override
				public void deleteFeedItem(int index) {
					//not required
				}

				@Override
				public int getFilterType() {
					return FacebookFeedItemDataImpl.this.getFilterType();
				}

				@Override
				public void setFeedFilter(
						IPageData.IPageFeedData.FilterFeed<IFacebookCommentData> filterFeed) {
					FacebookFeedItemDataImpl.this.setFeedFilter(filterFeed);
				}

				@Override
				public int getSortType() {
					return FacebookFeedItemDataImpl.this.getSortType();
				}

				@Override
				public void setFeedSort(
						IPageData.IPageFeedData.ComparatorFeed<IFacebookCommentData> sortFeed) {
					FacebookFeedItemDataImpl.this.setFeedSort(sortFeed);
				}

				@Override
				public void refreshFeedSorting() {
					FacebookFeedItemDataImpl.this.refreshFeedSorting();
				}

				@Override
				public String getVideoUrl() {
					return FacebookFeedItemDataImpl.this.getVideoUrl();
				}

				@Override
				public IPageData.IPageContent.IChannel getChannel() {
					return FacebookFeedItemDataImpl.this.getChannel();
				}

				@Override
				public String getTitle() {
					return FacebookFeedItemDataImpl.this.getTitle();
				}

				@Override
				public String getMessage() {
					return FacebookFeedItemDataImpl.this.getMessage();
				}

				@Override
				public String getId() {
					return FacebookFeedItemDataImpl.this.getId();
				}

				@Override
				public JSONObject getCustomTranslation() {
					return FacebookFeedItemDataImpl.this.getCustomTranslation();
				}

				@Override
				public String getName() {
					return FacebookFeedItemDataImpl.this.getName();
				}

				@Override
				public boolean isMissingData() {
					return FacebookFeedItemDataImpl.this.isMissingData();
				}

				@Override
				public String getLink() {
					return FacebookFeedItemDataImpl.this.getLink();
				}

				@Override
				public String getObjectId() {
					return FacebookFeedItemDataImpl.this.getObjectId();
				}

				@Override
				public String getType() {
					return FacebookFeedItemDataImpl.this.getType();
				}

				@Override
				public boolean getIsCommentable() {
					return FacebookFeedItemDataImpl.this.getIsCommentable();
				}

				@Override
				public int getCommentsCount() {
					return FacebookFeedItemDataImpl.this.getCommentsCount();
				}

				@Override
				public void updateComment() {
					FacebookFeedItemDataImpl.this.updateComment();
				}

				@Override
				public boolean getCommentsPlusSign() {
					return FacebookFeedItemDataImpl.this.getCommentsPlusSign();
				}

				@Override
				public void setCommentsPlusSign(Boolean isPlus) {
					FacebookFeedItemDataImpl.this.setCommentsPlusSign(isPlus);
				}

				@Override
				public boolean getIsLikeable() {
					return FacebookFeedItemDataImpl.this.getIsLikeable();
				}

				@Override
				public boolean getLikesPlusSign() {
					return FacebookFeedItemDataImpl.this.getLikesPlusSign();
				}

				@Override
				public void setLikesPlusSign(Boolean isPlus) {
					FacebookFeedItemDataImpl.this.setLikesPlusSign(isPlus);
				}

				@Override
				public void getLikesCount(LikesCallback callback) {
					FacebookFeedItemDataImpl.this.getLikesCount(callback);
				}

				@Override
				public boolean wasLiked() {
					return FacebookFeedItemDataImpl.this.wasLiked();
				}

				@Override
				public void setWasLiked(boolean wasLiked) {
					FacebookFeedItemDataImpl.this.setWasLiked(wasLiked);
				}
			};

		}

		@Override
		public JSONObject getCustomTranslation() {
			return null;
		}

		@Override
		public IPageData.IUser getUser() {
			return mUser;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getTimeInMilliSeconds() {
			return mTime;
		}

		@Override
		public SocialInfo getShareInfo() {
			return mSocialInfo;
		}

		@Override
		public boolean isMissingData() {
			return false;
		}

		@Override
		public String getObjectId() {
			return mObjectId;
		}

		@Override
		public String getPicture() {
			return mPictureUrl;
		}
		
		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}

		@Override
		public String getMessage() {
			return mPostMessage;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getLink() {
			return mLink;
		}

		@Override
		public String getType() {
			return mType;
		}

		@Override
		public boolean getIsCommentable() {
			// Both actions require an object id, so a post parsed without an id refuses comments
			// and likes whatever its flags say.
			return getObjectId() != null && mIsCommentable;
		}

		@Override
		public boolean getIsLikeable() {
			return getObjectId() != null && mIsLikable;
		}

		@Override
		public int getCommentsCount() {
			return mCommentsCount;
		}

		@Override
		public void updateComment() {
			// Counts a comment added locally, without asking the server again.
			mCommentsCount++;
		}

		@Override
		public boolean getCommentsPlusSign() {
			return mCommentsPlusSign;
		}

		@Override
		public void setCommentsPlusSign(Boolean isPlus) {
			mCommentsPlusSign = isPlus;
		}

		@Override
		public boolean getLikesPlusSign() {
			return mLikesPlusSign;
		}

		@Override
		public void setLikesPlusSign(Boolean isPlus) {
			mLikesPlusSign = isPlus;
		}

		@Override
		public int getLikesCount() {
			return mLikesCount;
		}

		@Override
		public boolean wasLiked() {
			return mWasLiked;
		}

		@Override
		public void setWasLiked(boolean wasLiked) {
			mWasLiked = wasLiked;
		}

		@Override
		public void getLikesCount(final LikesCallback callback) {
			JSONObject params = new JSONObject();
			try {
				// putOpt leaves the post id out when it is null instead of sending a null value.
				params.putOpt(PARAM_POST_ID, mPostId);
			} catch (JSONException e) {
			}
			try {
				Injector.getInstance().inject(IServices.class)
						.executeService(CMS_FACEBOOK_SERVICE_NAME_LIKES_GET,
								params, new CallBack<JSONObject>() {

									@Override
									public void success(JSONObject result) {
										JSONObject data = result
												.optJSONObject("data");
										// If the reply's "data" lacks "total_likes_count", optInt
										// gives 0, which is both stored and reported.
										mLikesCount = data
												.optInt("total_likes_count");
										callback.updateLikes(data.optInt("total_likes_count"));
									}

									@Override
									public void fail(String errorMsg) {
										mLikesCount = 0;
									}
								}, null, IServices.ExecType.HIT_AND_RUN_SILENT,
								null);
			} catch (Exception e) {
				// Any exception thrown while starting the service is logged and swallowed, so the
				// callback is never called in that case.
				Utils.Log.e("FacebookPageDataImpl : serviceGetLikesCount",
						"Error while trying to execute service getLikesCount");
			}
		}

		@Override
		protected String getServiceMapKey() {
			return CMS_FACEBOOK_SERVICE_NAME_COMMENTS_GET;
		}

		@Override
		protected void getParams(JSONObject params) throws JSONException {
			// Comments are requested by post id together with the account name of this post's
			// user, which may be the page user passed in as the default.
			params.putOpt(PARAM_POST_ID, mPostId);
			params.put(PARAM_USER_NAME, mUser.getAccountName());
		}

		@Override
		public IResponseHandler<IFacebookFeedItemData, IFacebookCommentData> getResponseHandler() {
			if (sParseHandler == null) {
				sParseHandler = new IResponseHandler<IFacebookFeedItemData, IFacebookCommentData>() {

					@Override
					protected Pair<IFacebookFeedItemData, List<IFacebookCommentData>> parseResult(
							JSONObject result, IFacebookFeedItemData previousHeader) {
						List<IFacebookCommentData> commentsItemsList = null;
						((IFacebookCommentsHeader) previousHeader)
								.updateCommentsCount(result.optInt(
										"total_comments_count", previousHeader
												.getCommentsCount()));
						JSONArray itemsJsonArr = result
								.optJSONArray(KEY_ITEMS_ARR);
						if (itemsJsonArr != null){
							int itemsArrLen = itemsJsonArr.length();
							commentsItemsList = new LinkedList<IFacebookCommentData>();
							for (int i = 0; i < itemsArrLen; i++) {
								IFacebookCommentData newCommentItemData = new FacebookCommentsItemDataImpl(
										itemsJsonArr.optJSONObject(i));
								commentsItemsList.add(newCommentItemData);
							}
						}
						// The same header object is returned, so the post keeps its adapter across
						// loads; the list is null when the reply has no "data" array.
						return new Pair<IFacebookFeedItemData, List<IFacebookCommentData>>(
								previousHeader, commentsItemsList);
					}
				};
			}
			return sParseHandler;
		}

	}

	/**
	 * A single comment, read once from its JSON. Only its liked state and like count change after
	 * that.
	 */
	private static class FacebookCommentsItemDataImpl implements
			IFacebookCommentData {

		private String mObjectId;
		private String mMessage;
		private String mFromPicture;
		private String mFromName;
		private long mTime;
		private boolean mWasLike;
		private int mLikeCount;

		public FacebookCommentsItemDataImpl(JSONObject commentData) {
			mFromName = ParseUtils.getStringValueNotNull(commentData, "fromName");
			mMessage = ParseUtils.getStringValueNotNull(commentData, "message");
			mFromPicture = ParseUtils.getStringValueNotNull(commentData, "profilePicture");
			// A missing "time" gives 0; every comment starts unliked, with a like count of 0
			// whatever the JSON says.
			mTime = commentData.optLong("time");
			mObjectId = ParseUtils.getStringValueNotNull(commentData, "objectId");
			mWasLike = false;
			mLikeCount = 0;
		}

		@Override
		public String getCommentMessage() {
			return mMessage;
		}

		@Override
		public String getFromPicture() {
			return mFromPicture;
		}

		@Override
		public String getFromName() {
			return mFromName;
		}

		@Override
		public String getObjectId() {
			return mObjectId;
		}

		@Override
		public long getTime() {
			return mTime;
		}

		@Override
		public int getLikesCount() {
			return mLikeCount;
		}

		@Override
		public boolean wasLiked() {
			return mWasLike;
		}

		/**
		 * Liking adds one and unliking subtracts one with no lower bound. Liking then unliking a
		 * fresh comment goes 0, 1, 0, while unliking a fresh comment gives -1.
		 */
		@Override
		public void setWasLiked(boolean wasLiked) {
			mWasLike = wasLiked;
			if (wasLiked) {
				mLikeCount++;
			} else {
				mLikeCount--;
			}
		}

	}

	/**
	 * A mutable user record. The account name is what requests send, while the display name and
	 * image URL are shown.
	 */
	public static class FacebookUserImpl implements IPageData.IUser {

		private String mDisplayName = null;
		private String mAccountName = null;
		private String mIconUrl = null;

		/**
		 * The no-argument form starts with all three values null and relies on the setters to fill
		 * them in.
		 */
		FacebookUserImpl() {
			mAccountName = null;
			mDisplayName = null;
			mIconUrl = null;
		}

		FacebookUserImpl(String accountName, String displayName, String iconUrl) {
			mAccountName = accountName;
			mDisplayName = displayName;
			mIconUrl = iconUrl;
		}

		public void setUserName(String userName) {
			mDisplayName = userName;
		}

		@Override
		public String getName() {
			return mDisplayName;
		}

		@Override
		public String getAccountName() {
			return mAccountName;
		}

		public void setAccountName(String userAccount) {
			mAccountName = userAccount;
		}

		@Override
		public String getImageUrl() {
			return mIconUrl;
		}

		public void setImageUrl(String imageUrl) {
			mIconUrl = imageUrl;
		}

	}

}
