package com.zalnovio.app.pages.webmodule;

import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl;

/**
 * A web page: its content's URL in a Cordova web view for the web module type, else in a native one.
 */
public class WebModuleController extends BasePageController<WebModulePageDataImpl> {

	public WebModuleController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		// A selected tab (mSelectedTab >= 0) picks that content; otherwise the page's current
		// content is used. With no content there is no fragment, and null is returned.
		WebModulePageDataImpl.WebModuleContent content = mSelectedTab >= 0 ? mNewPageData.getContent(mSelectedTab) : mNewPageData.getCurrentContent();
		return content == null ? null : WebModuleFragment.createFragment(content.getUrl(), getControllerType());
	}
}
