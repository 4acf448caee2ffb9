/*
 * Controller contract for catalog pages, adding to the generic list controller a per-feed "items
 * only" flag and a way to open a search feed for a text query.
 */
package com.zalnovio.app.pages.catalogs;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData;
import com.zalnovio.app.pages.catalogs.data.ICatalogsPageData.ICatalogsFeedData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface ICatalogsController extends IFragmentListController<ICatalogsPageData, ICatalogsFeedData> {
    boolean isFeedItemsOnly(ICatalogsFeedData feedData);
    void setFeedItemsOnly(ICatalogsFeedData feedData,
            boolean feedItemsOnly);
    void openSearchFeed(FragmentActivity activity,
            ICatalogsFeedData feedData,
            String text);

}
