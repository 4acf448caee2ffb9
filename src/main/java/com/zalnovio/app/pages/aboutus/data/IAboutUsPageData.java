package com.zalnovio.app.pages.aboutus.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * An About Us page: the business's description, links and extended details.
 */
public interface IAboutUsPageData extends IPageData<IAboutUsPageData.IAboutUsContent> {

	/**
	 * One line of opening hours: all its days share the same start and end.
	 */
	interface IAboutUsOpeningHours {
		List<Integer> getDays();

		/** "HH:mm" */
		String getStartHour();

		/** "HH:mm" */
		String getEndHour();
	}

	/**
	 * When isAlwaysOpen() is true, the hour list may still hold entries.
	 */
	interface IAboutUsOpeningDates {
		boolean isAlwaysOpen();

		List<IAboutUsOpeningHours> getOpeningHours();
	}

	/**
	 * The type says where the data is: "text", "list" and "html" in getText(), and "hours" in
	 * getHours().
	 */
	interface IDetailItem {
		String getIcon();

		String getTitle();

		/** "text", "list", "html" or "hours" */
		String getDataType();

		String getText();

		IAboutUsOpeningDates getHours();
	}

	/**
	 * The page's single content: what the About Us page shows.
	 */
	interface IAboutUsContent extends IPageData.IPageContent {
		String getImageUrl();

		String getName();

		String getAbout();

		String getDescription();

		int numberOfExtendedDetails();

		IDetailItem getExtendedDetail(int index);

		String getTwitterActionLink();

		String getFacebookActionLink();

		String getLinkedInActionLink();

		String getWebSite();

		/** the address, without "mailto:" */
		String getEmailActionLink();
	}
}
