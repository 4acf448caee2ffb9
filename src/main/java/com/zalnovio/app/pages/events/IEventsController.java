/*
 * Fixes the list controller's page and feed types to the events page and its feeds.
 */
package com.zalnovio.app.pages.events;

import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;

public interface IEventsController extends IFragmentListController<IEventsPageData, IEventsPageData.IEventsFeedData> {
}
