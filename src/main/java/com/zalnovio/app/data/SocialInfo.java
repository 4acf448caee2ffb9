/*
 * Holds the texts of one share and builds them from JSON. Each channel text is read with a general
 * text as its fallback: the email subject and Twitter title use the title, and the email body and
 * Facebook text use the short description. Callers can then change any field through the setters,
 * except Twitter from, which has only a getter. The share dialog title comes from the injected
 * localization and not from these fields.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.core.Injector;

import org.json.JSONObject;

/**
 * What a share sends: the link, its title and the texts for email, Twitter and Facebook.
 */
public class SocialInfo {

	private String mUrl;
	private String mTitle;
	private String mShortDesc;
	private String mEmailSubject;
	private String mEmailBody;
	private String mTwitterTitle;
	private String mTwitterFrom;
	private String mFbDesc;

	public SocialInfo() {
	}

	public SocialInfo(String url) {
		mUrl = url;
	}

	/**
	 * @param json {url, title, shortDesc, emailSubject, emailBody, twitterTitle, twitterFrom, fbDesc}
	 */
	public static SocialInfo build(JSONObject json) {
		// The url, title and shortDesc are read first because the channel texts read after them
		// use title and shortDesc as their fallback values.
		SocialInfo info = new SocialInfo(ParseUtils.getStringValueNotNull(json, "url"));
		info.mTitle = ParseUtils.getStringValueNotNull(json, "title");
		info.mShortDesc = ParseUtils.getStringValueNotNull(json, "shortDesc");
		info.mEmailSubject = ParseUtils.getStringValueNotNull(json, "emailSubject", info.mTitle);
		info.mEmailBody = ParseUtils.getStringValueNotNull(json, "emailBody", info.mShortDesc);
		info.mTwitterTitle = ParseUtils.getStringValueNotNull(json, "twitterTitle", info.mTitle);
		// Twitter from has no general text to fall back on, so its fallback is null.
		info.mTwitterFrom = ParseUtils.getStringValueNotNull(json, "twitterFrom", null);
		info.mFbDesc = ParseUtils.getStringValueNotNull(json, "fbDesc", info.mShortDesc);
		return info;
	}

	/**
	 * Passes the argument on to the localization together with the fixed dialog-title key; none of
	 * this object's fields take part.
	 */
	public String getDialogTitle(JSONObject overrideTranslation) {
		return Injector.getInstance().inject(ILocalization.class)
				.getTranslatedString("{$SShareDialogTitle}", overrideTranslation, null);
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getShortDesc() {
		return mShortDesc;
	}

	public void setShortDesc(String shortDesc) {
		mShortDesc = shortDesc;
	}

	public String getEmailSubject() {
		return mEmailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		mEmailSubject = emailSubject;
	}

	public String getEmailBody() {
		return mEmailBody;
	}

	public void setEmailBody(String emailBody) {
		mEmailBody = emailBody;
	}

	public String getTwitterTitle() {
		return mTwitterTitle;
	}

	public void setTwitterTitle(String twitterTitle) {
		mTwitterTitle = twitterTitle;
	}

	public String getTwitterFrom() {
		return mTwitterFrom;
	}

	public String getFbDesc() {
		return mFbDesc;
	}

	public void setFbDesc(String fbDesc) {
		mFbDesc = fbDesc;
	}
}
