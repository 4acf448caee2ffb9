package com.zalnovio.app.pages.webmodule.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;

import org.json.JSONObject;

/**
 * A web page of the AMS: each item of its meta is a web content {id, name, url}.
 */
public class WebModulePageDataImpl extends PageDataImpl<WebModulePageDataImpl.WebModuleContent> {

	public WebModulePageDataImpl(JSONObject json) {
		super(json);
	}

	@Override
	protected WebModuleContent buildContentData(JSONObject json) {
		return new WebModuleContent(json);
	}

	public static class WebModuleContent implements IPageData.IPageContent {

		private final String mId;
		private final String mTitle;
		private final String mUrl;
		private final JSONObject mCustomTranslation;

		WebModuleContent(JSONObject json) {
			mId = ParseUtils.getStringValueNotNull(json, "id");
			mTitle = ParseUtils.getStringValueNotNull(json, "name");
			mUrl = ParseUtils.getStringValueNotNull(json, "url");
			mCustomTranslation = json.optJSONObject("customTranslation");
		}

		public String getUrl() {
			return mUrl;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public IChannel getChannel() {
			return new IChannel() {
				@Override
				public void getImage(ImageCallback callback) {
					callback.success(new String[0]);
				}

				@Override
				public String getTitle() {
					return mTitle;
				}
			};
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public JSONObject getCustomTranslation() {
			return mCustomTranslation;
		}

		@Override
		public boolean isMissingData() {
			return false;
		}
	}
}
