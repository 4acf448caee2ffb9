/*
 * Builds the app-wide configuration model from one JSON document and serves it to the rest of the
 * app. setData reads several things in order: app identity, settings (analytics, brand, a staff
 * entrance URL, provider features), the meta block (RTL, background, header), then pages and
 * modules. Pages and modules are built through PagesRegistery. It then creates the map displayer
 * from the features already parsed. Lookups by page id, page index, module id and feature name
 * read the collections filled there, so setData must run before them. The nested
 * ApplicationHeader, FeatureImpl and ApplicationBrand hold the parsed values behind IHeader,
 * Feature and IBrand.
 */
package com.zalnovio.app.data;

import android.content.Context;

import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.map.MapFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state that is replaced or added to on each setData call. App id and the focused page
 * controller are set separately through their setters.
 */
public class AppDataImpl implements IAppData {
    private static final String AMS_VERSION_KEY = "version";
    private static final String APP_ICON_KEY = "icon";
    private static final String APP_LABEL_KEY = "label";
    private static final String APP_LINK_KEY = "appHomeUrl";
    public static final String APP_SETTINGS_KEY = "settings";
    private static final String APP_META_KEY = "meta";
    private static final String HEADER_KEY = "header";
    private static final String HEADER_IMAGE_URL_KEY = "imageUrl";
    private static final String HEADER_CONTENT_KEY = "content";
    private static final String HEADER_DISPLAY = "display";
    private static final String HEADER_TYPE_KEY = "type";
    private static final String BG_IMG_KEY = "bgImage";
    private static final String PAGES_KEY = "pages";
    private static final String MODULES_KEY = "modules";
    private static final String BRAND_KEY = "brand";
    private static final String NAME_KEY = "name";
    private static final String LINK_KEY = "link";
    private static final String IS_RTL_KEY = "isRtl";
    private static final String SHOW_APP_LINKS_KEY = "showAppLinks";
    private static final String BRAND_INFO_KEY = "info";
    private static final String PRIVACY_POLICY_KEY = "privacyPolicy";
    private static final String EULA_TYPE_KEY = "type";
    private static final String EULA_TEXT_KEY = "text";
    private static final String BANNER_KEY = "banner";
    private static final String BANNER_IMAGE_URL_KEY = "imageUrl";
    private static final String BANNER_REDIRECT_URL_KEY = "redirectUrl";

    /**
     * Values of a provider's "id" field in the settings "providers" array. Any other id, including
     * the -1 used when "id" is missing, is skipped.
     */
    private static final int PROVIDER_KEY_GOOGLE = 0;
    private static final int PROVIDER_KEY_FACEBOOK = 1;

    public static final String TYPE_CALL_US = "308af5fa-e91b-d7e7-1926-acfea8f266dc";
    public static final String TYPE_MAIL_US = "ec79d314-f6aa-f396-a651-3f9b3344dd99";

    private String mAppId;
    private String mAppLabel;
    private String mAppLink;
    private String mAppIcon;
    private String mAmsVersion;
    private String mBackgroundImage;
    private boolean mIsRtl;
    private IController mCurrentPageControllerInFoucs;
    /**
     * Built by setPages in array order. It stays null until setData has run, so the page lookups
     * depend on that call.
     */
    private LinkedList<IPageData> mPagesArray;
    /**
     * Keys are lower-cased module ids, so lookups ignore case. Two modules whose ids differ only
     * in case share one key, and the later one wins.
     */
    private HashMap<String, IModule> mModulesCollection;
    public static final int HEADER_TYPE_TEXT = 0;
    public static final int HEADER_TYPE_IMAGE = 1;
    public static final int HEADER_TYPE_TEXT_IMAGE = 2;
    private ApplicationHeader mAppHeader;
    private ApplicationBrand mAppBrand;
    private IMapDisplay mMapDisplayer;
    private final Context mContext;

