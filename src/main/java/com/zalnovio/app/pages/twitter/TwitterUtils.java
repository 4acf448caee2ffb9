package com.zalnovio.app.pages.twitter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.pages.LinkedText;

import java.util.regex.Matcher;

/**
 * Links in the texts of posts, tweets and descriptions.
 */
public class TwitterUtils {

	/**
	 * Shows the text with each web address in it as a link: a copy of linkedText (newInstance) opens it.
	 * A text without links stays plain, so that a tap on it still reaches the row around it.
	 */
	public static void setTextLinks(TextView textView, String text, LinkedText linkedText, View container) {
		if (text == null) {
			textView.setText(null);
			return;
		}
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = Patterns.WEB_URL.matcher(text);
		boolean hasLinks = false;
		while (matcher.find()) {
			LinkedText link = linkedText.newInstance();
			String url = matcher.group();
			link.setLink(url.contains("://") ? url : "http://" + url);
			spannable.setSpan(link, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			hasLinks = true;
		}
		textView.setText(spannable);
		if (hasLinks) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setFocusable(false);
		}
	}
}
