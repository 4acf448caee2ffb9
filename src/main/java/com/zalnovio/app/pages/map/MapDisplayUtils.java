/*
 * Builds an action-bar-style header inside a caller's container and carries shared constants for
 * the map screen. setHeader inflates the header into the container and chooses a right-to-left or
 * left-to-right inner layout. It shows either the app's text title or an asynchronously loaded
 * title image, then wires the back area, back icon and app icon. HeaderViewHolder holds these
 * views from one step to the next. configureHeaderHeight sets the header height for the current
 * orientation and resizes an image title. setHeader calls it at the end, and callers call it again
 * when the configuration changes.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public final class MapDisplayUtils {

	public static final String POINT_KEY_LON = "location_lon";
	public static final String POINT_KEY_LAT = "location_lat";
	public static final String POINT_TITLE_KEY = "title_key";
	public static final String POINT_ADDRESS_KEY = "address_key";
	public static final String PAGE_TITLE = "page_title";
	/**
	 * Factor between degrees and the microdegree integers used by GeoPoint. For example, 48.8584
	 * degrees becomes 48858400.
	 */
	public static final double MAP_SCALE = 1e6;
	private static final float HEADER_TEXT_SIZE = 20f;

	/**
	 * 
	 * Sets up the header of the given root view
	 * 
	 * @param root - the root view on which the header will be set
	 * @param pageTitle - the title of the header
	 * @param actionBackResourceId - the drawable ID of the back icon in the header, -1 is for default
	 * @return the header view holder
	 */
	public static HeaderViewHolder setHeader(final ViewGroup root, String pageTitle, int actionBackResourceId) {

		final HeaderViewHolder viewHolder = new HeaderViewHolder();
		final Context context = root.getContext();
		final IAppData appData = Injector.getInstance().inject(IAppData.class);
		final IAppData.IHeader appHeader = appData.getApplicationHeader();
		
		viewHolder.mIsRtl = appData.isRtl();
		
		final LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot set to true, inflate returns the given root. So mRoot is the caller's
		// container, and configureHeaderHeight later sets that container's height.
		viewHolder.mRoot = inflater.inflate(R.layout.header_action, root, true);
		
		ViewStub stub = (ViewStub) viewHolder.mRoot.findViewById(R.id.stub);
		// The stub is replaced by the layout for the current direction before the AQuery lookups
		// run, so views coming from it can be found.
		int headerLayoutId = viewHolder.mIsRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr;
		stub.setLayoutResource(headerLayoutId);
		stub.inflate();

		AQuery aq = new AQuery(viewHolder.mRoot);

		AQuery headerLabel = aq.find(R.id.header_text);
		AQuery headerImage = aq.find(R.id.header_img);

		viewHolder.mRoot.findViewById(R.id.actions_container).setVisibility(View.GONE);
		View titleView = null;
		// Type 0 shows the text header and type 1 the image header. Any other type changes neither
		// view and leaves titleView null.
		switch (appHeader.getType()) {

		case 0: // text header
			headerImage.gone();
			headerLabel.visible().text(appHeader.getContent()).textSize(HEADER_TEXT_SIZE);
			titleView = headerLabel.getView();
			break;

		case 1: // image header
			headerLabel.gone();
			headerImage.visible();
			
			titleView = headerImage.getView();
			
			final ImageView headerIv = headerImage.getImageView();
			// The image arrives asynchronously. It is scaled to the portrait action-bar height
			// before display, and the width is computed again once the drawable is set.
			ImageLoader.getInstance().loadImage(appHeader.getImageUrl(), new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					if (loadedImage != null) {
						
						Resources res = headerIv.getResources();
						final int portraitHeight = res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
						Bitmap scaledImage = Utils.Images.scaleImage(loadedImage, -1, portraitHeight, true);					
						headerIv.setImageBitmap(scaledImage);

						// Needed because the configureHeaderHeight call at the end of setHeader
						// may run before the image arrives. At that point there is no drawable,
						// and the width falls back to the visible window width.
						setHeaderImageWidth(res.getConfiguration(), viewHolder);
					}
				}
			});
			break;
		}
		
		// Display 1 hides the title view and shows the page title with the app icon. Any other
		// value goes through setAppHeaderDisplay.
		switch(appHeader.getDisplay()) {

		case 1: // page title display
			setPageTitleDisplay(viewHolder, titleView, actionBackResourceId);
			setPageTitle(viewHolder, pageTitle);												
			break;
			
		default:
			setAppHeaderDisplay(viewHolder, titleView, actionBackResourceId);
			break;
		}
		

		// mTitleView has been assigned by setPageTitleDisplay in both display branches.
		configureHeaderHeight(viewHolder, viewHolder.mTitleView.getResources().getConfiguration());
		LayoutApplier.getInstance().applyColors(root);
		return viewHolder;
	}
	
	/**
	 * Acts only on image titles. The width is the drawable's intrinsic width, or the visible
	 * display-frame width when there is no drawable yet. In landscape it is scaled by the ratio of
	 * the landscape to the portrait bar height. For example, a 300 px image with 48 and 56 px bars
	 * gives 300 × 0.857 ≈ 257 px.
	 */
	private static void setHeaderImageWidth(Configuration configuration, HeaderViewHolder viewHolder) {
		
		if (viewHolder.mTitleView instanceof ImageView) {
			
			Rect display = new Rect();
			viewHolder.mRoot.getWindowVisibleDisplayFrame(display);			
			int imageWidth = display.width();														
			
			Drawable headerImage = ((ImageView) viewHolder.mTitleView).getDrawable();
			if (headerImage != null) { // get the width according to the header image intrinsic width
 				imageWidth = headerImage.getIntrinsicWidth();
			} 
			
			float ratio = 1f;
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
				Resources res = viewHolder.mTitleView.getResources();
				ratio = res.getDimensionPixelSize(R.dimen.action_bar_height_landscape) / (float)res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
			}
			
			viewHolder.mTitleView.getLayoutParams().width = (int) (imageWidth * ratio);
		}
	}
	
	private static void setPageTitleDisplay(final HeaderViewHolder viewHolder, View titleView, int actionBackResourceId) {
		
		viewHolder.mRoot.findViewById(R.id.spinner_icon).setVisibility(View.GONE);
		viewHolder.mRoot.findViewById(R.id.description).setVisibility(View.GONE);
		
		viewHolder.mTitleView = titleView;
		viewHolder.mBackArea = viewHolder.mRoot.findViewById(R.id.back_area);
		viewHolder.mPageTitle = (TextView) viewHolder.mRoot.findViewById(R.id.title);
		viewHolder.mBackIcon = (ImageView) viewHolder.mBackArea.findViewById(R.id.back_icon);

		// -1 selects the default back arrow that matches the layout direction.
		if (actionBackResourceId == -1) {
			
			actionBackResourceId = viewHolder.mIsRtl ? 
					R.drawable.ic_action_back_rtl : 
						R.drawable.ic_action_back_ltr;
		}
		viewHolder.mBackIcon.setImageResource(actionBackResourceId);
		viewHolder.mAppIcon = viewHolder.mBackArea.findViewById(R.id.icon);

		AQuery iconLoader = new AQuery(viewHolder.mAppIcon);
		// Loads the application icon URL with memory and file caching and no target width. The
		// fallback is the drawable named icon in this package, looked up by name. The callback
		// sets a bitmap only when one was loaded, so a failed load keeps the current image.
		iconLoader.image(Injector.getInstance().inject(IAppData.class).getApplicationIcon(), true, true, 0, viewHolder.mRoot
				.getResources().getIdentifier("icon", "drawable", viewHolder.mRoot.getContext().getPackageName()),
				new BitmapAjaxCallback() {

					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

						if (bm != null)
							iv.setImageBitmap(bm);
					}
				});

		viewHolder.mBackArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A listener set through setOnBackClickListener takes over. Otherwise a back key
				// down and up pair is sent to the view's root, as if the hardware back key had
				// been pressed.
				if (viewHolder.mOnBackListener != null) {
					viewHolder.mOnBackListener.onClick(v);

				} else {
					
					v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			}
		});
	}
	
	private static void setTitleVisible(HeaderViewHolder viewHolder, boolean isVisible) {

		// The title view is shown exactly when the app icon and the page title are hidden, and the
		// other way round.
		int invertedVisibility = isVisible ? View.GONE : View.VISIBLE;

		viewHolder.mTitleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		viewHolder.mAppIcon.setVisibility(invertedVisibility);
		viewHolder.mPageTitle.setVisibility(invertedVisibility);		
	}

	private static void setPageTitle(HeaderViewHolder viewHolder, String pageName) {
	
		setTitleVisible(viewHolder, false);

		// A null page name keeps whatever text the layout already has.
		if (pageName != null)
			viewHolder.mPageTitle.setText(pageName);

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.mPageTitle.getLayoutParams();
		// Aligns the page title to the start side for the text direction, centred vertically. This
		// requires its parent to give it FrameLayout parameters.
		lp.gravity = (viewHolder.mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
		viewHolder.mBackArea.setClickable(true);
	}
	
	private static void setAppHeaderDisplay(HeaderViewHolder viewHolder, View titleView, int actionBackResourceId) {
		
		// Reuses the full back-area setup, then hides only the app icon. The title view and page
		// title keep the visibility they have in the layout.
		setPageTitleDisplay(viewHolder, titleView, actionBackResourceId);
		
		viewHolder.mAppIcon.setVisibility(View.GONE);						
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.mPageTitle.getLayoutParams();
		lp.gravity = (viewHolder.mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;	
	}

	public static void configureHeaderHeight(HeaderViewHolder viewHolder, Configuration config) {
		
		// Returns quietly for a missing holder or root, so callers may pass a holder that was
		// never built.
		if (viewHolder == null || viewHolder.mRoot == null)  {
			return;
		}
		
		int heightResId;
		// Only landscape uses the landscape height; portrait and any other orientation value use
		// the portrait height.
		if(Configuration.ORIENTATION_LANDSCAPE == config.orientation){
			heightResId = R.dimen.action_bar_height_landscape;
		}else{			
			heightResId = R.dimen.action_bar_height_portrait;
		}		
		viewHolder.mRoot.getLayoutParams().height = viewHolder.mRoot.getResources().getDimensionPixelSize(heightResId);	
		
		setHeaderImageWidth(config, viewHolder);
	}
	
	/**
	 * Filled in by setHeader. Outside this class only the root view and the back listener can be
	 * reached.
	 */
	public static class HeaderViewHolder {

		private View mRoot;
		private View mTitleView;
		private View mAppIcon;
		private View mBackArea;        
		private TextView mPageTitle;
		private View.OnClickListener mOnBackListener;
		private ImageView mBackIcon;
		private boolean mIsRtl;

		public View getRootView() {

			return mRoot;
		}

		public void setOnBackClickListener(View.OnClickListener listener) {

			// The listener is read when the back area is clicked, so it can be set after setHeader
			// returns.
			mOnBackListener = listener;
		}
	}
}
