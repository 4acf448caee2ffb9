package com.zalnovio.app;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.aboutusinfo.AboutUsInfoController;
import com.zalnovio.app.pages.aboutusinfo.data.AboutUsInfoDataImpl;
import com.zalnovio.app.pages.blog.BlogController;
import com.zalnovio.app.pages.blog.data.BlogPageDataImpl;
import com.zalnovio.app.pages.coupons.CouponsController;
import com.zalnovio.app.pages.coupons.data.CouponsPageDataImpl;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.LPController;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.qrcode.QRScannerController;
import com.zalnovio.app.pages.qrcode.data.QRScannerPageDataImpl;
import com.zalnovio.app.pages.reports.ReportsController;
import com.zalnovio.app.pages.reports.data.ReportsPageDataImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The page types the app shows: each AMS page type with its page data and its controller.
 */
public class PagesRegistery {

	private static final String TAG = "PagesRegistery";
	private static final String KEY_TYPE = "type";

	public static final String TYPE_INFO = "f6d3ca54-01f3-43fe-8f8d-3807ccdbab98";
	public static final String TYPE_BLOG = "blog";
	public static final String TYPE_COUPONS = "coupons";
	public static final String TYPE_QRCODE = "qrcode";
	public static final String TYPE_REPORTS = "reports";
	public static final String TYPE_LOYALTY_PROGRAM = "864f3f31-0f06-4418-81e1-9708fcaa3012";

	private static PagesRegistery mInstance;

	private final Map<String, Class<? extends IPageData>> mPageDataClasses = new HashMap<String, Class<? extends IPageData>>();
	private final Map<String, Class<? extends BasePageController>> mControllerClasses = new HashMap<String, Class<? extends BasePageController>>();
	private final Map<String, Class<? extends IModule>> mModuleClasses = new HashMap<String, Class<? extends IModule>>();

	public static synchronized PagesRegistery getInstance() {
		if (mInstance == null) {
			mInstance = new PagesRegistery();
		}
		return mInstance;
	}

	private PagesRegistery() {
		register(TYPE_INFO, AboutUsInfoDataImpl.class, AboutUsInfoController.class);
		register(TYPE_BLOG, BlogPageDataImpl.class, BlogController.class);
		register(TYPE_COUPONS, CouponsPageDataImpl.class, CouponsController.class);
		register(TYPE_QRCODE, QRScannerPageDataImpl.class, QRScannerController.class);
		register(TYPE_REPORTS, ReportsPageDataImpl.class, ReportsController.class);
		register(TYPE_LOYALTY_PROGRAM, LPPageData.class, LPController.class);
	}

	private void register(String type, Class<? extends IPageData> pageData, Class<? extends BasePageController> controller) {
		mPageDataClasses.put(type, pageData);
		mControllerClasses.put(type, controller);
	}

	/**
	 * @return the page data of the page's type, or null for a type that isn't registered
	 */
	public IPageData createPageData(JSONObject pageJson) {
		return create(mPageDataClasses.get(ParseUtils.getStringValueNotNull(pageJson, KEY_TYPE)), JSONObject.class, pageJson);
	}

	/**
	 * @return the module of the module's type, or null for a type that isn't registered
	 */
	public IModule createModuleData(JSONObject moduleJson) {
		return create(mModuleClasses.get(ParseUtils.getStringValueNotNull(moduleJson, KEY_TYPE)), JSONObject.class, moduleJson);
	}

	/**
	 * @return the controller of the page's type, or null for a type that isn't registered
	 */
	public BasePageController createController(IPageData pageData) {
		return create(mControllerClasses.get(pageData.getType()), IPageData.class, pageData);
	}

	private static <T> T create(Class<T> type, Class<?> argType, Object arg) {
		if (type == null) {
			return null;
		}
		try {
			return type.getConstructor(argType).newInstance(arg);
		} catch (Exception e) {
			Utils.Log.e(TAG, "Unable to create " + type.getName(), e);
			return null;
		}
	}
}
