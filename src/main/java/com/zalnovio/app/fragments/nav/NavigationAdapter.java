/*
 * Binds a list of IPageData items to navigation rows, each inflated from the layout resource
 * passed in and showing the item's label and an icon loaded by URL. Row views are recycled through
 * a holder kept in the view's keyed tag.
 */
package com.zalnovio.app.fragments.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.List;

public class NavigationAdapter extends ArrayAdapter<IPageData> {
    /**
     * Passed to Utils.UI.getIconUrl together with each item's icon to build that row's icon URL.
     */
    private int mPlacement;
    private int mLyaoutResourceId;
    
	public NavigationAdapter(Context context, int resource,
            int textViewResourceId, List<IPageData> objects, int placement) {
        super(context, resource, textViewResourceId, objects);
        mPlacement = placement;
        mLyaoutResourceId = resource;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		NavItemHolder holder;
		if (v == null) {
		    LayoutInflater li = (LayoutInflater) getContext().getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);
		    v = li.inflate(mLyaoutResourceId, null);
		    holder = new NavItemHolder();
		    holder.ivIcon = (ImageView) v.findViewById(R.id.list_item_img);
		    holder.tvText = (TextView) v.findViewById(R.id.list_item_text);
		    // The layout resource id doubles as the tag key, so the recycled branch below finds
		    // the holder again with the same id.
		    v.setTag(mLyaoutResourceId, holder);
		    
		    // Colors are applied once, when a row is inflated; recycled rows keep the colors they
		    // got here.
		    LayoutApplier.getInstance().applyColors(v);
		}
		else {
		    holder = (NavItemHolder) v.getTag(mLyaoutResourceId);
		}
		
		// Set the fields
		IPageData pageData = getItem(position);
		ImageLoader.getInstance().loadImage(holder.ivIcon, Utils.UI.getIconUrl(mPlacement, pageData.getIcon()));
		holder.tvText.setText(pageData.getLabel());
		
		return v;
	}
	
	private static class NavItemHolder {
        private ImageView ivIcon;
        private TextView tvText;
    }
}
