package com.zalnovio.app.pages.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links in the texts of posts, tweets and descriptions, and the Twitter actions on tweets.
 */
public class TwitterUtils {

	private static final String TWITTER_URL = "https://twitter.com/";
	/**
	 * Matches an @ or # followed by word characters, unless it comes right after a word character,
	 * '/' or '&'. So "a@b", "x.com/#top" and "&#39;" give nothing, while " #sale" gives "#sale".
	 */
	private static final Pattern MENTION_OR_TAG = Pattern.compile("(?<![\\w/&])[@#]\\w+");

	/**
	 * A link of a tweet: web addresses, @accounts and #tags, opened by onLinkPressed.
	 */
	public static class TwitterLinkedText extends LinkedText {

		private final Activity mActivity;
		private final ITwitterController mController;

		public TwitterLinkedText(Activity activity, ITwitterController controller) {
			super(activity);
			mActivity = activity;
			mController = controller;
		}

		@Override
		public LinkedText newInstance() {
			// Each match gets its own span, carrying the same activity and controller.
			return new TwitterLinkedText(mActivity, mController);
		}

		@Override
		public void onClick(View widget) {
			onLinkPressed(mActivity, mController, mLink);
		}
	}

	/**
	 * Shows the text with each web address in it as a link: a copy of linkedText (newInstance) opens it.
	 * A text without links stays plain, so that a tap on it still reaches the row around it. A tweet's text
	 * (a TwitterLinkedText) also links its @accounts and #tags.
	 */
	public static void setTextLinks(TextView textView, String text, LinkedText linkedText, View container) {
		// A null text clears the view instead of leaving the previous text.
		if (text == null) {
			textView.setText(null);
			return;
		}
		SpannableString spannable = new SpannableString(text);
		boolean hasLinks = false;
		// Only a tweet's text links @accounts and #tags. Other texts link web addresses only.
		Pattern[] patterns = linkedText instanceof TwitterLinkedText ? new Pattern[] {Patterns.WEB_URL, MENTION_OR_TAG} : new Pattern[] {Patterns.WEB_URL};
		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				// A fresh span is needed per match: setting one span object again moves it rather
				// than adding a second.
				LinkedText link = linkedText.newInstance();
				String url = matcher.group();
				link.setLink(url.contains("://") || pattern == MENTION_OR_TAG ? url : "http://" + url);
				spannable.setSpan(link, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				hasLinks = true;
			}
		}
		textView.setText(spannable);
		if (hasLinks) {
			// setMovementMethod makes the view focusable, so focus is turned off after it and the
			// row keeps its focus.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setFocusable(false);
		} else {
			// Undoes what an earlier call with links set on this view, so a plain text doesn't
			// take the row's taps.
			textView.setMovementMethod(null);
			textView.setClickable(false);
			textView.setLongClickable(false);
		}
	}

	/**
	 * Follows the account on Twitter (the Twitter app, or the browser).
	 */
	public static void onFollowPressed(Activity activity, String accountName) {
		// A leading @ is dropped, so "@name" and "name" follow the same account. The name is
		// encoded for the query.
		String account = accountName.startsWith("@") ? accountName.substring(1) : accountName;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL + "intent/follow?screen_name=" + Uri.encode(account))));
	}

	/**
	 * Opens a link of a tweet in the internal browser: an @account's tweets, a #tag's search, or the web address.
	 */
	public static void onLinkPressed(Activity activity, ITwitterController controller, String link) {
		String url = link;
		// "@name" opens the account's page, and "#tag" opens a search for the encoded tag,
		// "%23tag". Anything else opens as it is.
		if (link.startsWith("@")) {
			url = TWITTER_URL + Uri.encode(link.substring(1));
		} else if (link.startsWith("#")) {
			url = TWITTER_URL + "search?q=" + Uri.encode(link);
		}
		ITwitterPageData.ITwitterFeedData feed = controller.getActiveFeed();
		// Without an active feed or a current tweet, the tweet id passed is null.
		ITwitterPageData.ITwitterFeedItemData tweet = feed == null ? null : feed.getCurrentFeedItem();
		Utils.Navigation.openInternalBrowser(activity, url, true, null, tweet == null ? null : tweet.getId());
	}
}
