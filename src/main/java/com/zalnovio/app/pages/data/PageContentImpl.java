package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import org.json.JSONObject;

/**
 * One content of a page, as an item of the AMS page's meta describes it: {id, name, customTranslation}.
 */
public abstract class PageContentImpl implements IPageData.IPageContent {

	protected String mId;
	protected String mTitle;
	protected String mPagingNextUrl;
	private JSONObject mCustomTranslation;
	private IChannel mChannel;

	/**
	 * contentJson may be null, which leaves the custom translation null.
	 */
	public PageContentImpl(JSONObject contentJson) {
		mId = ParseUtils.getStringValueNotNull(contentJson, "id");
		mTitle = ParseUtils.getStringValueNotNull(contentJson, "name");
		mCustomTranslation = contentJson == null ? null : contentJson.optJSONObject("customTranslation");
	}

	/**
	 * The content's entry in the page's navigation (tabs, thumbnails): its title, no image by default.
	 */
	protected IChannel createChannel() {
		return new IChannel() {
			@Override
			public void getImage(ImageCallback callback) {
				// No image: the callback is answered at once with an empty array, never null.
				callback.success(new String[0]);
			}

			@Override
			public String getTitle() {
				return mTitle;
			}
		};
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public IChannel getChannel() {
		// The channel is built on first use and kept, so every call returns the same channel,
		// including one from an overriding createChannel.
		if (mChannel == null) {
			mChannel = createChannel();
		}
		return mChannel;
	}

	@Override
	public JSONObject getCustomTranslation() {
		return mCustomTranslation;
	}

	@Override
	public boolean isMissingData() {
		// Contents with data still to fetch override this. The page reports its current content's
		// value.
		return false;
	}
}
