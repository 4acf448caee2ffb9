package com.zalnovio.app.pages.webmodule.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.PageContentImpl;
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

	/**
	 * One web content: the base content fields plus the url that WebModuleFragment loads.
	 */
	public static class WebModuleContent extends PageContentImpl {

		private final String mUrl;

		WebModuleContent(JSONObject json) {
			super(json);
			mUrl = ParseUtils.getStringValueNotNull(json, "url");
		}

		public String getUrl() {
			return mUrl;
		}
	}
}
