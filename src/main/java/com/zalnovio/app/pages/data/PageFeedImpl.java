/*
 * Keeps a paged list of feed items plus a header for one page and fetches them through the
 * injected IServices. getFeedItemsInner builds a request from take/skip and the subclass's params
 * and sends it. A successful JSON response is parsed on a worker thread by the subclass's
 * IResponseHandler. The parsed items are then merged into the shared mItems list on the main
 * thread according to a CacheMethod, and the caller's callback fires. Initial loads reuse the
 * in-memory list while it is fresh, refreshes clear it and force the network, and next-page loads
 * append using the stored paging URL. The current item, filter and sort all act on the same list.
 */
package com.zalnovio.app.pages.data;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.IServices.ExecType;
import com.zalnovio.app.pages.data.ComparableList.CompareMethod;
import com.zalnovio.app.pages.data.ComparableList.Filter;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.ComparatorFeed;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.FilterFeed;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PageFeedImpl<H, I> extends PageContentImpl implements IPageFeedData<H, I> {
    /**
     * getClass() resolves to the runtime subclass, so each concrete feed logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    
    /**
     * Paging object in a response; parsePagingUrl reads KEY_NEXT first and falls back to
     * KEY_NEXT_URL.
     */
    protected static final String KEY_PAGING = "paging";
    protected static final String KEY_NEXT = "next";
    protected static final String KEY_NEXT_URL = "nextUrl";
    
    private static final String PARAM_TAKE = "take";
    private static final String PARAM_SKIP = "skip";
    
    protected static final int INITIAL_TAKE = 25;
	/**
	 * 120000 ms is two minutes before getFeedInitialItems stops trusting the in-memory list.
	 */
	private static final int MEMORY_CACHE_TIME = 120000;           // in ms

    /**
     * Set when a request is issued, not when it returns, so a slow or failing request still counts
     * as fresh.
     */
    private long mLastCacheTime = 0;
    
    private ComparableList<I> mItems;
    protected H mHeaderData;
    protected I mCurrentItem;



    public PageFeedImpl(JSONObject pageJSON){
        super(pageJSON);
        mLastCacheTime = 0;
        mItems = new ComparableList<I>();
        mHeaderData = null;
        mCurrentItem = null;
    }

    @Override
    public H getHeader(){
        return mHeaderData;
    }

    @Override
    public int getFeedItemsCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public I getFeedItem(int itemIndex) {
        // Out-of-range indexes return null, e.g. index 25 on a 25-item list.
        return itemIndex >= 0 && mItems != null && mItems.size() > itemIndex ? mItems.get(itemIndex) : null;
    }
    
    @Override
    public I getCurrentFeedItem() {
        if(mItems != null && mItems.size() != 0) {
            if(mCurrentItem == null || !mItems.contains(mCurrentItem)) {
                mCurrentItem = mItems.get(0);
            }
        }
        else {
            mCurrentItem = null;
        }
        return mCurrentItem;
    }
    
    @Override
    public int getCurrentItemIndex() {
        I item = getCurrentFeedItem();
        // Goes through getCurrentFeedItem so the index reflects any reset; -1 only when the list
        // is empty.
        return item != null ? mItems.indexOf(item) : -1;
    }
    
    @Override
    public void setCurrentItemIndex(int itemIndex) {
        if(mItems != null) {
            if(itemIndex >= 0 && mItems.size() > itemIndex) {
                mCurrentItem = mItems.get(itemIndex);
            }
        }
        else {
            mCurrentItem = null;
        }
    }

    @Override
    public void getFeedInitialItems(IPageFeedCallback<H, I> callback){
        Utils.Log.v(TAG, "getFeedInitialItems: start");
        final long currentTimeStamp = System.currentTimeMillis();
        // Example: with a last request at 1,000,000 ms and the default cache time, a call at
        // 1,100,000 tests 1,000,000 <= 980,000 (false) and uses memory. A call at 1,130,000 tests
        // 1,000,000 <= 1,010,000 (true) and fetches.
        if(mItems == null || mItems.size() == 0 || mLastCacheTime <= currentTimeStamp - getMemoryCacheTime()){
            Utils.Log.v(TAG, "getFeedInitialItems: Running service request (may return network cache results)");
            // Skip 0, no forced network (the service may answer from its cache), and
            // Replace_Not_Cached so a cached answer can leave existing items in place.
            getFeedItemsInner(callback, 0, getTakeSize(), false, false, CacheMethod.Replace_Not_Cached);
            mLastCacheTime = currentTimeStamp;
            Utils.Log.v(TAG, "getFeedInitialItems: finish");
        }
        else {
            Utils.Log.v(TAG, "getFeedInitialItems: Using memory cache items");
            // Hands back the whole in-memory list as valid, whereas network results deliver only
            // the newly parsed page.
            callback.getFeedItemsResult(mHeaderData, mItems, getNextUrl() != null, true);
        }
    }

    @Override
    public void refreshFeedItems(IPageFeedCallback<H, I> callback) {
        final long currentTimeStamp = System.currentTimeMillis();
        
        // The list is emptied before the request returns, so readers see no items until
        // onPostExecute refills it.
        mItems.clear();
        getFeedItemsInner(callback, 0, getTakeSize(), true, false, CacheMethod.Replace);
        mLastCacheTime = currentTimeStamp;
    }
    
    @Override
    public void getFeedNextItems(IPageFeedCallback<H, I> callback){
        // Skip equals the count already loaded, e.g. 25 items gives skip 25, take 25. The stored
        // next URL is passed as the override URL.
        getFeedItemsInner(callback, mItems.size(), getTakeSize(), true, true, CacheMethod.Append);
    }

    protected final String getNextUrl() {
        return mPagingNextUrl;
    }
    
    private static String parsePagingUrl(JSONObject feedJson) {
        // Null when the JSON, the paging object or both keys are absent, which callers read as no
        // further pages.
        String result = null;
        if(feedJson != null) {
            JSONObject pagingObj = feedJson.optJSONObject(KEY_PAGING);
            if(pagingObj != null) {
                result = ParseUtils.getStringValueNotNull(pagingObj, KEY_NEXT, null);
                if(result == null) {
                    result = ParseUtils.getStringValueNotNull(pagingObj, KEY_NEXT_URL, null);
                }
            }
        }
        return result;
    }
    
    /**
     * Page size; subclasses may override it.
     */
    protected int getTakeSize() {
        return INITIAL_TAKE;
    }
    
    protected int getMemoryCacheTime() {
        return MEMORY_CACHE_TIME;
    }
    
    /**
     * zeroCacheData picks FORCE_NETWORK over HIT_AND_RUN_SILENT, useOverrideUrl sends
     * getNextUrl(), and saveResult decides how the response is merged.
     */
    protected final void getFeedItemsInner(IPageFeedCallback<H, I> callback, int skip, int take, boolean zeroCacheData, boolean useOverrideUrl, final CacheMethod saveResult) {
        Utils.Log.i(TAG, "getFeedItemsInner: Start");
        JSONObject params = new JSONObject();
        final Map<String, Object> postParams = new ArrayMap<String, Object>();
        final Map<String, String> headers = new ArrayMap<String, String>();
        
        try {
            params.put(PARAM_TAKE, take);
            params.put(PARAM_SKIP, skip);
            // Subclass params are added after take/skip, and JSONObject.put replaces existing
            // keys, so a subclass can override them. A JSONException here is swallowed and the
            // request goes out with whatever was put so far.
            getParams(params);
            getPostParams(postParams);
            getHeaders(headers);
        }
        catch (JSONException ignore) {}
        
        // Creating a final reference to callback for the inner services class
        final IPageFeedCallback<H, I> innerCallback = callback;
        
        try{
            IServices servicesService = Injector.getInstance().inject(IServices.class);
            servicesService.executeService(getServiceMapKey(), params, new CallBack<JSONObject>() {
                @Override
                public void success(JSONObject result) {
                    if (result != null) {
                        // Parsing runs off the calling thread; a null response skips parsing and
                        // reports no items as valid.
                        startAsyncTaskInParallel(new ServicesResultHandler(innerCallback, saveResult), result);
                    }
                    else {
                        innerCallback.getFeedItemsResult(null, null, getNextUrl() != null, true);
                    }
                }

                @Override
                public void fail(String errorMsg) {
                    Utils.Log.i(TAG, "getFeedItemsInner: network request finished in error - " + System.currentTimeMillis());
                    // Only the initial load falls back to returning the in-memory items marked
                    // invalid; the other modes report no items and no more pages.
                    if (saveResult == CacheMethod.Replace_Not_Cached) {
                        // Try to return items and mark the feed is not valid
                        innerCallback.getFeedItemsResult(getHeader(), mItems, getNextUrl() != null, false);
                    }
                    else {
                        innerCallback.getFeedItemsResult(getHeader(), null, false, false);
                    }
                }

            }, postParams.size() == 0 ? null : postParams, zeroCacheData ? ExecType.FORCE_NETWORK : ExecType.HIT_AND_RUN_SILENT, useOverrideUrl ? getNextUrl() : null, headers.size() == 0 ? null : headers);
        }
        catch(Exception ignore){
            // Any exception from injection or dispatch is reported to the callback as an invalid,
            // empty result.
            innerCallback.getFeedItemsResult(null, null, false, false);
        }
       
        Utils.Log.i(TAG, "getFeedItemsInner: Finish");
    }
    
    /**
     * Must add the service-specific request fields.
     */
    protected abstract void getParams(JSONObject params) throws JSONException;
    
    public void getPostParams(Map<String, Object> postParams) {
    	// Do nothing
    }
    
    public void getHeaders(Map<String, String> headers) {
    	// Do nothing
    }

    /**
     * Called from the worker thread in doInBackground; returning null makes every response yield a
     * null result.
     */
    public abstract IResponseHandler<H, I> getResponseHandler();
    
    protected abstract String getServiceMapKey();
    
    @SuppressWarnings("unchecked")
     private void startAsyncTaskInParallel(AsyncTask<JSONObject, Void, ?> task, JSONObject networkResult) {
         if (Build.VERSION.SDK_INT < 11) {
             task.execute(networkResult);
         }
         else {
             task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, networkResult);
         }
     }

	@Override
	public boolean isMissingData() {
		return mItems == null || mItems.size() == 0;
	}

	@Override
	public int getItemIndex(I item) {
		return mItems == null ? 0 : mItems.indexOf(item);
	}

	@Override
	public void deleteFeedItem(int index) {
		if (mItems != null && index >= 0 && mItems.size() > index)
		{
			mItems.remove(index);
		}
	}

	@Override
	public int getFilterType() {
		Filter<I> filterFeed = mItems.getFilter();
		// Returns 0 when there is no filter or it is not a FilterFeed.
		return filterFeed == null || !(filterFeed instanceof FilterFeed) ? 0 : ((FilterFeed<I>)filterFeed).getType();
	}

	@Override
	public void setFeedFilter(FilterFeed<I> filter) {
		mItems.setFilter(filter);
	}

	@Override
	public int getSortType() {
		CompareMethod<I> compareFeed = mItems.getCompare();
		// Returns 0 when no comparator is set or it is not a ComparatorFeed.
		return compareFeed == null || !(compareFeed instanceof ComparatorFeed) ? 0 : ((ComparatorFeed<I>)compareFeed).getType();
	}

	@Override
	public void setFeedSort(ComparatorFeed<I> sorter) {
		mItems.setCompareMethod(sorter);		
	}
	
	@Override
	public void refreshFeedSorting() {
		mItems.refresh();		
	}

    /**
     * parseResult receives the unwrapped response body and the current header and returns the new
     * header and items. Returning false from isResponsePagingValid clears the next URL, so hasMore
     * becomes false.
     */
    protected static abstract class IResponseHandler<T, I> {
        protected abstract Pair<T, List<I>> parseResult(JSONObject result, T existingHeader);
        
        protected boolean isResponsePagingValid(T header, List<I> data) {
            return true;
        }
    }
    
    /**
     * Merge policy for parsed results: NoCache leaves memory untouched, Append adds, Replace
     * swaps, and Replace_Not_Cached swaps unless the response came from source 0 while items are
     * already shown.
     */
    protected enum CacheMethod {
        NoCache,
        Append,
        Replace,
        Replace_Not_Cached
    }
    
    /**
     * Parses on a worker thread and merges into the shared state in onPostExecute, which AsyncTask
     * runs on the main thread.
     */
    private class ServicesResultHandler extends AsyncTask<JSONObject, Void, ServicesResultHandler.NetworkResult> {
        private final IPageFeedCallback<H, I> mCallback;
        private final CacheMethod mSaveProtocol;
        
        public ServicesResultHandler(IPageFeedCallback<H, I> outterCallback, final CacheMethod saveResult) {
            mCallback = outterCallback;
            mSaveProtocol = saveResult;
        }
        
        protected NetworkResult doInBackground(JSONObject... params) {
            Utils.Log.i(TAG, "ServicesResultHandler-doInBackground: network request finished success");
            JSONObject jsonResult = null;
            
            if (params != null && params.length > 0) {
                jsonResult = params[0];
            }
        
            IResponseHandler<H, I> handler = getResponseHandler();
            NetworkResult feedResult = null; 
            if (jsonResult != null && handler != null) {
            
                JSONObject jsonElementResult = jsonResult;
                
                // Check if we have a data source
                int dataSource = -1;
                // A body with exactly the two keys data and dataSource is treated as an envelope.
                // Otherwise dataSource stays -1 and the whole body is parsed. A non-object data
                // value makes optJSONObject return null for the parser.
                if (2 == jsonElementResult.length()) {
                    if (jsonElementResult.has("data") &&
                        jsonElementResult.has("dataSource")) {
                        dataSource = jsonElementResult.optInt("dataSource", dataSource);
                        jsonElementResult = jsonElementResult.optJSONObject("data");
                    }
                }
                
                Pair<H, List<I>> items = null;
                
                Utils.Log.i(TAG, "ServicesResultHandler-doInBackground: network request. parsing start");
                // Only NullPointerException is caught; it turns into a null result, which leaves
                // memory untouched and reports no items.
                try {
                    items = handler.parseResult(jsonElementResult, mHeaderData);
                }
                catch(NullPointerException e) {
                    Utils.Log.w(TAG, "Error while parsing: ", e);
                    items = null;
                }
                Utils.Log.i(TAG, "ServicesResultHandler-doInBackground: network request. parsing ends");
                
                if (items != null) {
                    feedResult = new NetworkResult();
                    feedResult.header = items.first;
                    feedResult.itemsList = items.second;
                    
                    if(handler.isResponsePagingValid(feedResult.header, feedResult.itemsList)) {
                        // The paging URL is read from the unwrapped body, not the envelope.
                        feedResult.nextUrl = PageFeedImpl.parsePagingUrl(jsonElementResult);
                    }
                    else {
                        feedResult.nextUrl = null;
                    }
                    feedResult.source = dataSource;
                }
            }
            Utils.Log.i(TAG, "ServicesResultHandler-doInBackground: network request finished success");
            return feedResult;
        }
        
        protected void onPostExecute(NetworkResult result)  { 
            Utils.Log.i(TAG, "ServicesResultHandler-onPostExecute: start");
            super.onPostExecute(result);
            // Example for Replace_Not_Cached: if 25 items are shown and the result has source 0,
            // it breaks and keeps the old items and next URL. A source of -1, a null result or an
            // empty list falls through and replaces them.
            switch(mSaveProtocol) {
                case Replace_Not_Cached:
                    if(result == null || result.source != 0 || mItems.isEmpty()) {
                        // Fall through
                    } else {
                        break;
                    }
                case Replace:
                    // Clearing only when parsed items exist means a response without items keeps
                    // the old ones, though the next URL and header may still change below.
                    if(result != null && result.itemsList != null) {
                        mItems.clear();
                    }
                    // Fall through
                case Append:
                    if (result != null) {
                        // Overwritten even with null, which ends paging; a null header keeps the
                        // previous one.
                        mPagingNextUrl = result.nextUrl;
                        if(result.header != null) {
                            mHeaderData = result.header;
                        }
                        if(result.itemsList != null){
                            mItems.addAll(result.itemsList);
                        }
                    }
                // Append reaches here and stops, so NoCache is the only path that never touches
                // memory.
                case NoCache:
                default:
                    break;
            }
            
            Utils.Log.i(TAG, "ServicesResultHandler-onPostExecute: before calling callback - " + System.currentTimeMillis());
            // Read after the merge, so a kept Replace_Not_Cached result still reports the old URL.
            final boolean hasMore = getNextUrl() != null;
            if (result == null) {
                mCallback.getFeedItemsResult(null, null, hasMore, true);
            }
            else {
                // The callback gets only this response's items, not the merged list.
                mCallback.getFeedItemsResult(result.header, result.itemsList, hasMore, true);
            }
            Utils.Log.i(TAG, "ServicesResultHandler-onPostExecute: after calling callback - " + System.currentTimeMillis());
            Utils.Log.i(TAG, "ServicesResultHandler-onPostExecute: finish");
        }
        
        /**
         * source stays -1 unless the response used the data/dataSource envelope.
         */
        public class NetworkResult {
            public H header;
            public List<I> itemsList;
            public String nextUrl;
            public int source = -1;

            private NetworkResult() {}
        }
    }
}
