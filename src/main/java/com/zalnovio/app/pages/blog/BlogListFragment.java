/*
 * Renders blog feed entries as list rows for the generic list fragment. The fragment supplies a
 * map from row type to layout pair and picks a row type per position from the base class's
 * mLayoutType, which the constructor first shifts to match the constants here. processNewRowType
 * finds a fresh row view's children and stores them in a holder under VIEW_HOLDER_TAG. bindRow
 * reads that holder back and fills it with an entry's title, description, relative time and image.
 */
package com.zalnovio.app.pages.blog;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.blog.data.IBlogPageData.IBlogFeedData;
import com.zalnovio.app.pages.blog.data.IBlogPageData.IBlogFeedItemData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class BlogListFragment extends BaseListFragment<IBlogFeedData, IBlogFeedItemData> {

	/**
	 * The values run from 0 to 5, but the names jump from 0 to 2, so ROW_LAYOUT_TYPE_2 has value 1
	 * and each later name is one above its value.
	 */
	private static final int ROW_LAYOUT_TYPE_0 = 0;
	private static final int ROW_LAYOUT_TYPE_2 = 1;
	private static final int ROW_LAYOUT_TYPE_3 = 2;
	private static final int ROW_LAYOUT_TYPE_4 = 3;
	private static final int ROW_LAYOUT_TYPE_5 = 4;
	private static final int ROW_LAYOUT_TYPE_6 = 5;
	
	/**
	 * Keeps a row's child views and its AQuery, so binding does not search the view tree each time
	 * the row is bound.
	 */
	private static class BlogViewHolder {
		TextView entryTitle;
    	TextView entryDescription;
    	ImageView entryImage;
    	TextView entryTime;
    	AQuery entryQuery;
    	
	}

	public BlogListFragment(IBlogController controller) {
		super(controller);
		// Shifts a positive configured type down by one to line up with the constant values. For
		// example, 3 becomes 2, which is ROW_LAYOUT_TYPE_3, and 1 becomes 0, the same as
		// ROW_LAYOUT_TYPE_0. Zero and negative values stay as they are.
		if (mLayoutType > 0) {
			mLayoutType--;
		}
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		// Keys are the row type values 0 to 5, and each pair holds a layout and its _rtl
		// counterpart.
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		layouts.put(ROW_LAYOUT_TYPE_0, new Pair<Integer, Integer>(R.layout.blog_page_list_item_0, R.layout.blog_page_list_item_0_rtl));
		layouts.put(ROW_LAYOUT_TYPE_2, new Pair<Integer, Integer>(R.layout.blog_page_list_item_2, R.layout.blog_page_list_item_2_rtl));
		layouts.put(ROW_LAYOUT_TYPE_3, new Pair<Integer, Integer>(R.layout.blog_page_list_item_3, R.layout.blog_page_list_item_3_rtl));
		layouts.put(ROW_LAYOUT_TYPE_4, new Pair<Integer, Integer>(R.layout.blog_page_list_item_4, R.layout.blog_page_list_item_4_rtl));
		layouts.put(ROW_LAYOUT_TYPE_5, new Pair<Integer, Integer>(R.layout.blog_page_list_item_5, R.layout.blog_page_list_item_5_rtl));
		layouts.put(ROW_LAYOUT_TYPE_6, new Pair<Integer, Integer>(R.layout.blog_page_list_item_6, R.layout.blog_page_list_item_6_rtl));
		return layouts;
	}

	@Override
	public int getRowType(IBlogFeedItemData rowItem, int position) {
        // Only the first row under layout 0 gets the ROW_LAYOUT_TYPE_2 layout. With mLayoutType 0,
        // position 0 yields 1 and position 3 yields 0. Any other layout type is used for every
        // row.
        return (position == 0 && mLayoutType == ROW_LAYOUT_TYPE_0) ?
                ROW_LAYOUT_TYPE_2 :
                mLayoutType;
    }

	@Override
	public void processNewRowType(View rowView, int rowType) {
		BlogViewHolder holder = new BlogViewHolder();
		
		holder.entryTitle = (TextView) rowView.findViewById(R.id.blog_item_title);
    	holder.entryDescription = (TextView) rowView.findViewById(R.id.blog_item_description);
    	holder.entryImage = (ImageView) rowView.findViewById(R.id.blog_item_image);
    	holder.entryTime = (TextView) rowView.findViewById(R.id.blog_item_date);
    	holder.entryQuery = new AQuery(rowView);
    	
        // bindRow casts the tag stored under this same key back to BlogViewHolder, so both methods
        // must use the same key.
        rowView.setTag(VIEW_HOLDER_TAG, holder);
        addRoundEdges((ViewGroup)rowView);
	}

	@Override
	public void bindRow(View rowView, int rowType, IBlogFeedItemData entry, int position, ViewGroup viewGroup) {
		BlogViewHolder holder = (BlogViewHolder)rowView.getTag(VIEW_HOLDER_TAG);
        holder.entryTitle.setText(entry.getTitle());
        holder.entryDescription.setText(entry.getDescription());
        holder.entryTime.setText(Utils.DateTime.toTimeAgo(entry.getDateTime(), getFeedOverrideTranslation()));
        
        // While AQuery says loading should wait for this position and URL, the image view gets a
        // null image with a 0.75 ratio instead of being loaded from the URL.
        if (holder.entryQuery.shouldDelay(position, rowView, viewGroup, entry.getImageUrl())) {
			holder.entryQuery.id(holder.entryImage).image(null, 0.75f);
		} else {
	        switch (rowType) {
		        case ROW_LAYOUT_TYPE_0: {
		        	// A blank URL hides the image. The other branch sets VISIBLE again because
		        	// this method is the only place the visibility changes, so a row bound earlier
		        	// with a blank URL would otherwise stay hidden.
		        	if (Utils.Strings.isBlankString(entry.getImageUrl())) {
		        		holder.entryImage.setVisibility(View.GONE);
		        	} else {
		        		holder.entryImage.setVisibility(View.VISIBLE);
		        		ImageLoader.getInstance().loadImage(holder.entryImage, entry.getImageUrl());
		        	}
		        	break;
		        }
		        case ROW_LAYOUT_TYPE_2:
		        case ROW_LAYOUT_TYPE_3:
		        case ROW_LAYOUT_TYPE_4:
		        case ROW_LAYOUT_TYPE_5: {
		        	ImageLoader.getInstance().loadImage(holder.entryImage, entry.getImageUrl());
		        	break;
		        }
		        // This layout never loads the entry's URL; it always gets the null image with a
		        // 0.75 ratio.
		        case ROW_LAYOUT_TYPE_6: {
		        	holder.entryQuery.id(holder.entryImage).image(null, 0.75f);
		        	break;
		        }
	        }
		}
	}
	
}
