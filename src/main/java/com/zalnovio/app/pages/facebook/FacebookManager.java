/*
 * Runs the user's Facebook likes, unlikes and comments through a single queue on one shared
 * instance. addFacebookAction enqueues, runNextAction takes the head, and checkUserLoginStatus
 * makes sure a user is signed in. askForComment collects comment text, post sends the request off
 * the main thread, and complete reports to the listener before starting the next entry. Only one
 * entry is in flight at a time, tracked by mRunning. The signed-in user is kept in mUser, and the
 * access token in preferences, where post reads it.
 */
package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.login.FacebookLogin;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.IPageEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's actions on Facebook: likes, unlikes and comments on posts and comments, one at a time, through
 * the Graph API as the signed-in user (signing in on the first action). Each action's listener hears how
 * it went: the Graph's response, or null when it didn't go through.
 */
public class FacebookManager {

	private static final String TAG = "FacebookManager";
	private static final String PUBLISH_FEATURE = "facebookPublishAction";
	/**
	 * Request type codes; any other code, such as 0, is sent as a like.
	 */
	private static final int REQUEST_COMMENT = 1;
	private static final int REQUEST_UNLIKE = 2;

	private static FacebookManager mInstance;

	/**
	 * Pending actions in arrival order. mRunning is true from taking an entry until the queue is
	 * found empty.
	 */
	private final LinkedList<RequestEntry> mActions = new LinkedList<RequestEntry>();
	private boolean mRunning;
	/**
	 * Set once a sign-in returns a user id and kept for the instance's life, so later actions skip
	 * signing in.
	 */
	private JSONObject mUser;

	public interface IFacebookActionListener {
		void onCompleteFacebookAction(Response response, RequestEntry requestEntry);
	}

	public interface userInfoCallback {
		/**
		 * @param user {userId, userName, userProfileUrl}; null when the user couldn't sign in
		 */
		void success(JSONObject user);
	}

	public static class RequestEntry {
		/**
		 * Labels indexed by request type: 0 like, 1 comment, 2 unlike.
		 */
		public static final String[] POST_ACTIONS_TEXT = {"Like", "Comment", "Unlike"};

		private final String mObjectId;
		private final int mRequestType;
		private final IFacebookActionListener mListener;

		/**
		 * @param type 0 like, 1 comment, 2 unlike
		 */
		public RequestEntry(String objectId, int type, IFacebookActionListener listener) {
			mObjectId = objectId;
			mRequestType = type;
			mListener = listener;
		}

		public String getObjectId() {
			return mObjectId;
		}

		public int getRequestType() {
			return mRequestType;
		}
	}

	public static synchronized FacebookManager getInstance() {
		if (mInstance == null) {
			mInstance = new FacebookManager();
		}
		return mInstance;
	}

	/**
	 * @return whether the app lets its users like and comment (the AMS Facebook provider's facebookPublishAction)
	 */
	public boolean isPostEnable() {
		return Injector.getInstance().inject(IAppData.class).getFeature(PUBLISH_FEATURE).isEnabled();
	}

	public void addFacebookAction(RequestEntry requestEntry) {
		// When an action is already in flight, the entry just waits; complete reaches it later
		// through runNextAction.
		mActions.add(requestEntry);
		if (!mRunning) {
			runNextAction();
		}
	}

