/*
 * Turns analytics records into JSON usage events, caches them, and uploads the cached batch to a
 * remote service. processRecord maps each action code to a meta object holding the fields that
 * code carries. It stamps the usage with time, event type, item id and page details, falling back
 * to the page controller in focus, stores it through UsageAnalyticsCacheManager and then asks
 * sendUsages whether a batch is due. sendUsages reads every cached usage and only proceeds when
 * enough have piled up and enough time has passed, or when dispatch forces a flush; it then parks
 * them in a temporary string, empties the cache, wraps them with a device header and posts them as
 * JSON. The service callback either records the send time and clears the temporary string, or
 * returns the temporary batch to the cache so it is retried with a later batch.
 */
package com.zalnovio.app.Analytics;

import android.content.Context;
import android.os.Build;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.IController;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field of the class is a static constant, so the only state shared between calls lives in
 * the cache manager and in the preferences, and all instances behave alike.
 */
public class UsageAnalyticsManager implements IAnalyticsProvider {

    /**
     * Keys of the usageHeader object built in sendUsages; the header describes the app and device
     * once per batch rather than once per usage.
     */
    private final static String Key_TimeStamp = "timeStamp";
    private final static String Key_Latitude = "latitude";
    private final static String Key_Longitude = "longitude";
    private final static String Key_Device_Variant = "deviceVariant";
    private final static String Key_Device_Type = "deviceType";
    private static final String Key_OS_Version = "osVersion";
    private static final String Key_App_Version = "appVersion";
    private static final String Key_Platform = "platform";
    private static final String Key_APP_ID = "appId";
    private static final String Key_UuId = "uuId";

    /**
     * Top-level keys of the upload body: the header object and the array of cached usages.
     */
    private final static String Key_Usage_Header = "usageHeader";
    private final static String Key_Usage_Items = "usageItems";
    /**
     * Minimum gap between count-triggered uploads, 30 * 1000 = 30000 ms; it is compared against
     * System.currentTimeMillis, so both sides are in milliseconds, and dispatch ignores it.
     */
    private final static int Key_Minimum_send_interval_milliSeconds = 30 * 1000;  //30 seconds
    /**
     * Preference key holding the millisecond time of the last upload the service accepted; a
     * missing value reads as 0, so the first count-triggered upload is not held back by the
     * interval.
     */
    private final static String Key_Usage_Last_Sending_Time = "usageLastSendingTime";
    /**
     * With fewer than 10 cached usages a non-forced call to sendUsages does nothing, however long
     * it has been since the last upload; for example 9 cached usages an hour after the last send
     * stay cached until a tenth arrives or dispatch runs.
     */
    private final static int Key_Minimum_Number_Of_Cache_Usage_Items_before_Sending = 10;//don't send usages before we'll have at least 10 usage items

    /**
     * Service name handed to IServices.executeService for every upload made by this class.
     */
    private static final String Usage_Service_Name = "UMS_USAGE_PUT";

    /**
     * Constructor
     */
    private UsageAnalyticsManager(Context context) {
    }

