/*
 * Holds one page's settings and its ordered list of contents. The first constructor parses them
 * once from the page JSON; the second copies them, without contents, from another page. Subclasses
 * turn each meta item into a content through buildContentData and may change the default
 * navigation; both hooks run inside the first constructor. The page keeps a current content index
 * that setCurrentContentIndex moves only within range. getCurrentContent, isMissingData and the
 * navigation titles all read from that list.
 */
package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the AMS: {id, label, icon, type, subType, customTranslation, meta: {layout, pageLayout (the feed
 * navigation, -1 for the type's default), bgImage, orientation-handset, orientation-tablet, items: the
 * page's contents}}.
 */
public abstract class PageDataImpl<C extends IPageData.IPageContent> implements IPageData<C> {

	private static final String KEY_ID = "id";
	private static final String KEY_LABEL = "label";
	private static final String KEY_ICON = "icon";
	private static final String KEY_TYPE = "type";
	private static final String KEY_SUB_TYPE = "subType";
	private static final String KEY_CUSTOM_TRANSLATION = "customTranslation";
	private static final String KEY_META = "meta";
	private static final String KEY_LAYOUT = "layout";
	private static final String KEY_PAGE_LAYOUT = "pageLayout";
	private static final String KEY_BG_IMAGE = "bgImage";
	private static final String KEY_ITEMS = "items";

	private final String mId;
	private final String mLabel;
	private final String mIcon;
	private final String mType;
	private final String mSubType;
	private final JSONObject mCustomTranslation;
	private final int mLayout;
	private final int mContentsNavigation;
	private final String mCustomBackground;
	private final int mOrientationHandset;
	private final int mOrientationTablet;
	private final List<C> mContents = new ArrayList<C>();
	private int mCurrentContentIndex;

	/**
	 * pageJson must be non-null, since optJSONObject is called on it directly. A missing meta is
	 * replaced by an empty object, so each meta value falls back to its default.
	 */
	public PageDataImpl(JSONObject pageJson) {
		mId = ParseUtils.getStringValueNotNull(pageJson, KEY_ID);
		mLabel = ParseUtils.getStringValueNotNull(pageJson, KEY_LABEL);
		mIcon = ParseUtils.getStringValueNotNull(pageJson, KEY_ICON, null);
		mType = ParseUtils.getStringValueNotNull(pageJson, KEY_TYPE);
		mSubType = ParseUtils.getStringValueNotNull(pageJson, KEY_SUB_TYPE, null);
		mCustomTranslation = pageJson.optJSONObject(KEY_CUSTOM_TRANSLATION);
		JSONObject meta = pageJson.optJSONObject(KEY_META);
		if (meta == null) {
			meta = new JSONObject();
		}
		mLayout = meta.optInt(KEY_LAYOUT, -1);
		// pageLayout falls back to the subclass default when it is absent or negative: 2 is kept,
		// and -1 becomes getDefaultFeedNavigation(). That call runs before the subclass's own
		// fields are set, so overrides must not read them.
		int pageLayout = meta.optInt(KEY_PAGE_LAYOUT, -1);
		mContentsNavigation = pageLayout >= 0 ? pageLayout : getDefaultFeedNavigation();
		mCustomBackground = ParseUtils.getStringValueNotNull(meta, KEY_BG_IMAGE, null);
		mOrientationHandset = meta.optInt(KEY_ORIENTATION_HANDSET, ORIENTATION_NOT_SPECIFIED);
		mOrientationTablet = meta.optInt(KEY_ORIENTATION_TABLET, ORIENTATION_NOT_SPECIFIED);
		JSONArray items = meta.optJSONArray(KEY_ITEMS);
		// Items that are not objects, and items for which buildContentData returns null, are left
		// out. Content positions therefore count only the kept items.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			C content = item == null ? null : buildContentData(item);
			if (content != null) {
				mContents.add(content);
			}
		}
	}

	/**
	 * A copy of the page without its contents.
	 */
	public PageDataImpl(IPageData<?> source) {
		// Contents stay empty, and the current index stays 0, until addFeed fills them.
		mId = source.getId();
		mLabel = source.getLabel();
		mIcon = source.getIcon();
		mType = source.getType();
		mSubType = source.getPageSubType();
		mCustomTranslation = source.getCustomTranslation();
		mLayout = source.getLayout();
		mContentsNavigation = source.getContentsNavigation();
		mCustomBackground = source.getCustomBackground();
		mOrientationHandset = source.getOrientationHandset();
		mOrientationTablet = source.getOrientationTablet();
	}

	/**
	 * @return the content one item of the page's meta describes, or null to leave it out
	 */
	protected abstract C buildContentData(JSONObject feedJson);

	protected int getDefaultFeedNavigation() {
		return FEED_NAVIGATION_TABS;
	}

	/**
	 * Appends after any contents parsed from meta and does not move the current index.
	 */
	protected void addFeed(C feed) {
		mContents.add(feed);
	}

	@Override
	public String getType() {
		return mType;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getPageSubType() {
		return mSubType;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public int getCurrentContentIndex() {
		return mCurrentContentIndex;
	}

	@Override
	public void setCurrentContentIndex(int index) {
		// An out-of-range index is ignored, so the current index stays where it was. On a page
		// with no contents it stays 0 and getCurrentContent returns null.
		if (index >= 0 && index < mContents.size()) {
			mCurrentContentIndex = index;
		}
	}

	@Override
	public boolean isMissingData() {
		// False when there is no current content.
		C content = getCurrentContent();
		return content != null && content.isMissingData();
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public int getContentsNavigation() {
		return mContentsNavigation;
	}

	@Override
	public List<IPageContent.IChannel> getContentsTitle() {
		// Builds a new list of each content's channel in content order, so positions match
		// getContent.
		List<IPageContent.IChannel> channels = new ArrayList<IPageContent.IChannel>();
		for (C content : mContents) {
			channels.add(content.getChannel());
		}
		return channels;
	}

	@Override
	public C getCurrentContent() {
		return getContent(mCurrentContentIndex);
	}

	@Override
	public C getContent(int position) {
		return position >= 0 && position < mContents.size() ? mContents.get(position) : null;
	}

	@Override
	public int getNumberOfContents() {
		return mContents.size();
	}

	@Override
	public String getIcon() {
		return mIcon;
	}

	@Override
	public String getCustomBackground() {
		return mCustomBackground;
	}

	@Override
	public JSONObject getCustomTranslation() {
		return mCustomTranslation;
	}

	@Override
	public int getOrientationHandset() {
		return mOrientationHandset;
	}

	@Override
	public int getOrientationTablet() {
		return mOrientationTablet;
	}
}
