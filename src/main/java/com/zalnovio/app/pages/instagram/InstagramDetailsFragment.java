/*
 * Builds one view from the feed's header and its current item. The header fills the owner's name
 * and picture. The item fills the photo, time, caption, description, counts and one row per
 * comment. Counts go through the localization service with a "number" parameter. The item's
 * comments are parsed before the list is read. A null header or item skips its part and leaves
 * those views as inflated.
 */
package com.zalnovio.app.pages.instagram;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramFeedItemData;
import com.zalnovio.app.pages.instagram.data.IInstagramPageData.IInstagramHeader;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.AspectRatioImageView;

import java.util.HashMap;
import java.util.List;

/**
 * The feed's current photo: its owner, the photo, when it was taken, its caption, likes and comments.
 */
public class InstagramDetailsFragment extends ConduitFragment {

	/**
	 * Translation keys resolved with the feed's custom translations; "number" is substituted into
	 * them.
	 */
	private static final String HTML_TEXT_INSTAGRAM_LIKES_COUNT = "{$HtmlTextInstagramLikesCount}";
	private static final String HTML_TEXT_INSTAGRAM_COMMENTS_COUNT = "{$HtmlTextInstagramCommentsCount}";

	private final IInstagramFeedData mFeed;

	public InstagramDetailsFragment(IInstagramFeedData feed) {
		mFeed = feed;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.instagram_page_details, container, false);
		IInstagramFeedItemData item = mFeed.getCurrentFeedItem();
		IInstagramHeader owner = mFeed.getHeader();
		if (owner != null) {
			Utils.Strings.setTextToTextView(owner.getDisplayName(), (TextView) root.findViewById(R.id.title), owner.getUsername());
			Utils.Strings.setImageUrlToImageView(owner.getProfilePictureUrl(), (ImageView) root.findViewById(R.id.image));
		}
		if (item != null) {
			AspectRatioImageView photo = (AspectRatioImageView) root.findViewById(R.id.photo);
			// A ratio of 1.0 makes the photo view square.
			photo.setAspectRatio(1.0f);
			ImageLoader.getInstance().loadImage(photo, item.getLargestImage(), Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
			// A time of zero or less leaves the time view with its inflated text.
			if (item.getTimeInMilliSeconds() > 0) {
				((TextView) root.findViewById(R.id.time_ago)).setText(Utils.DateTime.toTimeAgo(item.getTimeInMilliSeconds(), mFeed.getCustomTranslation()));
			}
			setTextOrHide((TextView) root.findViewById(R.id.caption), item.getTitle());
			setTextOrHide((TextView) root.findViewById(R.id.description), item.getDescription());
			((TextView) root.findViewById(R.id.likes)).setText(countText(HTML_TEXT_INSTAGRAM_LIKES_COUNT, item.getTotalLikes()));
			((TextView) root.findViewById(R.id.comments_count)).setText(countText(HTML_TEXT_INSTAGRAM_COMMENTS_COUNT, item.getTotalComments()));
			// Called before getCommentsItemsList, so the list is read after parsing.
			item.parseComments();
			addComments(inflater, (LinearLayout) root.findViewById(R.id.comments), item.getCommentsItemsList());
		}
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	/**
	 * The count is first formatted by formatAsUnits into the "number" parameter, then put into the
	 * translated string for the key.
	 */
	private String countText(String key, int count) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("number", Injector.getInstance().inject(ILocalization.class).formatAsUnits(count));
		return Injector.getInstance().inject(ILocalization.class).getTranslatedString(key, mFeed.getCustomTranslation(), params);
	}

	private void addComments(LayoutInflater inflater, LinearLayout container, List<IInstagramFeedItemData> comments) {
		// A null list adds no rows; an empty list also adds none, through the loop.
		if (comments == null) {
			return;
		}
		for (IInstagramFeedItemData comment : comments) {
			// Inflated without attaching, so each row takes the container's layout params and is
			// added once, by addView.
			View row = inflater.inflate(R.layout.instagram_page_comment_item, container, false);
			Utils.Strings.setTextToTextView(comment.getDisplayName(), (TextView) row.findViewById(R.id.title), comment.getUsername());
			Utils.Strings.setImageUrlToImageView(comment.getProfilePictureUrl(), (ImageView) row.findViewById(R.id.image));
			((TextView) row.findViewById(R.id.comment)).setText(comment.getComment());
			container.addView(row);
		}
	}

	/**
	 * Text blank by Utils.Strings.isBlankString hides the view. The view is never shown again
	 * here, which holds because each call inflates fresh views.
	 */
	private static void setTextOrHide(TextView view, String text) {
		if (Utils.Strings.isBlankString(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
		}
	}
}
