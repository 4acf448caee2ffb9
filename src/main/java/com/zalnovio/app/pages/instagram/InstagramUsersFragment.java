/*
 * Row handling for the followers or following list. There is one row type, with a left-to-right
 * and a right-to-left layout. Each new row view gets a holder with its image and name views.
 * Binding reads that holder back, sets the user's title and loads the profile picture. Item view
 * usage is not reported.
 */
package com.zalnovio.app.pages.instagram;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedItemData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

/**
 * The users who follow an Instagram user, or whom the user follows: picture and user name.
 */
public class InstagramUsersFragment extends BaseListFragment<IInstagramFeedData, IInstagramFeedItemData> {

	private static class UserViewHolder {
		ImageView mImage;
		TextView mName;
	}

	public InstagramUsersFragment(IInstagramController controller) {
		super(controller);
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
		// Key 0 is the only row type; the pair's second layout is the one with the _rtl name.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.instagram_page_user_item, R.layout.instagram_page_user_item_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		UserViewHolder holder = new UserViewHolder();
		holder.mImage = (ImageView) rowView.findViewById(R.id.image);
		holder.mName = (TextView) rowView.findViewById(R.id.title);
		// Stored under VIEW_HOLDER_TAG, which bindRow reads back, so a row view must go through
		// processNewRowType before bindRow.
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int rowType, IInstagramFeedItemData user, int position, ViewGroup parent) {
		UserViewHolder holder = (UserViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		holder.mName.setText(user.getTitle());
		// R.drawable.profile is given to the loader along with the picture URL.
		ImageLoader.getInstance().loadImage(holder.mImage, user.getProfilePictureUrl(), R.drawable.profile);
	}

	@Override
	public boolean shouldSendItemViewUsage() {
		return false;
	}
}
