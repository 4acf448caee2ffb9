/*
 * Declares what the rest of the app reads about the app from its AMS description. setData takes
 * the JSON, and the getters expose the label, icon, link, header, background, brand, features by
 * name, pages by index or id, modules by id and the map displayer. It also carries the page
 * controller in focus, set and read back through a pair of methods, so whoever holds this object
 * shares that state.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The app as its AMS describes it: label, icon, header, brand, features and pages.
 */
public interface IAppData {

	interface IHeader {
		int getType();

		String getContent();

		String getImageUrl();

		int getDisplay();
	}

	interface IBrand {
		boolean showBrandLinks();

		String getBrandName();

		String getBrandLink();

		String getImageUrl();

		String getRedirectUrl();

		String getEulaType();

		String getEulaText();
	}

	interface Feature {
		String getName();

		int getType();

		boolean isEnabled();

		int getIntValue();

		String getStringValue();
	}

	void setData(JSONObject appDataJson);

	void setAppId(String appId);

	String getAppId();

	/**
	 * Pages can be looked up by their position in getPages() or by page id; getPageIndexWithPageId
	 * turns an id into a position.
	 */
	IPageData getPageData(int index);

	IPageData getPageData(String pageId);

	int getPageIndexWithPageId(String pageId);

	LinkedList<IPageData> getPages();

	Feature getFeature(String featureName);

	boolean isRtl();

	void setCurrentPageControllerInFoucs(IController currentController);

	IController getCurrentPageControllerInFoucs();

	String getApplicationLabel();

	String getApplicationIcon();

	String getApplicationLink();

	IHeader getApplicationHeader();

	String getBackgroundImage();

	String getAmsVersion();

	IBrand getApplicationBrand();

	IMapDisplay getMapDisplayer();

	IModule getModuleByID(String moduleId);
}
