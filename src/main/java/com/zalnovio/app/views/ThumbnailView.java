/*
 * Shows a horizontally scrolling strip of channel thumbnails and tracks which one is selected. The
 * constructor builds the inner horizontal LinearLayout, reads the padding and tag attributes, and
 * hides the strip. setThumbnails inflates one item per channel through renderTab and tags each
 * item with its position. Taps and selectTab then share the setSelectedTab path. Selection is held
 * as the selected state of each item's view subtree, and the listener hears only about moves to a
 * different item.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.List;

public class ThumbnailView extends HorizontalScrollView {

    private int upperPadding;
    private LinearLayout mThumbnailContainer;
    private String mContainerTag = null;
    private OnThumbnailChangedListener mListener;

    public interface OnThumbnailChangedListener {
        void onThumbnailChanged(int position);
    }
    
    /**
     * Sets v and every descendant, recursively, to the same selected state, so selector drawables
     * on nested children follow the item; a null view is ignored.
     */
    private static void setSelection(View v, boolean selection) {
        if (v != null) {
            v.setSelected(selection);
            if (v instanceof ViewGroup) {
                ViewGroup thumbnails = (ViewGroup) v;
                int size = thumbnails.getChildCount();
                for (int i = 0; i < size; i++) {
                    setSelection(thumbnails.getChildAt(i), selection);
                }
            }
        }
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildContainer(context, attrs);
        mListener = null;
        
        setHorizontalFadingEdgeEnabled(false);
    }

    private void buildContainer(Context context, AttributeSet attrs) {
        setFillViewport(true);
        mThumbnailContainer = new LinearLayout(context);
        mThumbnailContainer.setOrientation(LinearLayout.HORIZONTAL);
        
        // getDimensionPixelSize treats its default as pixels, so the fallbacks of 15 and 7 are
        // pixel counts rather than dp; recycle sits in finally so the TypedArray is released even
        // if a read throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ThumbnailView, 0, 0);
        final int defaultUpperPadding = 15;
        final int defaultSidePadding = 7;
        upperPadding = defaultUpperPadding;
        int sidePadding = defaultSidePadding;
        try {
            upperPadding = ta.getDimensionPixelSize(R.styleable.ThumbnailView_upper_padding_thumbnail, defaultUpperPadding);
            sidePadding = ta.getDimensionPixelSize(R.styleable.ThumbnailView_side_padding_thumbnail, defaultSidePadding);
            mContainerTag = ta.getString(R.styleable.ThumbnailView_thumbnail_tag);
        } finally {
            ta.recycle();
        }
        // getString yields null when the attribute is absent, and isEmpty covers both null and "",
        // so either case falls back to this tag.
        if(TextUtils.isEmpty(mContainerTag)) {
            mContainerTag = "clr_tab3Bar_bg";
        }
        mThumbnailContainer.setPadding(sidePadding, upperPadding, sidePadding, 0);
        addView(mThumbnailContainer, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
        setContainerTag(mContainerTag);
    }
    
    public void setContainerTag(String tag) {
        mContainerTag = tag;
        mThumbnailContainer.setTag(mContainerTag);
    }

    public void setOnThumbnailChanedListener(OnThumbnailChangedListener listener) {
        mListener = listener;
    }

    /**
     * Null, empty or single-item input leaves no tabs and changes nothing else. Otherwise old
     * items are cleared and one item is inflated per channel in list order, with position i as its
     * tag. For right-to-left the strip is mirrored by a 180° Y rotation, and renderTab rotates
     * each item back so its content does not read reversed.
     */
    public void setThumbnails(List<IPageData.IPageContent.IChannel> thumbnails, boolean isRtl) {
        int thumbnailsNum = thumbnails == null ? 0 : thumbnails.size();
        
        if (thumbnailsNum <= 1) {
            removeAllViews();
        }
        else if (mThumbnailContainer != null) {
            if (thumbnails != null) {
                mThumbnailContainer.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (int i = 0; i < thumbnailsNum; i++) {
                    renderTab(inflater, thumbnails.get(i), isRtl, i);
                }
                if (thumbnailsNum > 0) {
                    setVisibility(View.VISIBLE);
                }
            }
            LayoutApplier.getInstance().applyColors(this);
            if(isRtl) {
                setRotationY(180);
            }
        }
    }
    
    /**
     * Returns null without adding anything if inflation yields null. The image arrives
     * asynchronously: only the first URL the channel reports is loaded, with a placeholder
     * meanwhile. Touch feedback is wired only when the item has an image view. index is captured
     * so a click reports this item's position.
     */
    private View renderTab(LayoutInflater inflater, IPageData.IPageContent.IChannel thumbnailChannel, boolean rtl, final int index) {
        View thumbnail = inflater.inflate(R.layout.page_thumbnail_item, mThumbnailContainer, false);
        if (thumbnail != null) {
            TextView thumbnailItemText = (TextView)thumbnail.findViewById(R.id.text);
            final ImageView thumbnailItemImage = (ImageView)thumbnail.findViewById(R.id.image); 
            final ImageView thumbnailItemImageFrame = (ImageView)thumbnail.findViewById(R.id.imageFrame); 
            
            if(thumbnailItemText != null) {
                thumbnailItemText.setText(thumbnailChannel.getTitle());
            }
            if (thumbnailItemImage != null) {
                thumbnailChannel.getImage(new IPageData.IPageContent.IChannel.ImageCallback(){
                    @Override
                    public void success(String[] urls) {
                        if(urls != null && urls.length > 0) {
                            ImageLoader.getInstance().loadImage(thumbnailItemImage, urls[0], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
                        }
                    }
                });
                // Tints the frame while pressed and clears the tint on release, move or cancel, so
                // a drag that scrolls the strip leaves no tint; returning false leaves the event
                // unconsumed so the click listener still fires.
                thumbnail.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                thumbnailItemImageFrame.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                                break;
    
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_MOVE:
                            case MotionEvent.ACTION_CANCEL:
                                thumbnailItemImageFrame.clearColorFilter();
                                break;
                        }
                        return false;
                    }
                });
            }
            // setSelectedTab matches this boxed position when it is given no view.
            thumbnail.setTag(R.id.view_holder, index);

            LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mThumbnailContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            mThumbnailContainer.addView(thumbnail, thumbnailParams);
            
            if(rtl) {
                thumbnail.setRotationY(180);
            }
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedTab(v, index, true);
                }
            });
        }
        return thumbnail;
    }
    
    /**
     * Passing false for notifyListener changes the highlight without calling onThumbnailChanged.
     */
    public void selectTab(int tabIndex, boolean notifyListener) {
        setSelectedTab(null, tabIndex, notifyListener);
    }
    
    /**
     * A null newTab is resolved by the stored position, and an index with no matching item does
     * nothing. Re-selecting the current item does nothing and reports nothing. Otherwise the whole
     * container is deselected before the new item's subtree is selected, so one item stays
     * selected.
     */
    private void setSelectedTab(View newTab, int index, boolean notifyListener) {
        if (newTab == null) {
            Integer lookupId = Integer.valueOf(index);
            for(int i = 0; i < mThumbnailContainer.getChildCount(); i++) {
                View temp = mThumbnailContainer.getChildAt(i);
                if(lookupId.equals(temp.getTag(R.id.view_holder))) {
                    newTab = temp;
                    break;
                }
            }
        }
        if (newTab != null && !newTab.isSelected()) {
            setSelection(mThumbnailContainer, false);
            setSelection(newTab, true);
            if (notifyListener && mListener != null) {
                mListener.onThumbnailChanged(index);
            }
        }
    }
    
    /**
     * Converts the stored pixels to dp with truncation: 45 px at density 3.0 gives 15, while the
     * 15 px default at that density gives 5.
     */
    public int getUpperPadding() {
        return (int) (upperPadding / getResources().getDisplayMetrics().density);
    }
}