	public void showResultToast(Activity activity, String text) {
		if (activity != null) {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Signs the user in if needed, then gives the user's details.
	 */
	public void checkUserLoginStatus(final userInfoCallback callback) {
		final Activity activity = getActivity();
		// A cached user or a missing activity answers at once. With no activity and no user, the
		// answer is null, which fails the action.
		if (mUser != null || activity == null) {
			callback.success(mUser);
			return;
		}
		final String accessToken = FacebookLogin.logIn(activity);
		String url = getGraphUrl(activity) + "me?access_token=" + accessToken;
		new AQuery(activity).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Sign-in counts as done only when the reply has an id; a failed or empty reply
				// leaves mUser null.
				String userId = ParseUtils.getStringValueNotNull(json, "id", null);
				if (userId != null) {
					try {
						mUser = new JSONObject().put("userId", userId)
								.put("userName", ParseUtils.getStringValueNotNull(json, "name"))
								.put("userProfileUrl", getGraphUrl(activity) + userId + "/picture");
					} catch (JSONException e) {
						Utils.Log.e(TAG, "Unable to keep the user", e);
					}
					// The token is stored for post, which reads it from preferences rather than
					// from this method.
					PreferencesWrapper.saveString("access_token", accessToken, false);
					PreferencesWrapper.saveString("facebook_user_id", userId, false);
					PreferencesWrapper.commit();
				} else {
					Utils.Log.w(TAG, "Unable to sign in: " + status.getCode() + " " + status.getError());
				}
				// The callback runs on both branches, so the queue moves on whether or not sign-in
				// worked.
				callback.success(mUser);
			}
		});
	}

	private void runNextAction() {
		final RequestEntry requestEntry = mActions.poll();
		// An empty queue clears mRunning, letting the next addFacebookAction start work again.
		mRunning = requestEntry != null;
		if (requestEntry == null) {
			return;
		}
		checkUserLoginStatus(new userInfoCallback() {
			@Override
			public void success(JSONObject user) {
				// With no user, the action fails with a null response. A comment first asks for
				// its text, while likes and unlikes are sent at once.
				if (user == null) {
					complete(requestEntry, null);
				} else if (requestEntry.getRequestType() == REQUEST_COMMENT) {
					askForComment(requestEntry);
				} else {
					post(requestEntry, null);
				}
			}
		});
	}

	private void askForComment(final RequestEntry requestEntry) {
		Activity activity = getActivity();
		if (activity == null) {
			complete(requestEntry, null);
			return;
		}
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		final EditText message = new EditText(activity);
		message.setHint(localization.getTranslatedString("{$HtmlTextFacebookCommentHint}", null, null));
		new AlertDialog.Builder(activity)
				.setTitle(localization.getTranslatedString("{$HtmlTextFacebookAddCommentButton}", null, null))
				.setView(message)
				.setPositiveButton(localization.getTranslatedString("{$ButtonOk}", null, null), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is sent as typed, even when it is empty.
						post(requestEntry, message.getText().toString());
					}
				})
				.setNegativeButton(localization.getTranslatedString("{$ButtonCancel}", null, null), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complete(requestEntry, null);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog with back or an outside touch fails the action
						// just like Cancel, so the queue does not stall on an open dialog.
						complete(requestEntry, null);
					}
				})
				.show();
	}

	/**
	 * Sends the action to the Graph as the signed-in user: POST or DELETE {objectId}/likes, POST {objectId}/comments.
	 */
	private void post(final RequestEntry requestEntry, final String message) {
		Activity activity = getActivity();
		if (activity == null) {
			complete(requestEntry, null);
			return;
		}
		final String graphUrl = getGraphUrl(activity);
		// The request runs on a background thread, and onPostExecute reports on the main thread.
		new AsyncTask<Void, Void, Response>() {
			@Override
			protected Response doInBackground(Void... params) {
				// Type 1 posts to {objectId}/comments, type 2 deletes {objectId}/likes, and any
				// other type posts to {objectId}/likes.
				boolean comment = requestEntry.getRequestType() == REQUEST_COMMENT;
				String graphPath = requestEntry.getObjectId() + (comment ? "/comments" : "/likes");
				HttpMethod method = requestEntry.getRequestType() == REQUEST_UNLIKE ? HttpMethod.DELETE : HttpMethod.POST;
				Bundle parameters = new Bundle();
				parameters.putString("access_token", PreferencesWrapper.getStringValue("access_token", null));
				if (comment) {
					parameters.putString("message", message);
				}
				try {
					// Builds an application/x-www-form-urlencoded string from the bundle. A
					// missing token or message makes URLEncoder.encode throw, which the catch
					// below turns into a null result.
					StringBuilder query = new StringBuilder();
					for (String key : parameters.keySet()) {
						query.append(query.length() == 0 ? "" : "&").append(key).append('=')
								.append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
					}
					HttpURLConnection connection;
					// DELETE carries the parameters in the query string, and POST carries them in
					// the form body.
					if (method == HttpMethod.DELETE) {
						connection = (HttpURLConnection) new URL(graphUrl + graphPath + "?" + query).openConnection();
						connection.setRequestMethod("DELETE");
					} else {
						connection = (HttpURLConnection) new URL(graphUrl + graphPath).openConnection();
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream body = connection.getOutputStream();
						body.write(query.toString().getBytes("UTF-8"));
						body.close();
					}
					List<Response> responses = Request.executeConnectionAndWait(connection,
							Arrays.asList(new Request(null, graphPath, parameters, method)));
					// One request was passed, so the first response is its reply. A Graph error in
					// that reply is reported as null, just like a thrown exception.
					Response response = responses.get(0);
					if (response.getError() != null) {
						Utils.Log.w(TAG, "The Graph refused " + graphPath + ": " + response.getError());
						return null;
					}
					return response;
				} catch (Exception e) {
					Utils.Log.e(TAG, "Unable to send " + graphPath, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Response response) {
				complete(requestEntry, response);
			}
		}.execute();
	}

	private void complete(RequestEntry requestEntry, Response response) {
		// The listener hears the result before the next entry starts, and runNextAction runs even
		// when there is no listener.
		if (requestEntry.mListener != null) {
			requestEntry.mListener.onCompleteFacebookAction(response, requestEntry);
		}
		runNextAction();
	}

	private static Activity getActivity() {
		IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
		// An activity is found only when the injected page environment is a Fragment. Any other
		// environment gives null and makes actions fail.
		return pageEnvironment instanceof Fragment ? ((Fragment) pageEnvironment).getActivity() : null;
	}

	private static String getGraphUrl(Activity activity) {
		return activity.getString(R.string.facebook_graph_url);
	}
}
