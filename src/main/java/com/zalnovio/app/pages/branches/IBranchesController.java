/*
 * Declares a branches list controller that computes its items' distances and keeps, for each feed,
 * whether its data is sorted by location.
 */
package com.zalnovio.app.pages.branches;

import com.zalnovio.app.pages.branches.data.IBranchesPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface IBranchesController extends IFragmentListController<IBranchesPageData, IBranchesPageData.IBranchesFeedData> {

	void calculateDistanceOfItems();

	void setDataSortByLocation(IBranchesPageData.IBranchesFeedData feed, boolean sortByLocation);

	boolean isDataSortedByLocation(IBranchesPageData.IBranchesFeedData feed);
}
