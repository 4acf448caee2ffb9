/*
 * Declares what page screens read from page data: identity, layout and navigation settings,
 * orientation codes and a list of contents of type C. Feed contents add paged loading through
 * callbacks, a current item position and deletion by index. They also add filtering and sorting,
 * with filter and comparator types that plug into ComparableList.
 */
package com.zalnovio.app.pages.data;

import java.util.List;

import org.json.JSONObject;

/**
 * C is the content type of every entry returned by getContent and getCurrentContent.
 */
public interface IPageData<C extends IPageData.IPageContent> {

    public static interface IUser {

        String getAccountName();

        String getName();

        String getImageUrl();
    }

    public static interface IPageContent {

        public static interface IChannel {
            public static interface ImageCallback {
                void success(String[] images);
            }

            void getImage(ImageCallback callback);

            String getTitle();
        }

        String getId();

        IChannel getChannel();

        String getTitle();

        JSONObject getCustomTranslation();
        
        boolean isMissingData();
    }
    
	public static interface IPageFeedData<H,I> extends IPageContent {
    	
    	/**
    	 * Because it extends ComparableList.Filter, a feed filter can be handed straight to
    	 * ComparableList.setFilter. getType returns an int code for it, and TYPE_NONE is 0.
    	 */
    	public static interface FilterFeed<I> extends ComparableList.Filter<I> {
    		public static final int TYPE_NONE = 0;
    			
    		public int getType();
    	}
    	
    	/**
    	 * The comparator counterpart: it can be given to ComparableList.setCompareMethod, and
    	 * TYPE_NONE is again 0.
    	 */
    	public static interface ComparatorFeed<I> extends ComparableList.CompareMethod<I> {
    		public static final int TYPE_NONE = 0;
    		
    		public int getType();
    	}
    	
    	public static interface IPageFeedCallback<T, I> {
    		/**
    		 * Receives one loaded batch: the header, the items and two paging flags.
    		 */
    		void getFeedItemsResult(T header, List<I> feedItems, boolean isNextPageAvailable, boolean notMoreData);
    	}
    	
    	void setCurrentItemIndex(int index);
    	
    	int getCurrentItemIndex();
    	
    	I getCurrentFeedItem();
    	
    	int getFeedItemsCount();
    	
    	void refreshFeedItems(IPageFeedCallback<H, I> callback);
    	
    	void getFeedInitialItems(IPageFeedCallback<H, I> callback);
    	
    	void getFeedNextItems(IPageFeedCallback<H, I> callback);
    	
    	I getFeedItem(int index);
    	
    	void setFeedFilter(FilterFeed<I> filter);
    	
    	int getFilterType();
    	
    	void setFeedSort(ComparatorFeed<I> comparator);
    	
    	int getSortType();
    	
    	void refreshFeedSorting();
    	
    	H getHeader();
    	
    	int getItemIndex(I item);
    	
    	void deleteFeedItem(int index);
    	
    }
    
    /**
     * -1 lies outside every valid list position.
     */
    static final int INVALID_INDEX = -1;
    /**
     * JSON keys for the handset and tablet orientation settings. The int ORIENTATION_ codes below
     * use 0 when no orientation is specified.
     */
    static final String KEY_ORIENTATION_HANDSET = "orientation-handset";
    static final String KEY_ORIENTATION_TABLET = "orientation-tablet";

    static final int ORIENTATION_NOT_SPECIFIED = 0;
    static final int ORIENTATION_PORTRAIT = 1;
    static final int ORIENTATION_LANDSCAPE = 2;

    public static final int FEED_NAVIGATION_NONE = 0;
    public static final int FEED_NAVIGATION_TABS = 1;
    public static final int FEED_NAVIGATION_SPINNER = 2;
    public static final int FEED_NAVIGATION_PAGER = 3;
    public static final int FEED_NAVIGATION_THUMBNAIL = 4;
    public static final int FEED_NAVIGATION_NO_REFRESH = 5;

    String getType();

    String getId();

    String getPageSubType();

    String getLabel();

    int getCurrentContentIndex();

    void setCurrentContentIndex(int index);

    /**
     * @return true if the page is missing data; else false
     */
    boolean isMissingData();

    int getLayout();

    int getContentsNavigation();

    List<IPageContent.IChannel> getContentsTitle();

    C getCurrentContent();

    C getContent(int position);

    int getNumberOfContents();

    String getIcon();

    String getCustomBackground();

    JSONObject getCustomTranslation();

    int getOrientationHandset();

    int getOrientationTablet();
}
