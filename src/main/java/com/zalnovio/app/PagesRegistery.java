/*
 * Maps each page type string to a page data class and a controller class, and builds instances of
 * them by reflection. The constructor fills both maps through register, so each registered type
 * has a data class and a controller class together. createPageData turns a page's json into page
 * data using its "type" field. createController later builds that page's controller using getType,
 * passing the data to the controller's constructor. A type with no entry, or a class that cannot
 * be built, yields null instead of an exception.
 */
package com.zalnovio.app;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.aboutus.AboutUsController;
import com.zalnovio.app.pages.aboutus.data.AboutUsPageDataImpl;
import com.zalnovio.app.pages.aboutusinfo.AboutUsInfoController;
import com.zalnovio.app.pages.aboutusinfo.data.AboutUsInfoDataImpl;
import com.zalnovio.app.pages.audio.AudioController;
import com.zalnovio.app.pages.audio.data.AudioPageDataImpl;
import com.zalnovio.app.pages.blog.BlogController;
import com.zalnovio.app.pages.blog.data.BlogPageDataImpl;
import com.zalnovio.app.pages.branches.BranchesController;
import com.zalnovio.app.pages.branches.data.BranchesPageDataImpl;
import com.zalnovio.app.pages.catalogs.CatalogsController;
import com.zalnovio.app.pages.catalogs.data.CatalogsPageDataImpl;
import com.zalnovio.app.pages.coupons.CouponsController;
import com.zalnovio.app.pages.coupons.data.CouponsPageDataImpl;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.events.EventsController;
import com.zalnovio.app.pages.events.data.EventsPageDataImpl;
import com.zalnovio.app.pages.donations.DonationsController;
import com.zalnovio.app.pages.donations.data.DonationsPageDataImpl;
import com.zalnovio.app.pages.facebook.FacebookController;
import com.zalnovio.app.pages.facebook.data.FacebookPageDataImpl;
import com.zalnovio.app.pages.livealbum.LiveAlbumController;
import com.zalnovio.app.pages.livealbum.data.LiveAlbumPageDataImpl;
import com.zalnovio.app.pages.loyaltycards.LoyaltyCardsController;
import com.zalnovio.app.pages.loyaltycards.data.LoyaltyCardsPageDataImpl;
import com.zalnovio.app.pages.ordering.OrderingController;
import com.zalnovio.app.pages.ordering.data.OrderingPageDataImpl;
import com.zalnovio.app.pages.loyaltyprogram.LPController;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.qrcode.QRScannerController;
import com.zalnovio.app.pages.qrcode.data.QRScannerPageDataImpl;
import com.zalnovio.app.pages.reports.ReportsController;
import com.zalnovio.app.pages.reports.data.ReportsPageDataImpl;
import com.zalnovio.app.pages.instagram.InstagramController;
import com.zalnovio.app.pages.instagram.data.InstagramPageDataImpl;
import com.zalnovio.app.pages.photos.PhotosController;
import com.zalnovio.app.pages.photos.data.PhotosPageDataImpl;
import com.zalnovio.app.pages.scratch.ScratchController;
import com.zalnovio.app.pages.scratch.data.ScratchPageDataImpl;
import com.zalnovio.app.pages.scheduling.SchedulingController;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;
import com.zalnovio.app.pages.review.ReviewController;
import com.zalnovio.app.pages.review.data.ReviewPageDataImpl;
import com.zalnovio.app.pages.twitter.TwitterController;
import com.zalnovio.app.pages.twitter.data.TwitterPageDataImpl;
import com.zalnovio.app.pages.video.VideoController;
import com.zalnovio.app.pages.video.data.VideoPageDataImpl;
import com.zalnovio.app.pages.webmodule.WebModuleController;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl;
import com.zalnovio.app.pages.store.StoreController;
import com.zalnovio.app.pages.store.data.StorePageDataImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The page types the app shows: each AMS page type with its page data and its controller.
 */
public class PagesRegistery {

	private static final String TAG = "PagesRegistery";
	/**
	 * The json field that selects which class to build, for both pages and modules.
	 */
	private static final String KEY_TYPE = "type";

	/**
	 * Type keys are compared with exact, case-sensitive string equality against the json's type
	 * field and against IPageData.getType. Some are plain words and some are fixed identifier
	 * strings, and changing one changes which pages are recognized.
	 */
	public static final String TYPE_INFO = "f6d3ca54-01f3-43fe-8f8d-3807ccdbab98";
	public static final String TYPE_BLOG = "blog";
	public static final String TYPE_BRANCHES = "branches";
	public static final String TYPE_CATALOGS = "catalogs";
	public static final String TYPE_COUPONS = "coupons";
	public static final String TYPE_LOYALTY_CARDS = "loyaltycards";
	public static final String TYPE_QRCODE = "qrcode";
	public static final String TYPE_REPORTS = "reports";
	public static final String TYPE_PHOTOS = "photos";
	public static final String TYPE_INSTAGRAM = "instagram";
	public static final String TYPE_SCHEDULING = "scheduling";
	public static final String TYPE_FACEBOOK = "facebook";
	public static final String TYPE_TWITTER = "twitter";
	public static final String TYPE_REVIEW = "review";
	public static final String TYPE_WEB_MODULE = "9eea8149-956c-46f9-8597-167401c63cd7";
	public static final String TYPE_WEB = "web";
	public static final String TYPE_STORE = "store";
	public static final String TYPE_SCRATCH = "scratch";
	public static final String TYPE_EVENTS = "events";
	public static final String TYPE_ABOUT_US = "aboutus";
	public static final String TYPE_DONATIONS = "donations";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_ORDERING = "ordering";
	public static final String TYPE_LIVE_ALBUM = "livealbum";
	public static final String TYPE_LOYALTY_PROGRAM = "864f3f31-0f06-4418-81e1-9708fcaa3012";

