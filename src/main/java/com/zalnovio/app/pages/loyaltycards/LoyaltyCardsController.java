package com.zalnovio.app.pages.loyaltycards;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltycards.data.ILoyaltyCardsPageData;

import java.util.HashMap;
import java.util.Map;

/**
 * The punch cards page: the cards → a card's slots → its stamp screen → the success screen.
 */
public class LoyaltyCardsController extends BaseCmsPageController<ILoyaltyCardsPageData, ILoyaltyCardsPageData.ILoyaltyCardsFeedData>
		implements ILoyaltyCardsController {

	public LoyaltyCardsController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new LoyaltyCardsListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new LoyaltyCardsDetailsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}

	@Override
	public void openValidationFragment(FragmentActivity activity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData item, int validation) {
		Fragment fragment;
		if (validation == VALIDATION_SUCCESS) {
			// the success screen takes the stamp screen's place
			activity.getSupportFragmentManager().popBackStack();
			fragment = new LoyaltyCardsSuccessFragment(this, item);
		} else {
			fragment = new LoyaltyCardsStampFragment(this, item);
		}
		openListFragment(activity, fragment, true, activity.getSupportFragmentManager().beginTransaction(), true);
	}

	@Override
	public void executeShare(FragmentActivity activity, ILoyaltyCardsPageData.ILoyaltyCardsFeedItemData item, boolean afterPunch) {
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", appData.getApplicationLabel());
		params.put("offerTitle", item.getOfferTitle());
		SocialInfo info = new SocialInfo(appData.getApplicationLink());
		info.setTitle(localization.getTranslatedString("{$HtmlTextLoyaltyCardsShareTitle}", getActiveFeed().getCustomTranslation(), params));
		info.setEmailSubject(info.getTitle());
		info.setEmailBody(localization.getTranslatedString(afterPunch ? "{$HtmlTextLoyaltyCardsShareSuccessText}"
				: "{$HtmlTextLoyaltyCardsShareText}", getActiveFeed().getCustomTranslation(), params));
		info.setTwitterTitle(info.getEmailBody());
		Utils.UI.openShareIntent(info, null, activity, getActiveFeed().getCustomTranslation(), item.getId());
	}
}
