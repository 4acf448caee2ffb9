/*
 * Shows a donations page: the details fragment when the page has a current cause, the empty
 * fragment otherwise. It also builds a localized share message for that cause.
 */
package com.zalnovio.app.pages.donations;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.donations.data.IDonationsPageData;

import java.util.HashMap;
import java.util.Map;

/**
 * The donations page: the cause with its donate and share buttons, or the empty page when there is no cause.
 */
public class DonationsController extends BasePageController<IDonationsPageData> implements IDonationsController {

	public static final String LMS_SHARE_TITLE = "{$DonateShareTitle}";
	public static final String LMS_SHARE_TEXT = "{$DonateShareText}";

	public DonationsController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// The choice is made each time the fragment is asked for, from the cause current at that
		// moment.
		return getActiveFeed() == null ? new DonationEmptyFragment(this) : new DonationsDetailsFragment(this);
	}

	@Override
	public IDonationsPageData.IDonationsFeedData getActiveFeed() {
		return mNewPageData == null ? null : mNewPageData.getCurrentContent();
	}

	@Override
	public void executeShare(FragmentActivity activity) {
		// Needs an active feed; with none, getActiveFeed() is null and this line throws.
		IDonationsPageData.IDonationsItemData item = getActiveFeed().getCurrentFeedItem();
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		// These values fill the placeholders of the share title and text, which are looked up with
		// the feed's custom translation.
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", appData.getApplicationLabel());
		params.put("causeTitle", item.getTitle());
		SocialInfo info = new SocialInfo(appData.getApplicationLink());
		info.setTitle(localization.getTranslatedString(LMS_SHARE_TITLE, getActiveFeed().getCustomTranslation(), params));
		// The email subject reuses the title and the Twitter title reuses the email body, so only
		// two strings are translated.
		info.setEmailSubject(info.getTitle());
		info.setEmailBody(localization.getTranslatedString(LMS_SHARE_TEXT, getActiveFeed().getCustomTranslation(), params));
		info.setTwitterTitle(info.getEmailBody());
		Utils.UI.openShareIntent(info, null, activity, getActiveFeed().getCustomTranslation(), item.getId());
	}
}