    /**
     * Returns true when the action is one the switch accepts and building, caching and the send
     * attempt threw nothing; any exception is logged and yields false, so a caller cannot tell a
     * failed build from an unhandled code.
     */
    @Override
    public boolean processRecord(AnalyticsBuilderObject analyticsBuilderObject) {
        try {
            Integer iAction = analyticsBuilderObject.getAction();
            // usage is the object finally cached; usageMeta collects the per-action fields and is
            // nested under "meta" only for accepted actions.
            JSONObject usage = new JSONObject();
            JSONObject usageMeta = new JSONObject();
            // Stays false for codes with no case, such as 9 or 18, and is reset to false for code
            // 6 when a loading time is present, in which case the record is skipped entirely.
            boolean isUsageEvent = false;

            // Switching on the boxed Integer unboxes it, so a record with no action throws
            // NullPointerException, which the outer catch turns into a false return.
            switch (iAction) {
                case 1:
                    isUsageEvent = true;
                    // Each optional field is added only when present, so the server sees an absent
                    // key rather than a null; the same pattern repeats in most cases below.
                    if (analyticsBuilderObject.getPageLabel() != null) {
                        usageMeta.put("label", analyticsBuilderObject.getPageLabel());
                    }
                    if (analyticsBuilderObject.getPushMessageId() != null) {
                        usageMeta.put("messageId", analyticsBuilderObject.getPushMessageId());
                    }
                    if (analyticsBuilderObject.getPushMessageReferrerType() != null) {
                        usageMeta.put("referrerAction", analyticsBuilderObject.getPushMessageReferrerType());
                    }
                    break;
                case 2:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getUrl() != null) {
                        usageMeta.put("url", analyticsBuilderObject.getUrl());
                    }
                    if (analyticsBuilderObject.getAdditionalData() != null) {
                        usageMeta.put("additionalData", analyticsBuilderObject.getAdditionalData());
                    }

                    break;
                case 3:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getPushMessageId() != null) {
                        usageMeta.put("messageId", analyticsBuilderObject.getPushMessageId());
                    }
                    break;
                case 4:
                    isUsageEvent = true;
                    // Status and provider type are written as a pair: if either is missing,
                    // neither goes into meta.
                    if (analyticsBuilderObject.getStatus() != null && analyticsBuilderObject.getSocialProviderType() != null) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                        usageMeta.put("socialProviderType", analyticsBuilderObject.getSocialProviderType());
                    }
                    break;
                case 5:
                    isUsageEvent = true;
                    // objectId is only looked at when a share type exists, so a social id without
                    // a provider type is dropped.
                    if (analyticsBuilderObject.getSocialProviderType() != null) {
                        usageMeta.put("shareType", analyticsBuilderObject.getSocialProviderType());
                        if (analyticsBuilderObject.getSocialId() != null) {
                            usageMeta.put("objectId", analyticsBuilderObject.getSocialId());
                        }
                    }
                    break;
                case 6:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getTabId() != null) {
                        usageMeta.put("viewId", analyticsBuilderObject.getTabId());
                    }
                    // A loading time turns this record back into a non-usage event: nothing is
                    // cached or sent and processRecord returns false, even though viewId was
                    // already put into meta.
                    if (analyticsBuilderObject.getLoadingTime() != null) {
                        isUsageEvent = false;
                    }
                    break;
                case 7:

                    isUsageEvent = true;
                    if (analyticsBuilderObject.getUrl() != null) {
                        usageMeta.put("url", analyticsBuilderObject.getUrl());
                    }

                    break;
                // Code 8 carries no meta fields; its usage still gets timestamp, event type, item
                // id and page fields below.
                case 8:
                    isUsageEvent = true;
                    break;
                case 10:
                    isUsageEvent = true;
                    // Status is written whenever a coupon id exists; org.json's put with a null
                    // value removes the key instead of storing null, so a missing status simply
                    // leaves no entry.
                    if (analyticsBuilderObject.getCouponId() != null) {
                        usageMeta.put("couponId", analyticsBuilderObject.getCouponId());
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    break;
                case 11:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getStatus() != null) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    if (analyticsBuilderObject.getSlotType() != null) {
                        usageMeta.put("slotType", analyticsBuilderObject.getSlotType());
                    }
                    if (analyticsBuilderObject.getCardId() != null) {
                        usageMeta.put("cardId", analyticsBuilderObject.getCardId());
                    }
                    if (analyticsBuilderObject.getSlotIndex() != null) {
                        usageMeta.put("slotIndex", analyticsBuilderObject.getSlotIndex());
                    }
                    if (analyticsBuilderObject.getSlotsCount() != null) {
                        usageMeta.put("slotsCount", analyticsBuilderObject.getSlotsCount());
                    }

                    break;
                case 12:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getSocialActivityType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getSocialActivityType());

                    }
                    if (analyticsBuilderObject.getStatus() != null) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());

                    }
                    if (analyticsBuilderObject.getSocialId() != null) {
                        usageMeta.put("objectId", analyticsBuilderObject.getSocialId());
                    }
                    break;

                case 13:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getSchemeType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getSchemeType());
                    }
                    if (analyticsBuilderObject.getData() != null) {
                        usageMeta.put("data", analyticsBuilderObject.getData());
                    }

                    break;

                case 14:
                    isUsageEvent = true;
                    String itemId = analyticsBuilderObject.getItemId();
                    // Empty item ids are treated like missing ones; the same id is read again
                    // after the switch and also written at the top level of the usage.
                    if (itemId != null && !itemId.isEmpty()) {
                        usageMeta.put("id", itemId);
                    }

                    // The list flag is written only when true, so false and absent look the same
                    // to the server.
                    if (analyticsBuilderObject.isList()) {
                        usageMeta.put("list", analyticsBuilderObject.isList());
                    }
                    if (analyticsBuilderObject.getItemType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getItemType());
                    }

                    if (analyticsBuilderObject.getLink() != null) {
                        usageMeta.put("link", analyticsBuilderObject.getLink());
                    }
                    break;

                case 15:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getGalleryIndex() != null) {
                        // count is added together with index and only when index exists, whatever
                        // the count holds.
                        usageMeta.put("index", analyticsBuilderObject.getGalleryIndex());
                        usageMeta.put("count", analyticsBuilderObject.getGalleryCount());
                    }
                    break;

                case 16:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getTerm() != null) {
                        usageMeta.put("term", analyticsBuilderObject.getTerm());
                    }
                    break;

                case 17:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getStatus() != null) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    if (analyticsBuilderObject.getPaymentType() != null) {
                        usageMeta.put("paymentType", analyticsBuilderObject.getPaymentType());
                    }
                    String eventItemId = analyticsBuilderObject.getItemId();
                    if (eventItemId != null && !eventItemId.isEmpty()) {
                        usageMeta.put("itemId", eventItemId);
                    }
                    if (analyticsBuilderObject.getProviderType() != null) {
                        usageMeta.put("providerType", analyticsBuilderObject.getProviderType());
                    }
                    if (analyticsBuilderObject.getProviderId() != null) {
                        usageMeta.put("providerId", analyticsBuilderObject.getProviderId());
                    }
                    // Values of -1 or below are left out while 0 counts as a real value, e.g. a
                    // paymentSum of 0 is sent and -1 is not; providerError follows the same rule.
                    if (analyticsBuilderObject.getPaymentSum() > -1) {
                        usageMeta.put("paymentSum", analyticsBuilderObject.getPaymentSum());
                    }
                    if (analyticsBuilderObject.getProviderError() > -1) {
                        usageMeta.put("providerError", analyticsBuilderObject.getProviderError());
                    }
                    break;

                case 19:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getType());
                    }
                    break;

                case 20:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getType());
                    }
                    break;

                case 21:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getSchemeType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getSchemeType());
                    }
                    // Utils.Strings.isBlankString decides here, so target URLs and session ids it
                    // reports as blank are dropped as well.
                    if (!Utils.Strings.isBlankString(analyticsBuilderObject.getTargetUrl())) {
                        usageMeta.put("targetUrl", analyticsBuilderObject.getTargetUrl());
                    }
                    if (!Utils.Strings.isBlankString(analyticsBuilderObject.getSessionId())) {
                        usageMeta.put("sessionId", analyticsBuilderObject.getSessionId());
                    }
                    break;

                case 22:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getStatus() != null) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    if (analyticsBuilderObject.getCodeLocation() != null) {
                        usageMeta.put("location", analyticsBuilderObject.getCodeLocation());
                    }
                    if (analyticsBuilderObject.getCodeType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getCodeType());
                    }
                    break;


                case 23:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getFormType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getFormType());
                    }
                    if (analyticsBuilderObject.getFormId() != null) {
                        usageMeta.put("formId", analyticsBuilderObject.getFormId());
                    }
                    break;
                case 24:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getItemId() != null) {
                        usageMeta.put("itemId", analyticsBuilderObject.getItemId());
                    }

                    // isDataSelected is written on every record of this code, unlike the
                    // conditional fields around it.
                    usageMeta.put("isDataSelected", analyticsBuilderObject.getIsDataSelected());


                    if (analyticsBuilderObject.getType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getType());
                    }
                    break;

                case 25:
                    isUsageEvent = true;
                    Integer cartType = analyticsBuilderObject.getType();
                    if (cartType != null) {
                        usageMeta.put("type", cartType);
                    }

                    String cartId = analyticsBuilderObject.getCartId();
                    if (cartId != null && !cartId.isEmpty()) {
                        usageMeta.put("cartId", cartId);
                    }

                    String catalogId = analyticsBuilderObject.getCatalogId();
                    if (catalogId != null && !catalogId.isEmpty()) {
                        usageMeta.put("catalogId", catalogId);
                    }

                    String cartItemId = analyticsBuilderObject.getItemId();
                    if (cartItemId != null && !cartItemId.isEmpty()) {
                        usageMeta.put("itemId", cartItemId);
                    }

                    // isFirst and isEmpty follow the list-flag rule: written only when true.
                    if (analyticsBuilderObject.isFirst()) {
                        usageMeta.put("isFirst", analyticsBuilderObject.isFirst());
                    }

                    if (analyticsBuilderObject.isEmpty()) {
                        usageMeta.put("isEmpty", analyticsBuilderObject.isEmpty());
                    }

                    // Here origin is a plain number written when above -1; code 26 below uses the
                    // same "origin" key for a nested object instead.
                    Integer originType = analyticsBuilderObject.getOrigin();
                    if (originType > -1) {
                        usageMeta.put("origin", originType);
                    }

                    String prev = analyticsBuilderObject.getPrevItemId();
                    if (!Utils.Strings.isBlankString(prev)) {
                        usageMeta.put("prevItemId", prev);
                    }

                    break;
                case 26:
                    isUsageEvent = true;
                    Integer contentType = analyticsBuilderObject.getType();
                    if (contentType != null) {
                        usageMeta.put("type", contentType);
                    }

                    String listId = analyticsBuilderObject.getListId();
                    if (listId != null && !listId.isEmpty()) {
                        usageMeta.put("listId", listId);
                    }

                    Integer listType = analyticsBuilderObject.getListType();
                    if (listType != null) {
                        usageMeta.put("listType", listType);
                    }

                    String customItemId = analyticsBuilderObject.getItemId();
                    if (customItemId != null && !customItemId.isEmpty()) {
                        usageMeta.put("itemId", customItemId);
                    }

                    if (analyticsBuilderObject.isFirst()) {
                        usageMeta.put("isFirst", analyticsBuilderObject.isFirst());
                    }

                    if (analyticsBuilderObject.isEmpty()) {
                        usageMeta.put("isEmpty", analyticsBuilderObject.isEmpty());
                    }

                    // The origin object is attached even when none of its fields are set, so code
                    // 26 always sends "origin", possibly as an empty object.
                    JSONObject origin = new JSONObject();
                    if (analyticsBuilderObject.getOriginModuleType() != null) {
                        origin.put("moduleType", analyticsBuilderObject.getOriginModuleType());
                    }
                    if (analyticsBuilderObject.getOriginType() != null) {
                        origin.put("type", analyticsBuilderObject.getOriginType());
                    }
                    if (analyticsBuilderObject.getOriginId() != null) {
                        origin.put("id", analyticsBuilderObject.getOriginId());
                    }
                    usageMeta.put("origin", origin);
                    break;

                case 27:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getStatus() != null) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    if (analyticsBuilderObject.getFlipError() != null) {
                        usageMeta.put("flipError", analyticsBuilderObject.getFlipError());
                    }
                    if (analyticsBuilderObject.getCardToken() != null) {
                        usageMeta.put("cardToken", analyticsBuilderObject.getCardToken());
                    }
                    break;

                case 28:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getType());
                    }
                    if (analyticsBuilderObject.getId() != null) {
                        usageMeta.put("id", analyticsBuilderObject.getId());
                    }
                    // Built the same way as the code 26 origin and likewise attached even when
                    // empty.
                    JSONObject poiOrigin = new JSONObject();
                    if (analyticsBuilderObject.getOriginModuleType() != null) {
                        poiOrigin.put("moduleType", analyticsBuilderObject.getOriginModuleType());
                    }
                    if (analyticsBuilderObject.getOriginType() != null) {
                        poiOrigin.put("type", analyticsBuilderObject.getOriginType());
                    }
                    if (analyticsBuilderObject.getOriginId() != null) {
                        poiOrigin.put("id", analyticsBuilderObject.getOriginId());
                    }
                    usageMeta.put("origin", poiOrigin);
                    break;

                case 29:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getId() != null) {
                        usageMeta.put("id", analyticsBuilderObject.getId());
                    }
                    if (analyticsBuilderObject.getAppointmentInteractionType() != null) {
                        usageMeta.put("interactionType", analyticsBuilderObject.getAppointmentInteractionType());
                    }
                    if (analyticsBuilderObject.getStatus() != null) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    break;

                case 30:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getLocationId() != null) {
                        usageMeta.put("locationId", analyticsBuilderObject.getLocationId());
                    }
                    if (analyticsBuilderObject.getServiceId() != null) {
                        usageMeta.put("serviceId", analyticsBuilderObject.getServiceId());
                    }
                    if (analyticsBuilderObject.getPersonnelId() != null) {
                        usageMeta.put("personnId", analyticsBuilderObject.getPersonnelId());
                    }
                    if (analyticsBuilderObject.getStatus() != null) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    break;

                case 31:
                    isUsageEvent = true;
                    if (analyticsBuilderObject.getPrizeInteractionType() != null) {
                        usageMeta.put("type", analyticsBuilderObject.getPrizeInteractionType());
                    }
                    if (analyticsBuilderObject.getPrizeInteractionLocation() != null) {
                        usageMeta.put("location", analyticsBuilderObject.getPrizeInteractionLocation());
                    }
                    break;

                default:
                    break;
            }

            // Runs for every record, accepted or not, but only matters for accepted actions; the
            // page id and type it copies are the record's own, which the fallback below keeps
            // whenever they are set.
            addDefaultValuesToUsageData(usage, analyticsBuilderObject);

            if (isUsageEvent) {
                // Integer division truncates to whole seconds, e.g. 12,999 ms becomes 12.
                Long currentUnixTime = System.currentTimeMillis() / 1000L;  //we want it in seconds, not milliseconds
                usage.put("timestamp", currentUnixTime);
                usage.put("eventType", iAction);
                usage.put("meta", usageMeta);

                // The top-level itemId is filled for every accepted code, whether or not the case
                // also copied an id into meta.
                String actionItemId = analyticsBuilderObject.getItemId();
                if (actionItemId != null && !actionItemId.isEmpty()) usage.put("itemId", actionItemId);

                // fill in page type, sub type and id from the page in focus when not given
                try {

                    // Looked up once and shared by the three fallbacks below; a page value given
                    // on the record always wins over the page in focus.
                    IController currentPageController = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs();

                    // Example: a record with no page type while the focused page reports one takes
                    // that type; if neither has one, put with null drops the key and the usage
                    // goes out without pageType.
                    String pageType = analyticsBuilderObject.getPageType();
                    if (pageType == null) {
                        if (currentPageController != null && currentPageController.getIPageData() != null && currentPageController.getIPageData().getType() != null) {
                            pageType = currentPageController.getIPageData().getType();
                        }
                    }
                    usage.put("pageType", pageType);

                    String pageSubType = analyticsBuilderObject.getPageSubType();
                    if (pageSubType == null) {
                        if (currentPageController != null && currentPageController.getIPageData() != null && currentPageController.getIPageData().getPageSubType() != null) {
                            pageSubType = currentPageController.getIPageData().getPageSubType();
                        }
                    }
                    usage.put("pageSubType", pageSubType);

                    String pageId = analyticsBuilderObject.getPageId();
                    if (pageId == null) {
                        if (currentPageController != null && currentPageController.getIPageData() != null && currentPageController.getIPageData().getId() != null) {
                            pageId = currentPageController.getIPageData().getId();
                        }
                    }

                    usage.put("pageId", pageId);

                } catch (JSONException e) {
                    // A JSON failure here only loses page fields: the usage is still cached and a
                    // send attempted; other exceptions, such as one from the lookup above, reach
                    // the outer catch and the usage is never cached.
                    Utils.Log.e("UsageAnalyticsManager", "UsageAnalyticsManager processRecord Error", e);
                }
                // Cached before any send attempt, so this usage is part of the array sendUsages
                // reads right after.
                UsageAnalyticsCacheManager.getInstance().addUsageToDB(usage);
                // Not forced: the upload happens only when the count and interval thresholds in
                // sendUsages are met.
                sendUsages(false);
            }

            return isUsageEvent;


        } catch (Exception e) {
            Utils.Log.e("UsageAnalyticsManager", "UsageAnalyticsManager processRecord Error", e);
            return false;
        }
    }

    /**
     * Copies the record's own page id and page type onto the usage when set; a JSONException is
     * ignored, leaving whatever was already put.
     */
    private void addDefaultValuesToUsageData(JSONObject usageHashMap, AnalyticsBuilderObject analyticsBuilderObject) {

        try {
            if (analyticsBuilderObject.getPageId() != null)
                usageHashMap.put("pageId", analyticsBuilderObject.getPageId());

            if (analyticsBuilderObject.getPageType() != null)
                usageHashMap.put("pageType", analyticsBuilderObject.getPageType());
        } catch (JSONException e) {
        }
    }

    /**
     * Uploads every cached usage as one batch when forced or when both thresholds hold, and leaves
     * the cache untouched otherwise.
     */
    private void sendUsages(boolean sendAll) {
        JSONArray usagesJsonArray = UsageAnalyticsCacheManager.getInstance().getAllUsages();

        // Read once and used for the interval test, the header timestamp and, in the success
        // callback, as the saved send time, so the saved time is when the batch was assembled, not
        // when the reply came.
        long currentTime = System.currentTimeMillis();
        // Example of the check below: 12 cached usages, last send at 100,000 ms, now 125,000 ms;
        // 125,000 is below 30,000 + 100,000, so nothing is sent, while at 130,000 ms the batch
        // goes out. With sendAll only a non-empty array is needed.
        long usageLastSendingTime = PreferencesWrapper.getLongValue(Key_Usage_Last_Sending_Time, 0L);

        // Send conditions: Request to send all usages or reached to cap of minimum number of usages and minimum time passed from last sending
        if ((sendAll && usagesJsonArray != null && usagesJsonArray.length() > 0) ||
                (usagesJsonArray != null && usagesJsonArray.length() >= Key_Minimum_Number_Of_Cache_Usage_Items_before_Sending &&
                        (currentTime >= (Key_Minimum_send_interval_milliSeconds + usageLastSendingTime)))) {

            JSONObject postBodyParams = new JSONObject();

            try {

                postBodyParams.put(Key_Usage_Items, usagesJsonArray);

                // The batch is saved as a string before the cache is emptied so the fail callback
                // can put it back; usages added while the request is pending go into the emptied
                // cache and are not part of this batch.
                UsageAnalyticsCacheManager.getInstance().setTempUsagesString(usagesJsonArray.toString());

                // Emptying now keeps the next call from sending the same usages again while this
                // request is pending.
                UsageAnalyticsCacheManager.getInstance().removeAllUsages();

                JSONObject usageHeader = new JSONObject();

                usageHeader.put(Key_APP_ID, AppEngine.getInstance().getAppId());
                usageHeader.put(Key_App_Version, AppEngine.getInstance().getAppVersion());
                // Device type and platform are fixed numbers for every batch sent from here.
                usageHeader.put(Key_Device_Type, 2);
                try {
                    // If no location is known, neither coordinate key is written; if getting it
                    // throws, both are written as 0.0 instead.
                    if (Injector.getInstance().inject(ILocation.class).getCurrentLocation() != null) {
                        Double longitude = Injector.getInstance().inject(ILocation.class).getCurrentLocation().getLongitude();
                        Double latitude = Injector.getInstance().inject(ILocation.class).getCurrentLocation().getLatitude();

                        if (longitude != null && latitude != null) {
                            usageHeader.put(Key_Longitude, longitude.doubleValue());
                            usageHeader.put(Key_Latitude, latitude.doubleValue());
                        }
                    }

                } catch (Exception ex) {
                    Utils.Log.e("UsageAnalyticsManager", "ERROR getting location ", ex);
                    usageHeader.put(Key_Longitude, 0.0);
                    usageHeader.put(Key_Latitude, 0.0);
                }

                usageHeader.put(Key_Device_Variant, DeviceSettings.getDeviceVariant());
                usageHeader.put(Key_OS_Version, Build.VERSION.SDK_INT);
                usageHeader.put(Key_Platform, 1);
                usageHeader.put(Key_UuId, Utils.getDeviceUDID());
                // Uses the same currentTime as the interval check, truncated to seconds.
                usageHeader.put(Key_TimeStamp, currentTime / 1000L);  //the server needs the timestamp in seconds, not milliseconds

                postBodyParams.put(Key_Usage_Header, usageHeader);


            } catch (Exception e) {

            }

            // Starts as an empty entity and is replaced by the UTF-8 JSON body; the empty one is
            // only sent if that encoding is reported unsupported.
            HttpEntity entity = new BasicHttpEntity();
            try {
                entity = new StringEntity(postBodyParams.toString(), "UTF-8");

            } catch (UnsupportedEncodingException e1) {

            }

            HashMap<String, Object> postParams = new HashMap<String, Object>();
            // The body travels to IServices inside the params map under the "%entity" key rather
            // than as its own argument.
            postParams.put("%entity", entity);

            HashMap<String, String> headersParams = new HashMap<String, String>();
            headersParams.put("Content-Type", "application/json");

            try {
                Injector.getInstance().inject(IServices.class).executeService(Usage_Service_Name, null, new CallBack<JSONObject>() {
                    @Override
                    public void success(JSONObject result) {
                        // Records the assembly time, so the next count-triggered upload waits 30
                        // seconds from it, and clears the temporary copy because the batch was
                        // accepted.
                        PreferencesWrapper.saveLong(Key_Usage_Last_Sending_Time, currentTime, true);
                        UsageAnalyticsCacheManager.getInstance().setTempUsagesString(null);
                        //UMS_USAGE_PUT call succeeded
                    }

                    @Override
                    public void fail(String failureStatus) {
                        Utils.Log.e("UsageAnalyticsManager", "usage call fail :" + failureStatus);
                        // The saved batch is merged back into the cache so it goes out again with
                        // a later upload; the send time is not updated, so the interval still runs
                        // from the previous success.
                        UsageAnalyticsCacheManager.getInstance().addTempUsagesStringToMainUsagesArray();
                    }
                }, postParams, IServices.ExecType.FORCE_NETWORK, null, headersParams);
            } catch (Exception e) {
                // This catch only logs; it does not merge the temporary batch back into the cache
                // the way the fail callback does.
                Utils.Log.e("UsageAnalyticsManager", "usage call fail ", e);
            }
        }
    }


    /**
     * Takes analytics data but ignores it; this provider reads everything it needs from each
     * record.
     */
    @Override
    public void setData(JSONObject analyticsData) {

    }

    /**
     * Forces an upload of whatever is cached, skipping both the minimum count and the 30-second
     * interval; with an empty cache nothing is sent.
     */
    @Override
    public void dispatch() {
        // Dispatch all usages that left in cache
        sendUsages(true);
    }

}