    /**
     * Keyed by feature name. This map is never cleared, so a feature from an earlier setData stays
     * until a later call adds one with the same name.
     */
    private Map<String, Feature> mFeatures = new HashMap<String, Feature>();

    /**
     * Private, so only code inside this class can create an instance.
     */
    private AppDataImpl(Context context) {
        mContext = context;
    }

    @Override
    public IPageData getPageData(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size-1.
        return mPagesArray.get(index);
    }

    @Override
    public int getPageIndexWithPageId(String pageId) {
        // Linear scan that returns the first matching position. A null pageId never equals a page
        // id, so it yields -1, just like an unknown id.
        IPageData curr = null;
        for (int i = 0; i < mPagesArray.size(); i++) {
            curr = mPagesArray.get(i);
            // Null entries are skipped. A page whose getId() returns null would throw here.
            if (curr != null && curr.getId().equals(pageId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public IPageData getPageData(String pageId) {
        // A null id returns null straight away. Otherwise this is the same first-match scan as the
        // index lookup, but it returns the page itself.
        if (pageId != null) {
            IPageData curr = null;
            for (Iterator<IPageData> i = mPagesArray.iterator(); i.hasNext();) {
                curr = i.next();
                if (curr != null && curr.getId().equals(pageId))
                    return curr;
            }
        }
        return null;
    }

    /**
     * Null features are ignored. A second feature with the same name replaces the first.
     */
    private void addFeature(Feature feature) {
        if (feature != null) {
            mFeatures.put(feature.getName(), feature);
        }
    }

    @Override
    public IAppData.Feature getFeature(String featureName) {
        // Unknown names get a fresh default Feature rather than null, so callers can call
        // isEnabled or getIntValue without a null check. That default reports false, -1, -1 and
        // null.
        return mFeatures.containsKey(featureName) ? mFeatures.get(featureName)
                : FeatureImpl.getDefaultImpl();
    }

    @Override
    public void setData(JSONObject appDataJson) {
        {
            // The lone braces around this block only group the identity, settings and meta parsing
            // ahead of the page and module setup.
            mAppIcon = ParseUtils.getStringValueNotNull(appDataJson, APP_ICON_KEY);
            mAppLabel = ParseUtils.getStringValueNotNull(appDataJson, APP_LABEL_KEY);
            JSONObject detailsJson = appDataJson.optJSONObject("details");
            if (detailsJson != null) {
                mAppLink = ParseUtils.getStringValueNotNull(detailsJson, APP_LINK_KEY);
            }
            JSONObject appSettingsJson = appDataJson.optJSONObject(APP_SETTINGS_KEY);
            // Cleared on every call, so a settings block without "brand" leaves
            // getApplicationBrand returning null.
            mAppBrand = null;
            if (appSettingsJson != null) {
                // The whole settings object goes to the injected analytics component before
                // anything else in it is read.
                Injector.getInstance().inject(IAnalytics.class).setData(appSettingsJson);

                mAmsVersion = ParseUtils.getStringValueNotNull(appSettingsJson, AMS_VERSION_KEY);

                JSONObject appBrand = appSettingsJson.optJSONObject(BRAND_KEY);
                if (appBrand != null) {
                    String appName = ParseUtils.getStringValueNotNull(appBrand, NAME_KEY);
                    String appLink = ParseUtils.getStringValueNotNull(appBrand, LINK_KEY);
                    // A missing flag means brand links are hidden.
                    boolean showAppLinks = appBrand.optBoolean(SHOW_APP_LINKS_KEY, false);
                    JSONObject info = appBrand.optJSONObject(BRAND_INFO_KEY);
                    String eulaType = "";
                    String eulaText = "";
                    String imageUrl = "";
                    String redirectUrl = "";
                    // Without "info", the EULA and banner fields stay empty strings rather than
                    // null.
                    if (info != null) {
                        JSONObject privacyPolicy = info.optJSONObject(PRIVACY_POLICY_KEY);
                        eulaType = ParseUtils.getStringValueNotNull(privacyPolicy, EULA_TYPE_KEY);
                        eulaText = Injector.getInstance().inject(ILocalization.class)
                                .getTranslatedString(
                                        ParseUtils.getStringValueNotNull(privacyPolicy,
                                                EULA_TEXT_KEY), null, null);

                        JSONObject banner = info.optJSONObject(BANNER_KEY);
                        imageUrl = ParseUtils.getStringValueNotNull(banner, BANNER_IMAGE_URL_KEY);
                        redirectUrl = ParseUtils.getStringValueNotNull(banner,
                                BANNER_REDIRECT_URL_KEY);
                    }
                    // The EULA text passed in is the localized string, not the raw JSON value.
                    mAppBrand = new ApplicationBrand(appName, appLink, showAppLinks, eulaType,
                            eulaText, imageUrl, redirectUrl);
                }

                JSONObject info = appSettingsJson.optJSONObject("info");
                if (info != null) {
                    // The staff entrance feature is added only when "override" is true and
                    // "targetUrl" is not blank. Otherwise no "staffEntranceUrl" feature is added
                    // by this call, and getFeature falls back to the default.
                    if (info.optBoolean("override", false)) {
                        String targetUrl = ParseUtils.getStringValueNotNull(info, "targetUrl", null);
                        if (!Utils.Strings.isBlankString(targetUrl)) {
                            JSONObject params = new JSONObject();
                            try {
                                // The query parameters are app id, device type and app version.
                                // udid is added only when a stored "device_udid" preference
                                // exists.
                                params.put("appId", AppEngine.getInstance().getAppId());
                                params.put("deviceType", DeviceSettings.getDeviceType());
                                params.put("appVersion", AppEngine.getInstance().getAppVersion());
                                String deviceId = PreferencesWrapper.getStringValue(
                                        "device_udid", null);
                                if (deviceId != null) {
                                    params.put("udid", deviceId);
                                }
                            } catch (JSONException e) {
                                // not likely to happen
                            }
                            // If a put threw JSONException, the URL is still generated with the
                            // parameters added before the failure.
                            String staffOnlyUrl = UrlGenerator.getInstance().generateUrl(targetUrl,
                                    params);
                            // Type 2 stores only the string value. Its boolean stays false and its
                            // int stays -1.
                            addFeature(new FeatureImpl(2, "staffEntranceUrl",
                                    staffOnlyUrl));
                        }
                    }
                }

                // Only the Google and Facebook provider settings are read. Each is an array of
                // {key, value} objects in which only one key matters per provider.
                JSONArray providersArray = appSettingsJson.optJSONArray("providers");
                if (providersArray != null) {
                    int length = providersArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject provider = providersArray.optJSONObject(i);
                        if (provider != null) {

                            // A missing "id" gives -1, which matches neither case, so the provider
                            // is ignored.
                            int customKey = provider.optInt("id", -1);

                            switch (customKey) {
                                case PROVIDER_KEY_GOOGLE: {
                                    JSONArray providerSettings = provider.optJSONArray("settings");
                                    if (providerSettings != null) {

                                        int providerSettingsLength = providerSettings.length();
                                        for (int j = 0; j < providerSettingsLength; j++) {

                                            JSONObject mapValueObject = providerSettings
                                                    .optJSONObject(j);

                                            if (mapValueObject != null) {

                                                String key = ParseUtils.getStringValueNotNull(
                                                        mapValueObject, "key");

                                                // Stored as type 1, so the value is parsed as an
                                                // int. A missing value becomes "0", which gives 0,
                                                // and "3" gives 3. A non-numeric value makes
                                                // Integer.parseInt throw NumberFormatException out
                                                // of setData.
                                                if (key.equals("googleMapAPIVersion")) {
                                                    addFeature(new FeatureImpl(1,
                                                            key, ParseUtils.getStringValueNotNull(
                                                                    mapValueObject, "value", "0")));

                                                    // The JS API key is read from the top of the
                                                    // settings object, not from the provider settings.
                                                    // It is recorded only when the googleMapAPIVersion
                                                    // entry is present.
                                                    String apiKey = ParseUtils
                                                            .getStringValueNotNull(appSettingsJson,
                                                                    "googleMapJSAPIKey");

                                                    addFeature(new FeatureImpl(2,
                                                            "googleMapJSAPIKey", apiKey));

                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case PROVIDER_KEY_FACEBOOK: {
                                    JSONArray providerSettings = provider.optJSONArray("settings");
                                    if (providerSettings != null) {

                                        int providerSettingsLength = providerSettings.length();
                                        for (int j = 0; j < providerSettingsLength; j++) {

                                            JSONObject mapValueObject = providerSettings
                                                    .optJSONObject(j);

                                            if (mapValueObject != null) {

                                                String key = ParseUtils.getStringValueNotNull(
                                                        mapValueObject, "key");

                                                // Stored as type 0, so Boolean.parseBoolean applies.
                                                // "true" in any letter case enables it, and anything
                                                // else, including the "false" default, does not.
                                                if (key.equals("facebookPublishAction")) {
                                                    addFeature(new FeatureImpl(0,
                                                            key, ParseUtils.getStringValueNotNull(
                                                                    mapValueObject, "value",
                                                                    "false")));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

            }

            // These are reset before the meta block is read, so a document without "meta" yields
            // an empty background and left-to-right layout.
            mBackgroundImage = "";
            mIsRtl = false;
            JSONObject metaObj = appDataJson.optJSONObject(APP_META_KEY);
            if (metaObj != null) {
                mIsRtl = metaObj.optBoolean(IS_RTL_KEY, false);
                mBackgroundImage = ParseUtils.getStringValueNotNull(metaObj, BG_IMG_KEY);
                JSONObject headerJson = metaObj.optJSONObject(HEADER_KEY);
                if (headerJson == null) {
                    metaObj = appDataJson.optJSONObject(APP_META_KEY);
                    headerJson = metaObj.optJSONObject(HEADER_KEY);
                }
                if (headerJson != null) {
                    mAppHeader = new ApplicationHeader();
                    // A missing "type" gives the text header.
                    mAppHeader.mHeaderType = headerJson.optInt(HEADER_TYPE_KEY, HEADER_TYPE_TEXT);
                    // A type outside 0..2 matches no case, so both content and image URL stay
                    // null.
                    switch (mAppHeader.mHeaderType) {
                        case HEADER_TYPE_TEXT: {
                            mAppHeader.mHeaderContent = ParseUtils.getStringValueNotNull(headerJson,
                                    HEADER_CONTENT_KEY);
                            break;
                        }
                        case HEADER_TYPE_IMAGE: {
                            mAppHeader.mHeaderImageUrl = ParseUtils.getStringValueNotNull(
                                    headerJson, HEADER_CONTENT_KEY);
                            break;
                        }
                        // In the combined header, "content" holds the text and "imageUrl" holds
                        // the image. In the image-only header, the image URL is read from
                        // "content".
                        case HEADER_TYPE_TEXT_IMAGE: {
                            mAppHeader.mHeaderContent = ParseUtils.getStringValueNotNull(headerJson,
                                    HEADER_CONTENT_KEY);
                            mAppHeader.mHeaderImageUrl = ParseUtils.getStringValueNotNull(
                                    headerJson, HEADER_IMAGE_URL_KEY);
                            break;
                        }
                    }
                    // When "display" is absent, the default comes from the injected
                    // INavigationProvider.
                    mAppHeader.mHeaderDisplay = headerJson.optInt(HEADER_DISPLAY, Injector
                            .getInstance().inject(INavigationProvider.class)
                            .getDefaultHeaderDisplayType());
                }
            }
            // If no header has been built, a fallback is made with display 0 and the app label as
            // content. Its type keeps the int default 0, which equals HEADER_TYPE_TEXT.
            if (mAppHeader == null) {
                mAppHeader = new ApplicationHeader();
                mAppHeader.mHeaderDisplay = 0;
                mAppHeader.mHeaderContent = mAppLabel;
            }
        }

        // Pages and modules are rebuilt from scratch on each call. A missing array gives an empty
        // collection, not null.
        setPages(appDataJson.optJSONArray(PAGES_KEY));
        setModules(appDataJson.optJSONArray(MODULES_KEY));

        // This runs after the provider loop so the two map features are already in mFeatures. When
        // they are absent, MapFactory receives the default Feature objects.
        mMapDisplayer = MapFactory.getMapDisplayInstance(getFeature("googleMapAPIVersion"),
                getFeature("googleMapJSAPIKey"), mContext);
    }

    @Override
    public LinkedList<IPageData> getPages() {
        return mPagesArray;
    }

    @Override
    public boolean isRtl() {
        return mIsRtl;
    }

    @Override
    public void setAppId(String appId) {
        mAppId = appId;
    }

    @Override
    public void setCurrentPageControllerInFoucs(IController currentController) {
        mCurrentPageControllerInFoucs = currentController;
    }

    @Override
    public String getAppId() {
        return mAppId;
    }

    @Override
    public String getApplicationLabel() {
        return mAppLabel;
    }

    @Override
    public String getApplicationIcon() {
        return mAppIcon;
    }

    @Override
    public String getApplicationLink() {
        return mAppLink;
    }

    @Override
    public IHeader getApplicationHeader() {
        return mAppHeader;

    }

    @Override
    public String getBackgroundImage() {
        return mBackgroundImage;
    }

    @Override
    public String getAmsVersion() {
        return mAmsVersion;
    }

    @Override
    public IController getCurrentPageControllerInFoucs() {
        return mCurrentPageControllerInFoucs;
    }

    @Override
    public IBrand getApplicationBrand() {
        return mAppBrand;
    }

    @Override
    public IMapDisplay getMapDisplayer() {
        return mMapDisplayer;
    }

    private void setPages(JSONArray pagesJsonArr) {
        int pageArrLen = pagesJsonArr != null ? pagesJsonArr.length() : 0;
        // A new list replaces the old one, so earlier pages are dropped. JSON entries that are not
        // objects, or that PagesRegistery turns into null, are skipped, so page indexes can differ
        // from array positions.
        mPagesArray = new LinkedList<IPageData>();
        for (int i = 0; i < pageArrLen; ++i) {
            JSONObject pageJson = pagesJsonArr.optJSONObject(i);
            if (pageJson != null) {
                IPageData newPageData = PagesRegistery.getInstance().createPageData(pageJson);
                if (newPageData != null) {
                    mPagesArray.add(newPageData);
                }
            }
        }
    }

    private void setModules(JSONArray modulesJsonArr) {
        int moduleArrLen = modulesJsonArr != null ? modulesJsonArr.length() : 0;
        mModulesCollection = new HashMap<String, IModule>();
        for (int i = 0; i < moduleArrLen; ++i) {
            JSONObject moduleJson = modulesJsonArr.optJSONObject(i);
            if (moduleJson != null) {
                IModule module = PagesRegistery.getInstance().createModuleData(moduleJson);
                if (module != null) {
                    // The key is lower-cased here and in getModuleByID. For example, "NewsFeed" is
                    // stored as "newsfeed" and found again by "NEWSFEED".
                    mModulesCollection.put(module.getModuleId().toLowerCase(), module);
                }
            }
        }
    }

    @Override
    public IModule getModuleByID(String moduleId) {
        // Returns null before setData has run or for a null id, rather than throwing.
        if (mModulesCollection != null && moduleId != null) {
            return mModulesCollection.get(moduleId.toLowerCase());
        } else {
            return null;
        }
    }

    /**
     * Plain holder whose private fields are written directly by setData. A nested class's private
     * members are reachable from the enclosing class.
     */
    public static class ApplicationHeader implements IHeader {
        private int mHeaderType;
        private int mHeaderDisplay;
        private String mHeaderContent;
        private String mHeaderImageUrl;

        @Override
        public int getType() {
            return mHeaderType;
        }

        @Override
        public String getContent() {
            return mHeaderContent;
        }

        @Override
        public String getImageUrl() {
            return mHeaderImageUrl;
        }

        @Override
        public int getDisplay() {
            return mHeaderDisplay;
        }
    }
    
    /**
     * Immutable named setting whose type picks which typed value is derived from the string: 0
     * gives a boolean, 1 an int, 2 only the string. The raw string is kept for every type.
     */
    private static class FeatureImpl implements Feature {

        private final int mType;
        private final String mName;
        private final String mStringValue;
        private final boolean mBooleanValue;
        private final int mIntValue;

        /**
         * Returns a new anonymous instance on each call. It has a null name and string value, type
         * -1, int -1 and isEnabled false.
         */
        private static Feature getDefaultImpl() {
            return new Feature() {

                @Override
                public String getName() {
                    return null;
                }

                @Override
                public int getType() {
                    return -1;
                }

                @Override
                public boolean isEnabled() {
                    return false;
                }

                @Override
                public int getIntValue() {
                    return -1;
                }

                @Override
                public String getStringValue() {
                    return null;
                }

            };
        }

        /**
         * For example, type 1 with "5" gives int 5 and boolean false, and type 0 with "TRUE" gives
         * boolean true and int -1. A null string gives false and -1 for any type.
         */
        private FeatureImpl(int type, String name, String stringValue) {
            mType = type;
            mName = name;
            // type 0 holds a boolean, type 1 an int
            if (mType == 0 && stringValue != null) {
                mBooleanValue = Boolean.parseBoolean(stringValue);
            } else {
                mBooleanValue = false;
            }
            if (1 == mType && stringValue != null) {
                // Throws NumberFormatException for a type 1 string that is not a decimal int.
                mIntValue = Integer.parseInt(stringValue);
            } else {
                mIntValue = -1;
            }
            mStringValue = stringValue;

            // The null-name check comes after the fields are set, but the throw still prevents any
            // unnamed feature from being created.
            if (mName == null) {
                throw new RuntimeException("Name must not be null");
            }
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public boolean isEnabled() {
            return mBooleanValue;
        }

        @Override
        public int getIntValue() {
            return mIntValue;
        }

        @Override
        public String getStringValue() {
            return mStringValue;
        }
    }
    
    /**
     * Immutable brand values taken from settings.brand and its info block. The EULA and banner
     * fields hold empty strings when info was absent.
     */
    private static class ApplicationBrand implements IBrand {
        private String mAppLink;
        private String mAppName;
        private boolean mShowAppLink;
        private String mEulaText;
        private String mEulaType;
        private String mBannerImageUrl;
        private String mBannerRedirectUrl;

        public ApplicationBrand(String name, String appLink, boolean showAppLink, String eulaType,
                String eulaText, String bannerImageUrl, String bannerRedirectUrl) {
            super();
            mAppLink = appLink;
            mAppName = name;
            mShowAppLink = showAppLink;
            mEulaType = eulaType;
            mEulaText = eulaText;
            mBannerImageUrl = bannerImageUrl;
            mBannerRedirectUrl = bannerRedirectUrl;
        }

        @Override
        public boolean showBrandLinks() {
            return mShowAppLink;
        }

        @Override
        public String getBrandName() {
            return mAppName;
        }

        @Override
        public String getBrandLink() {
            return mAppLink;
        }

        @Override
        public String getImageUrl() {
            return mBannerImageUrl;
        }

        @Override
        public String getRedirectUrl() {
            return mBannerRedirectUrl;
        }

        @Override
        public String getEulaType() {
            return mEulaType;
        }

        @Override
        public String getEulaText() {
            return mEulaText;
        }

    }
}
