/*
 * Parses an About Us page's content JSON into final fields. AboutUsContentImpl reads the top-level
 * strings, the social links and the extendedDetails array, and builds a DetailItemImpl for each
 * object entry. A detail with an hours object builds an OpeningDatesImpl, which in turn builds an
 * OpeningHoursImpl for each object in its own hours array. All parsing happens once, in the
 * constructors; the getters only return the stored values, and the lists they return are the
 * objects' own fields.
 */
package com.zalnovio.app.pages.aboutus.data;

import android.text.TextUtils;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An About Us page: its meta's item is the content {id, name, title, about, description, imageUrl, website,
 * email, social: {twitter, facebook, linkedin}, extendedDetails: [{icon, title, type: text (text) | list (items)
 * | html (text) | hours (hours: {alwaysOpen, hours: [{days, startHour, endHour}]})}]}.
 */
public class AboutUsPageDataImpl extends PageDataImpl<IAboutUsPageData.IAboutUsContent> implements IAboutUsPageData {

	public AboutUsPageDataImpl(JSONObject pageData) {
		super(pageData);
	}

	@Override
	protected IAboutUsContent buildContentData(JSONObject data) {
		// A null content object yields null rather than an empty content, so callers of the
		// content must allow for null.
		return data == null ? null : new AboutUsContentImpl(data);
	}

	private static class AboutUsContentImpl extends PageContentImpl implements IAboutUsContent {

		private final String mName;
		private final String mHeadline;
		private final String mAbout;
		private final String mDescription;
		private final String mImageUrl;
		private final String mWebSite;
		private final String mEmail;
		private final String mTwitter;
		private final String mFacebook;
		private final String mLinkedIn;
		/**
		 * An ArrayList because getExtendedDetail reads by index; its order is the extendedDetails
		 * array's order, with non-object entries dropped.
		 */
		private final List<IDetailItem> mDetails = new ArrayList<IDetailItem>();

		AboutUsContentImpl(JSONObject json) {
			super(json);
			mName = ParseUtils.getStringValueNotNull(json, "name");
			mHeadline = ParseUtils.getStringValueNotNull(json, "title");
			mAbout = ParseUtils.getStringValueNotNull(json, "about");
			mDescription = ParseUtils.getStringValueNotNull(json, "description");
			mImageUrl = ParseUtils.getStringValueNotNull(json, "imageUrl");
			mWebSite = ParseUtils.getStringValueNotNull(json, "website");
			mEmail = ParseUtils.getStringValueNotNull(json, "email");
			// The social links come from a nested object, which optJSONObject gives as null when
			// it is absent; that null is handed to ParseUtils as it is.
			JSONObject social = json.optJSONObject("social");
			mTwitter = ParseUtils.getStringValueNotNull(social, "twitter");
			mFacebook = ParseUtils.getStringValueNotNull(social, "facebook");
			mLinkedIn = ParseUtils.getStringValueNotNull(social, "linkedin");
			JSONArray details = json.optJSONArray("extendedDetails");
			// The null check in the loop condition means a missing extendedDetails array leaves
			// mDetails empty; entries that are not objects are skipped, so [{...}, 5, {...}] gives
			// two details.
			for (int i = 0; details != null && i < details.length(); i++) {
				JSONObject detail = details.optJSONObject(i);
				if (detail != null) {
					mDetails.add(new DetailItemImpl(detail));
				}
			}
		}

		/**
		 * Returns the JSON "title" value, stored in mHeadline; the name is a separate field.
		 */
		@Override
		public String getTitle() {
			return mHeadline;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getAbout() {
			return mAbout;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public int numberOfExtendedDetails() {
			return mDetails.size();
		}

		/**
		 * The index must be in 0 to numberOfExtendedDetails() - 1, otherwise ArrayList.get throws
		 * IndexOutOfBoundsException.
		 */
		@Override
		public IDetailItem getExtendedDetail(int index) {
			return mDetails.get(index);
		}

		@Override
		public String getTwitterActionLink() {
			return mTwitter;
		}

		@Override
		public String getFacebookActionLink() {
			return mFacebook;
		}

		@Override
		public String getLinkedInActionLink() {
			return mLinkedIn;
		}

		@Override
		public String getWebSite() {
			return mWebSite;
		}

		@Override
		public String getEmailActionLink() {
			return mEmail;
		}
	}

	private static class DetailItemImpl implements IDetailItem {

		private final String mIcon;
		private final String mTitle;
		private final String mType;
		private final String mText;
		private final IAboutUsOpeningDates mHours;

		DetailItemImpl(JSONObject json) {
			mIcon = ParseUtils.getStringValueNotNull(json, "icon", null);
			mTitle = ParseUtils.getStringValueNotNull(json, "title");
			mType = ParseUtils.getStringValueNotNull(json, "type");
			// A list-type detail stores its items as one string, so ["Mon", "Tue"] becomes
			// "Mon\nTue"; when an items array is present, the text field is not read at all.
			JSONArray items = json.optJSONArray("items");
			if (items != null) {
				List<String> lines = new ArrayList<String>();
				for (int i = 0; i < items.length(); i++) {
					lines.add(items.optString(i));
				}
				mText = TextUtils.join("\n", lines);
			} else {
				mText = ParseUtils.getStringValueNotNull(json, "text");
			}
			JSONObject hours = json.optJSONObject("hours");
			// mHours is null whenever the detail has no hours object, whatever its type.
			mHours = hours == null ? null : new OpeningDatesImpl(hours);
		}

		@Override
		public String getIcon() {
			return mIcon;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDataType() {
			return mType;
		}

		@Override
		public String getText() {
			return mText;
		}

		@Override
		public IAboutUsOpeningDates getHours() {
			return mHours;
		}
	}

	private static class OpeningDatesImpl implements IAboutUsOpeningDates {

		private final boolean mAlwaysOpen;
		private final List<IAboutUsOpeningHours> mOpeningHours = new LinkedList<IAboutUsOpeningHours>();

		OpeningDatesImpl(JSONObject json) {
			// A missing alwaysOpen reads as false.
			mAlwaysOpen = json.optBoolean("alwaysOpen", false);
			JSONArray hours = json.optJSONArray("hours");
			// Entries of the hours array that are not objects are skipped; the list is returned
			// directly by getOpeningHours.
			for (int i = 0; hours != null && i < hours.length(); i++) {
				JSONObject hour = hours.optJSONObject(i);
				if (hour != null) {
					mOpeningHours.add(new OpeningHoursImpl(hour));
				}
			}
		}

		@Override
		public boolean isAlwaysOpen() {
			return mAlwaysOpen;
		}

		@Override
		public List<IAboutUsOpeningHours> getOpeningHours() {
			return mOpeningHours;
		}
	}

	private static class OpeningHoursImpl implements IAboutUsOpeningHours {

		private final List<Integer> mDays = new LinkedList<Integer>();
		private final String mStartHour;
		private final String mEndHour;

		OpeningHoursImpl(JSONObject json) {
			JSONArray days = json.optJSONArray("days");
			for (int i = 0; days != null && i < days.length(); i++) {
				// optInt gives 0 for an entry that is neither a number nor a numeric string, so
				// [1, "x", 3] yields [1, 0, 3].
				mDays.add(days.optInt(i));
			}
			mStartHour = ParseUtils.getStringValueNotNull(json, "startHour");
			mEndHour = ParseUtils.getStringValueNotNull(json, "endHour");
		}

		@Override
		public List<Integer> getDays() {
			return mDays;
		}

		@Override
		public String getStartHour() {
			return mStartHour;
		}

		@Override
		public String getEndHour() {
			return mEndHour;
		}
	}
}
