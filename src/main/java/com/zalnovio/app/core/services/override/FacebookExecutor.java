/*
 * Turns Facebook Graph API replies into the app's own JSON shape for three service names: a page
 * feed with its header, the comments on a post, and the like total of a post. Each request goes
 * out through AQuery, and its callback fills resultJson, which sits under "result" inside
 * finalJson. The callback then delivers finalJson or an error string through the stored
 * resultCallback. For the feed, the page-info request and the posts request run in parallel and
 * share the dataFlag/headerFlag pair, so whichever reply arrives second reports success.
 * getCacheKey builds a key for each service from the same parameters and the current access token.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookExecutor extends ServiceExecutor {

	private Context context;
	/**
	 * Static, so it is shared by every instance and overwritten from the facebook_graph_url string
	 * resource by each constructor call.
	 */
	private static String FACEBOOK_GRAPH_PREFIX;
	private String facebookProfileName;
	private String mPostId;
	/**
	 * Page size sent as the limit query parameter; it defaults to 25 when getParams has no take.
	 */
	private int mTake;

	/**
	 * finalJson holds the envelope keys and contains resultJson under result, so keys written to
	 * resultJson later still appear in what is delivered.
	 */
	private JSONObject finalJson;
	private JSONObject resultJson;
	private CallBack<JSONObject> resultCallback;
	/**
	 * dataFlag records that the posts arrived first and headerFlag that the page info arrived
	 * first. Both start false for each instance, so an instance tracks a single feed request.
	 */
	private boolean dataFlag;
	private boolean headerFlag;
	/**
	 * Read from the "type" key of the extraInfo JSON string; "posts" selects the posts edge and
	 * anything else selects the feed edge.
	 */
	private String mPostSource;
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+SSSS";
	private String mServiceName;
	/**
	 * These are read again at the start of executeService, so requests use the token and user id
	 * that are current when they start rather than those present at construction.
	 */
	private String accessToken = PreferencesWrapper.getStringValue("access_token", null);
	private String userId = PreferencesWrapper.getStringValue("facebook_user_id", null);

	private static String getPictureUrl(String objectId, String accessToken){
		// Example: with object id 123 and token T this yields the graph prefix followed by
		// 123/picture?access_token=T.
		return FACEBOOK_GRAPH_PREFIX + objectId + "/picture?access_token=" + accessToken;
	}

	public FacebookExecutor(Context _context,
			String serviceName, 
			JSONObject getParams,
			Map<String, Object> postParams,
			String overrideUrl,
			Map<String, String> headers,
			Integer timeout) {
		super(_context,
				serviceName,
				getParams, 
				postParams,
				overrideUrl,
				headers,
				timeout);
		FACEBOOK_GRAPH_PREFIX = _context.getString(R.string.facebook_graph_url);
		facebookProfileName = ParseUtils.getStringValueNotNull(getParams, "pageName");
		mPostId = ParseUtils.getStringValueNotNull(getParams, "postId");
		// getParams must be non-null here, since optInt is called on it directly.
		mTake = getParams.optInt("take", 25);
		mServiceName = serviceName;
		context = _context;
		finalJson = new JSONObject();
		resultJson = new JSONObject();

		try {
			String extraInfoString = ParseUtils.getStringValueNotNull(getParams, "extraInfo");
			// extraInfo arrives as a JSON string, not an object, so it is parsed before its type
			// is read; a blank string leaves mPostSource null.
			if (!Utils.Strings.isBlankString(extraInfoString)){
				JSONObject extraInfo = new JSONObject(ParseUtils.getStringValueNotNull(getParams, "extraInfo"));
				mPostSource = ParseUtils.getStringValueNotNull(extraInfo, "type");
			}
			// Linking resultJson into finalJson now lets every callback fill resultJson without
			// inserting it again.
			finalJson.putOpt("result", resultJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataFlag = false;
		headerFlag = false;
	}

	@Override
	public void executeService(final CallBack<JSONObject> resultCb, boolean ignoreEmptyResponse) {

		// refresh the access token and user id before running
		accessToken = PreferencesWrapper.getStringValue("access_token", null);
		userId = PreferencesWrapper.getStringValue("facebook_user_id", null);

		// Any other service name returns without calling resultCb.
		if (mServiceName.equals("CMS_FACEBOOK_DATA_GET")) {
			// The callbacks of both feed requests report through this field, so it must be set
			// before either request starts.
			resultCallback = resultCb;

			// Both requests start back to back and neither waits for the other; dataFinished and
			// headerFinished handle the order in which they complete.
			getUserInfo();

			getPostsData();
		} else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET")) {
			getComments(resultCb);
		} else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET")) {
			getLikes(resultCb);
		}
	}

	private void getPostsData(){

		String url = mOverrideUrl;
		// Example: with no override, page name P, token T and take 25, a posts source requests
		// P/posts?access_token=T&limit=25 under the graph prefix. Any other source requests P/feed
		// with the same query.
		if (Utils.Strings.isBlankString(url)) {
			if ("posts".equals(mPostSource)){
				url = FACEBOOK_GRAPH_PREFIX + facebookProfileName +"/posts?access_token=" + accessToken + "&limit=" + mTake;
			} else {
				url = FACEBOOK_GRAPH_PREFIX + facebookProfileName +"/feed?access_token=" + accessToken + "&limit=" + mTake;
			}
		}
		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				// A null json means the request yielded no parsable JSON object, and the caller
				// gets a fixed error message.
				if (json != null){
					try {
						JSONArray data = new JSONArray();
						JSONArray jsonArray = json.optJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject post = jsonArray.getJSONObject(i);
							JSONObject resultPost = new JSONObject();
							resultPost.putOpt("icon", ParseUtils.getStringValueNotNull(post, "icon"));
							resultPost.putOpt("likeable", true);
							resultPost.putOpt("commentable", true);
							resultPost.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(post, "created_time")));
							resultPost.putOpt("videoUrl", ParseUtils.getStringValueNotNull(post, "source"));
							resultPost.putOpt("link", ParseUtils.getStringValueNotNull(post, "link"));
							resultPost.putOpt("name", ParseUtils.getStringValueNotNull(post, "name"));

							JSONObject likes = post.optJSONObject("likes");
							if (likes != null){
								// A likes count given by the API is used as is. Otherwise the
								// count is the length of the returned likes page, and wasLiked is
								// set only when the first entry's id matches the stored Facebook
								// user id.
								if (likes.has("count")){
									resultPost.putOpt("likesCount", likes.optInt("count"));
								} else {
									JSONArray likesArray = likes.optJSONArray("data");
									if (likesArray != null){
										if (likesArray.length() > 0) {
											JSONObject firstLike = likesArray.getJSONObject(0);
											if (ParseUtils.getStringValueNotNull(firstLike, "id").equals(userId)){
												resultPost.putOpt("wasLiked", true);
											}
										}
										resultPost.putOpt("likesCount", likesArray.length());
									} else {
										resultPost.putOpt("likesCount", 0);
									}
									// likesPlusSign is true when the paging object has a next
									// link, meaning more likes exist beyond this page.
									JSONObject paging = likes.optJSONObject("paging");
									if (paging != null && paging.has("next")){
										resultPost.putOpt("likesPlusSign", true);
									} else {
										resultPost.putOpt("likesPlusSign", false);
									}
								}
							}

							JSONObject comments = post.optJSONObject("comments");
							if (comments != null){
								// commentCount counts only the comments included in this page;
								// commentsPlusSign flags that a next page exists.
								resultPost.putOpt("commentCount", comments.optJSONArray("data").length());
								JSONObject paging = comments.optJSONObject("paging");
								if (paging != null && paging.has("next")){
									resultPost.putOpt("commentsPlusSign", true);
								} else {
									resultPost.putOpt("commentsPlusSign", false);
								}
							}

							String type = ParseUtils.getStringValueNotNull(post, "type");
							resultPost.putOpt("type", type);
							// Photos get a picture URL built from object_id and the access token.
							// Links and videos take the url query parameter of their picture URL
							// and get no largeImage when that parameter is blank. Other types pass
							// null, which putOpt does not store.
							if (type.equals("photo")){
								String picture = getPictureUrl(ParseUtils.getStringValueNotNull(post, "object_id"), accessToken);
								resultPost.putOpt("largeImage", picture);
							} else if (type.equals("link") || type.equals("video")) {
								Uri uri = Uri.parse(ParseUtils.getStringValueNotNull(post, "picture"));
								String pictureUrl = uri.getQueryParameter("url");
								if (!Utils.Strings.isBlankString(pictureUrl)){
									resultPost.putOpt("largeImage", pictureUrl);
								}
							} else {
								resultPost.putOpt("largeImage", null);
							}

							JSONObject socialInfo = new JSONObject();
							// Message falls back to story only for posts that have a status_type
							// and are not video, photo or link; other posts without a message keep
							// null.
							String message = ParseUtils.getStringValueNotNull(post, "message", null);
							if (message == null && post.has("status_type") 
									&& !type.equalsIgnoreCase("video") && !type.equalsIgnoreCase("photo") 
									&& !type.equalsIgnoreCase("link")) {
								message = ParseUtils.getStringValueNotNull(post, "story");
							}
							socialInfo.putOpt("shortDesc", message);
							socialInfo.putOpt("socialId", "Facebook:" + ParseUtils.getStringValueNotNull(post, "id"));
							socialInfo.putOpt("imageUrl", ParseUtils.getStringValueNotNull(post, "picture"));
							socialInfo.putOpt("url", ParseUtils.getStringValueNotNull(post, "link"));
							resultPost.putOpt("socialInfo", socialInfo);

							resultPost.putOpt("message", message);
							resultPost.putOpt("image", ParseUtils.getStringValueNotNull(post, "picture"));
							resultPost.putOpt("id", ParseUtils.getStringValueNotNull(post, "id"));
							resultPost.putOpt("selected", null);
							resultPost.putOpt("items", new JSONArray());
							resultPost.putOpt("fromPicture", ParseUtils.getStringValueNotNull(post, "picture"));
							resultPost.putOpt("shareInfo", null);

							JSONObject fromOrigin = post.optJSONObject("from");

							if (fromOrigin != null){
								resultPost.putOpt("fromName", ParseUtils.getStringValueNotNull(fromOrigin, "name"));
								JSONObject from = new JSONObject();
								from.putOpt("id", ParseUtils.getStringValueNotNull(fromOrigin, "id"));
								from.putOpt("category", ParseUtils.getStringValueNotNull(fromOrigin, "category"));
								from.putOpt("name", ParseUtils.getStringValueNotNull(fromOrigin, "name"));
								// The author's image URL is built from the author id the same way
								// as a photo post's largeImage.
								from.putOpt("image", getPictureUrl(ParseUtils.getStringValueNotNull(fromOrigin, "id"), accessToken));
								resultPost.putOpt("from", from);
							}

							// Posts with neither a message nor a video, photo or link type are
							// dropped. Example: a status post with a story but no status_type
							// keeps a null message and is skipped.
							if (message != null || type.equalsIgnoreCase("video") || type.equalsIgnoreCase("photo") || type.equalsIgnoreCase("link")){
								data.put(resultPost);
							}
						}
						// The API's paging object is copied unchanged next to the transformed
						// posts.
						JSONObject pagingObject = json.optJSONObject("paging");
						resultJson.putOpt("paging", pagingObject);
						resultJson.putOpt("data", data);
						// Reports success only if the page info has already arrived; otherwise it
						// records that the posts are in.
						dataFinished();
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.Log.v(this.getClass().getName(), "JSON Error in execute service CMS_FACEBOOK_DATA_GET ");
						resultCallback.fail("Error when trying to retrieve feed data");
					}

				} else {
					Utils.Log.v(this.getClass().getName(), "Error when trying to retrieve feed data");
					resultCallback.fail("Error when trying to retrieve feed data");
				}
			}
		});
	}

	private void getUserInfo(){

		String url = FACEBOOK_GRAPH_PREFIX + facebookProfileName + "?access_token=" + accessToken;

		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				if (json != null){
					try {
						// The success envelope is written only here, so the feed result carries
						// success and maxAge 900 only once the page-info request has succeeded;
						// putOpt skips the null error value.
						finalJson.putOpt("error", null);
						finalJson.putOpt("maxAge", 900);
						finalJson.putOpt("success", true);

						String facebookPageId = ParseUtils.getStringValueNotNull(json, "id");
						resultJson.putOpt("id", facebookPageId);
						resultJson.putOpt("category", ParseUtils.getStringValueNotNull(json, "category"));
						// likes defaults to 0 when the page reply has no likes count.
						resultJson.putOpt("likes", json.optInt("likes", 0));
						resultJson.putOpt("name", ParseUtils.getStringValueNotNull(json, "name"));

						String picture = getPictureUrl(facebookPageId, accessToken);
						resultJson.putOpt("picture", picture);

						headerFinished();
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.Log.v(this.getClass().getName(), "JSON Error in execute service CMS_FACEBOOK_USER_GET ");
						resultCallback.fail("Error when trying to retrieve user data");
					}
				} else {
					Utils.Log.v(this.getClass().getName(), "Error when trying to retrieve user data");
					resultCallback.fail("Error when trying to retrieve user data");
				}
			}
		});
	}

	// The page header and the posts are fetched in parallel; report success once both have arrived
	private synchronized void dataFinished(){
		// Both methods are synchronized on this instance, so checking one flag and setting the
		// other cannot interleave. The second arrival sees the flag set by the first and calls
		// success once.
		if (headerFlag){
			resultCallback.success(finalJson);
		} else {
			dataFlag = true;
		}
	}

	/**
	 * Mirror of dataFinished with the roles of the two flags swapped.
	 */
	private synchronized void headerFinished(){
		if (dataFlag){
			resultCallback.success(finalJson);
		} else {
			headerFlag = true;
		}
	}

	private void getComments(final CallBack<JSONObject> resultCb){
		resultCallback = resultCb;

		// The built URL asks for summary=true so that the reply includes a summary object holding
		// the total comment count.
		String s = Utils.Strings.isBlankString(mOverrideUrl)
				? FACEBOOK_GRAPH_PREFIX + mPostId + "/comments?access_token=" + accessToken + "&limit=" + mTake + "&summary=true"
						: mOverrideUrl;

				AQuery aq = new AQuery(context);
				aq.ajax(s, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {

						if (json != null){
							try {
								JSONArray data = new JSONArray();
								JSONArray jsonArray = json.optJSONArray("data");
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject comment = jsonArray.getJSONObject(i);
									JSONObject resultcomment = new JSONObject();
									// getJSONObject throws JSONException when a comment has no
									// from object, which fails the whole request through the catch
									// below.
									JSONObject from = comment.getJSONObject("from");
									resultcomment.putOpt("fromName", ParseUtils.getStringValueNotNull(from, "name"));
									// This local shadows the userId field and holds the comment
									// author's id, used only for the profile picture URL.
									String userId = ParseUtils.getStringValueNotNull(from, "id");
									String picture = getPictureUrl(userId, accessToken);
									resultcomment.putOpt("profilePicture", picture);
									resultcomment.putOpt("message", ParseUtils.getStringValueNotNull(comment, "message"));
									resultcomment.putOpt("objectId", ParseUtils.getStringValueNotNull(comment, "id"));
									resultcomment.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(comment, "created_time")));
									data.put(resultcomment);
								}
								JSONObject pagingObject = json.optJSONObject("paging");
								resultJson.putOpt("paging", pagingObject);
								resultJson.putOpt("data", data);

								JSONObject summaryObject = json.optJSONObject("summary");
								// The total comes from the summary rather than the page length, so
								// it counts comments beyond this page.
								resultJson.putOpt("total_comments_count", summaryObject.optInt("total_count"));
								finalJson.putOpt("error", null);
								finalJson.putOpt("maxAge", 900);
								finalJson.putOpt("success", true);
								resultCallback.success(finalJson);
							} catch (JSONException e) {
								e.printStackTrace();
								resultCallback.fail("Error when trying to retrieve comments data");
							}
						} else {
							Utils.Log.v(this.getClass().getName(), "Error when trying to retrieve comments data");
							resultCallback.fail("Error when trying to retrieve comments data");
						}
					}
				});

	}

	private void getLikes(final CallBack<JSONObject> resultCb){
		resultCallback = resultCb;

		// This URL is always built from mPostId, even when an override URL is set. No like entries
		// are read from the reply; summary=true supplies summary.total_count as the like total.
		String url = FACEBOOK_GRAPH_PREFIX + mPostId +"/likes?access_token=" + accessToken + "&summary=true";

		AQuery aq = new AQuery(context);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				if (json != null){
					try {

						JSONObject summaryObject = json.optJSONObject("summary");
						resultJson.putOpt("total_likes_count", summaryObject.optInt("total_count"));
						
						finalJson.putOpt("error", null);
						finalJson.putOpt("maxAge", 900);
						finalJson.putOpt("success", true);
						resultCallback.success(finalJson);
					} catch (JSONException e) {
						e.printStackTrace();
						resultCallback.fail("Error when trying to retrieve likes data");
					}
				} else {
					Utils.Log.v(this.getClass().getName(), "Error when trying to retrieve comments data");
					resultCallback.fail("Error when trying to retrieve comments data");
				}
			}
		});
	}


	@Override
	public String getCacheKey() {
		String result = "";
		// Each key embeds the access token, so cached entries differ per token. For the feed,
		// mPostSource is inserted directly as the path segment; for example, posts gives
		// P/posts?access_token=T&limit=25.
		if (mServiceName.equals("CMS_FACEBOOK_DATA_GET")){
			result = Utils.Strings.isBlankString(mOverrideUrl)
					? FACEBOOK_GRAPH_PREFIX + facebookProfileName + "/" + mPostSource + "?access_token=" + accessToken + "&limit=" + mTake
					: mOverrideUrl;

		} else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET")) {
			result = Utils.Strings.isBlankString(mOverrideUrl)
					? FACEBOOK_GRAPH_PREFIX + mPostId + "/comments?access_token=" + accessToken + "&limit=" + mTake
					: mOverrideUrl;
		} else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET")) {
			result = FACEBOOK_GRAPH_PREFIX + mPostId +"/likes?access_token=" + accessToken + "&limit=" + mTake;
		}
		// An unrecognised service name yields an empty key.
		return result;
	}

}
