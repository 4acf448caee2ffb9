/*
 * Base for media-grid feeds. Each configuration change recomputes two protected heights from the
 * orientation: the image height (mParamsHeight) and the whole cell height (mHeight, image plus
 * caption). The video placeholder drawable is loaded again on every view creation.
 */
package com.zalnovio.app.pages.generic;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A feed shown as a grid of media (videos): each cell an image over its caption, sized by the orientation.
 */
public abstract class BaseCollectionFragment<F extends IPageData.IPageFeedData, I> extends BaseAdapterFragment<F, I> {

	private static final int IMAGE_HEIGHT_PORTRAIT_DP = 165;
	private static final int IMAGE_HEIGHT_LANDSCAPE_DP = 135;
	private static final int CAPTION_HEIGHT_DP = 64;

	protected Drawable mVideoImagePlaceholder;
	protected int mHeight;
	protected int mParamsHeight;

	public BaseCollectionFragment(IFragmentListController<? extends IPageData<F>, F> controller) {
		super(controller);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.page_list_view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Loaded before super.onCreateView, so the drawable is already set when the inherited view
		// creation runs.
		mVideoImagePlaceholder = getResources().getDrawable(Utils.UI.VIDEO_PLACEHOLDER_ICON_ID);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void configureAdapterView(ViewGroup adapterView, Configuration configuration) {
		// The base configuration is applied first; the heights below depend only on the
		// orientation.
		super.configureAdapterView(adapterView, configuration);
		boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Each part is converted from dp on its own before the sum. In dp, portrait gives 165 + 64
		// = 229 and landscape gives 135 + 64 = 199.
		mParamsHeight = Utils.UI.convertDpToPx(landscape ? IMAGE_HEIGHT_LANDSCAPE_DP : IMAGE_HEIGHT_PORTRAIT_DP);
		mHeight = mParamsHeight + Utils.UI.convertDpToPx(CAPTION_HEIGHT_DP);
	}
}
