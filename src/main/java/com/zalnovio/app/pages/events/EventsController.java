package com.zalnovio.app.pages.events;

import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.events.data.IEventsPageData;

/**
 * The events page: the active feed's events; an event opens its details (beside the list on a tablet).
 */
public class EventsController extends BaseCmsPageController<IEventsPageData, IEventsPageData.IEventsFeedData> implements IEventsController {

	public EventsController(IPageData pageData) {
		super(pageData);
	}

	@Override
	public Fragment getPageFragment() {
		return new EventsListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new EventsDetailsFragment(this);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment pageDetailFragment) {
		// Events always allow the details beside the list, whatever the detail fragment is.
		return true;
	}
}