	/**
	 * Created on first use in getInstance.
	 */
	private static PagesRegistery mInstance;

	/**
	 * Page data classes by type; each needs a public constructor that takes a JSONObject, because
	 * that is the constructor create looks up.
	 */
	private final Map<String, Class<? extends IPageData>> mPageDataClasses = new HashMap<String, Class<? extends IPageData>>();
	/**
	 * Controller classes by type; each needs a public constructor whose parameter is declared as
	 * IPageData, because getConstructor matches declared parameter types exactly.
	 */
	private final Map<String, Class<? extends BasePageController>> mControllerClasses = new HashMap<String, Class<? extends BasePageController>>();
	/**
	 * Module classes by type, looked up by createModuleData with the same type key.
	 */
	private final Map<String, Class<? extends IModule>> mModuleClasses = new HashMap<String, Class<? extends IModule>>();

	/**
	 * Synchronized so that threads calling at the same time share one registry and the maps are
	 * filled only once.
	 */
	public static synchronized PagesRegistery getInstance() {
		if (mInstance == null) {
			mInstance = new PagesRegistery();
		}
		return mInstance;
	}

	/**
	 * Registers every known type once, on first use. A type registered twice keeps its last pair,
	 * because register overwrites both map entries.
	 */
	private PagesRegistery() {
		register(TYPE_INFO, AboutUsInfoDataImpl.class, AboutUsInfoController.class);
		register(TYPE_BLOG, BlogPageDataImpl.class, BlogController.class);
		register(TYPE_BRANCHES, BranchesPageDataImpl.class, BranchesController.class);
		register(TYPE_CATALOGS, CatalogsPageDataImpl.class, CatalogsController.class);
		register(TYPE_COUPONS, CouponsPageDataImpl.class, CouponsController.class);
		register(TYPE_LOYALTY_CARDS, LoyaltyCardsPageDataImpl.class, LoyaltyCardsController.class);
		register(TYPE_QRCODE, QRScannerPageDataImpl.class, QRScannerController.class);
		register(TYPE_REPORTS, ReportsPageDataImpl.class, ReportsController.class);
		register(TYPE_PHOTOS, PhotosPageDataImpl.class, PhotosController.class);
		register(TYPE_INSTAGRAM, InstagramPageDataImpl.class, InstagramController.class);
		register(TYPE_SCHEDULING, SchedulingPageDataImpl.class, SchedulingController.class);
		register(TYPE_FACEBOOK, FacebookPageDataImpl.class, FacebookController.class);
		register(TYPE_TWITTER, TwitterPageDataImpl.class, TwitterController.class);
		register(TYPE_REVIEW, ReviewPageDataImpl.class, ReviewController.class);
		register(TYPE_WEB_MODULE, WebModulePageDataImpl.class, WebModuleController.class);
		// TYPE_WEB_MODULE and TYPE_WEB share one data class and one controller, so pages of either
		// type are built the same way.
		register(TYPE_WEB, WebModulePageDataImpl.class, WebModuleController.class);
		register(TYPE_STORE, StorePageDataImpl.class, StoreController.class);
		register(TYPE_SCRATCH, ScratchPageDataImpl.class, ScratchController.class);
		register(TYPE_EVENTS, EventsPageDataImpl.class, EventsController.class);
		register(TYPE_ABOUT_US, AboutUsPageDataImpl.class, AboutUsController.class);
		register(TYPE_DONATIONS, DonationsPageDataImpl.class, DonationsController.class);
		register(TYPE_VIDEO, VideoPageDataImpl.class, VideoController.class);
		register(TYPE_AUDIO, AudioPageDataImpl.class, AudioController.class);
		register(TYPE_ORDERING, OrderingPageDataImpl.class, OrderingController.class);
		register(TYPE_LIVE_ALBUM, LiveAlbumPageDataImpl.class, LiveAlbumController.class);
		register(TYPE_LOYALTY_PROGRAM, LPPageData.class, LPController.class);
	}

	/**
	 * Writes both maps together, so a registered type never has a data class without a controller.
	 * The pair must match, because the controller later receives the data built from the data
	 * class.
	 */
	private void register(String type, Class<? extends IPageData> pageData, Class<? extends BasePageController> controller) {
		mPageDataClasses.put(type, pageData);
		mControllerClasses.put(type, controller);
	}

	/**
	 * @return the page data of the page's type, or null for a type that isn't registered
	 */
	public IPageData createPageData(JSONObject pageJson) {
		// For example, json {"type":"blog"} leads to new BlogPageDataImpl(json). A type with no
		// entry makes get return null, and create then returns null without trying reflection.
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
		// The key comes from the page data, not from its json, so it must equal the type the data
		// was built with. A null type finds no entry in the HashMap and gives null, and
		// ConduitFragAct leaves such pages out of its navigation.
		return create(mControllerClasses.get(pageData.getType()), IPageData.class, pageData);
	}

	/**
	 * Builds type through its public one-argument constructor that takes argType; callers must
	 * check for the null returned on failure.
	 */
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
