/*
 * Pages a product's image gallery. Each page is a CENTER_CROP ImageView that is added to the
 * container and then loaded from its URL by ImageLoader. Every image forwards taps to one optional
 * listener, which can be set or replaced at any time.
 */
package com.zalnovio.app.pages.store;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalnovio.app.utils.ImageLoader.ImageLoader;

/**
 * The pages of a product's gallery: one image each; a tap on an image tells the listener.
 */
public class ImageViewPagerAdapter extends PagerAdapter {

	public interface OnImageViewClickedListener {
		void onImageViewClicked();
	}

	private final Context mContext;
	private final String[] mImageUrls;
	/**
	 * May stay null. Each click checks for null first, so taps without a listener do nothing.
	 */
	private OnImageViewClickedListener mListener;

	public ImageViewPagerAdapter(Context context, String[] imageUrls) {
		mContext = context;
		mImageUrls = imageUrls;
	}

	public void setOnImageViewClickedListener(OnImageViewClickedListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		// A null array counts as zero pages, so instantiateItem is never asked to index it.
		return mImageUrls == null ? 0 : mImageUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity check is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setContentDescription(mImageUrls[position]);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onImageViewClicked();
				}
			}
		});
		// The view is attached to the pager before ImageLoader starts loading into it.
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ImageLoader.getInstance().loadImage(imageView, mImageUrls[position]);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
