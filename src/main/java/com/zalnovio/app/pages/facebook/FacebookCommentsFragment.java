/*
 * Shows one Facebook post as a header with its comments as list rows, and lets the user like,
 * unlike, comment on and share that post and like or unlike its comments. The post comes from the
 * controller's active feed. The base list fragment asks this class for layouts, then calls
 * processNewRowType once per new row view and bindRow and bindHeaderView for each bind. Clicks
 * queue a FacebookManager.RequestEntry with this fragment as listener and log an analytics record
 * with status 0. When the request finishes, onCompleteFacebookAction finds the matching post or
 * comment by object id, flips its liked state or reloads the data, and logs status 1 or 2.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.facebook.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row data are the active feed's comments and header data are the feed item itself; the fragment
 * also receives the completion callback for every request it queues.
 */
public class FacebookCommentsFragment
        extends
        BaseListFragment<IFacebookPageData.IFacebookFeedItemData, IFacebookPageData.IFacebookCommentData>
        implements FacebookManager.IFacebookActionListener {

    /**
     * Taken from the first header bind and kept so likes-count updates from the constructor
     * callback, the refresh button and request completions can rewrite the text without rebinding;
     * until then updateLikesCountOnHeader does nothing.
     */
    private TextView mHeaderLikesCount;
    private TextView mHeaderCommentsCount;
    /**
     * Maps a post object id to the pixel height of its picture after scaling; filled only by the
     * header image callback on a successful load.
     */
    private HashMap<String, Integer> mPostPictureHeight;
    /**
     * Holds the real multi-pane flag, because the base class is always told false; buildActions
     * reads this copy to decide whether to add the base actions.
     */
    private boolean mLocalMultiPane = false;

    /**
     * Row views looked up once in processNewRowType and stored on the row under VIEW_HOLDER_TAG,
     * so bindRow can reuse them without calling findViewById again.
     */
    private static class FacebookCommentHolder {

        ImageView fromPicture;
        TextView fromName;
        EllipsizingTextView message;
        TextView time;
        TextView likeText;
        LinearLayout likeCountLayout;
        TextView likeCountText;
    }

    /**
     * The controller given to super is expected to already hold an active feed, because
     * refreshLikesCount dereferences getActiveFeed() without a null check.
     */
    public FacebookCommentsFragment(IFacebookController.IFacebookCommentsController controller) {
        super(controller);
        mLayoutType = 0;
        refreshLikesCount();
        mPostPictureHeight = new HashMap<String, Integer>();
    }

    @Override
    public void setMultiPaneDisplay(boolean multiPaneDisplay) {
        // Actions are cleared on resume only in single-pane mode, so in multi-pane mode actions
        // built earlier stay in place.
        mLocalMultiPane = multiPaneDisplay;
        setClearActionsOnResume(!multiPaneDisplay);
        // Whatever is passed in, the base list always runs its single-pane behaviour; only the
        // local flag records the real mode.
        super.setMultiPaneDisplay(false);
    }

    /**
     * The callback ignores the count it is given and calls updateLikesCountOnHeader, which reads
     * the count again from the feed item, so the header shows whatever the item holds at that
     * moment.
     */
    private void refreshLikesCount() {
        final IFacebookPageData.IFacebookFeedItemData feedItem = mController.getActiveFeed();
        feedItem.getLikesCount(new IFacebookPageData.IFacebookFeedItemData.LikesCallback() {
            @Override
            public void updateLikes(int count) {
                updateLikesCountOnHeader(feedItem);
            }
        });
    }

    @Override
    public boolean shouldHaveEmptyViews() {
        return false;
    }

    @Override
    protected void onRefreshButtonPressed() {
        // Re-fetches only the post's likes count; the header text changes when the callback fires
        // and the header has already been bound.
        refreshLikesCount();
    }

    /**
     * Key 0 pairs the left-to-right header layout with its right-to-left variant; getHeaderType
     * returns 0 for every feed, so every header uses this entry.
     */
    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_page_comments_list_header,
                R.layout.facebook_page_comments_list_header_rtl));
        return layouts;
    }

    @Override
    public int getHeaderType(IFacebookPageData.IFacebookFeedItemData feedData) {
        return 0;
    }

    /**
     * The base actions are added only outside multi-pane mode, while the share action is added
     * whenever the feed has share info, whatever the pane mode; a null feed adds nothing beyond
     * the base actions.
     */
    @Override
    protected void buildActions(IPageEnvironment pageEnvironment, final IFacebookPageData.IFacebookFeedItemData feedData) {
        if (!mLocalMultiPane) {
            super.buildActions(pageEnvironment, feedData);
        }
        if (feedData != null) {
            List<IPageEnvironment.Action> actions = new ArrayList<IPageEnvironment.Action>();
            // The feed's override translation is passed so the share button title can be localized
            // per feed; openShareForItem reads the same override.
            JSONObject translationOverride = getFeedOverrideTranslation();
            if (feedData.getShareInfo() != null) {
                // The share action is built with id 3 and priority 4, and pressing it calls
                // openShareForItem with the same feed item.
                actions.add(new IPageEnvironment.Action.Builder()
                        .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                            @Override
                            public void onActionPressed(IPageEnvironment.Action action) {
                                FacebookCommentsFragment.this.openShareForItem(feedData);
                            }
                        }).setActionTitle("HtmlTextShareButtonText", translationOverride)
                        .setActionIcon(R.drawable.ic_action_share).setActionId(3).setActionPriority(4).build());

            }
            pageEnvironment.addActions(actions);
        }
    }

    @Override
    public boolean bindHeaderView(View header, final IFacebookPageData.IFacebookFeedItemData feedData, int headerType) {
        final IFacebookPageData.IFacebookFeedItemData feedItemData = feedData;

        AQuery aq = new AQuery(header);

        // Plus signs are turned off on both counts before any count text is built, so the header
        // texts use the plain numbers.
        feedItemData.setCommentsPlusSign(false);
        feedItemData.setLikesPlusSign(false);

        // The author's avatar is loaded asynchronously by the shared ImageLoader into the header's
        // picture view.
        ImageLoader.getInstance().loadImage(
                aq.id(R.id.facebook_list_comments_header_from_picture).getImageView(),
                feedItemData.getUser().getImageUrl());

        // The post message goes through TwitterUtils so links inside it become clickable, using a
        // LinkedText bound to the current activity.
        TwitterUtils.setTextLinks((TextView) aq.id(R.id.facebook_list_comments_header_message).getView(),
                feedItemData.getMessage(), new LinkedText(getActivity()), header);

        setValueIfNotEmpty(aq
                .id(R.id.facebook_list_comments_header_from_name).getView(),
                feedItemData.getUser().getName());

        // The returned view is null-checked before the click listener is attached; that listener
        // opens the post's link with an ACTION_VIEW intent.
        View headerName = setValueIfNotEmpty(aq
                .id(R.id.facebook_list_comments_header_name).getView(), feedItemData.getName());
        if (headerName != null) {
            headerName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getLink()));
                    startActivity(intent);
                }
            });
        }
        // The feed time is stored in milliseconds and toTimeAgo takes seconds, so for example
        // 1500000 ms becomes 1500 before it is formatted with the feed's custom translation.
        aq.id(R.id.facebook_list_comments_header_likes_time)
                .text(Utils.DateTime.toTimeAgo(feedItemData.getTimeInMilliSeconds() / 1000L, feedData.getCustomTranslation()));

        // The translated template holds a "number" placeholder; the count is localized first, so
        // for example 1234 comments is formatted by ILocalization before it is put into the map.
        HashMap<String, String> commentsNumber = new HashMap<String, String>();
        commentsNumber.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(
                feedItemData.getCommentsCount()));

        aq.id(R.id.facebook_list_comments_header_comments_count).text(
                getFeedTranslatedString("{$HtmlTextFacebookPostCommentsCount}", commentsNumber));

        // The photo view is made visible and loaded only when the post has a non-blank picture
        // URL; otherwise it keeps the state set by the layout.
        if (!Utils.Strings.isBlankString(feedItemData.getPicture())) {
            aq.id(R.id.facebook_list_comments_header_photo).visible().image(feedItemData.getPicture(),
                    false, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            // Only an HTTP 200 load is scaled and shown; any other status leaves
                            // the image view untouched and records no height.
                            if (status.getCode() == HttpURLConnection.HTTP_OK) {
                                boolean isVideo = !Utils.Strings.isBlankString(feedItemData.getVideoUrl());
                                int maxHeight = (int) FacebookCommentsFragment.this
                                        .getResources().getDimension(
                                                R.dimen.facebook_image_max_height_details);
                                // The bitmap is fitted to the width of the photo's parent
                                // container and capped at the details maximum height; the video
                                // flag is passed so videos can be rendered differently.
                                int containerWidth = ((View) iv.getParent()).getWidth();
                                bm = Utils.UI.getBitmap(bm, containerWidth, maxHeight, isVideo);
                                // The recorded height is the scaled bitmap's height, not the
                                // original download's, keyed by the post object id.
                                mPostPictureHeight.put(feedItemData.getObjectId(), bm.getHeight());
                                iv.setImageBitmap(bm);
                            }
                        }
                    })
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click target is chosen in order: a non-blank video URL opens the
                            // video, otherwise a post of type "link" opens its link, otherwise the
                            // single picture opens in the gallery with the message and share
                            // texts.
                            if (!Utils.Strings.isBlankString(feedItemData.getVideoUrl())) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getVideoUrl()));
                                startActivity(intent);
                            } else if (feedItemData.getType().equals("link")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getLink()));
                                startActivity(intent);
                            } else {
                                // The gallery branch reads title, email subject and description
                                // from getShareInfo(), so it expects share info to be present for
                                // picture posts.
                                Utils.Navigation.showGallery(getActivity(),
                                        0,
                                        new String[]{feedItemData.getPicture()},
                                        null, new String[]{feedItemData.getMessage()},
                                        new String[]{""},
                                        new String[]{feedItemData.getShareInfo().getTitle()},
                                        new String[]{feedItemData.getShareInfo().getEmailSubject()},
                                        new String[]{feedItemData.getShareInfo().getFbDesc()},
                                        feedItemData.getId());
                            }
                        }
                    });
        }

        // Add share buttons
        Utils.UI.addShareButton(feedItemData.getShareInfo(), aq, getActivity(), getFeedOverrideTranslation(),
                feedItemData.getId());

        // The like button container is shown only when posting is enabled and the post is
        // likeable; otherwise it is hidden and no listener is attached.
        if (FacebookManager.getInstance().isPostEnable() && feedItemData.getIsLikeable()) {
            aq.visible().id(R.id.facebook_list_comments_header_like_button_container)
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changeLikeStatus(feedItemData);
                        }
                    });
        } else {
            aq.id(R.id.facebook_list_comments_header_like_button_container).gone();
        }

        AQuery commentButton = aq.id(R.id.facebook_list_comments_header_comment_button_container);
        // The comment button follows the same rule, using the post's commentable flag, and its
        // label is translated with no placeholders.
        if (FacebookManager.getInstance().isPostEnable() && feedItemData.getIsCommentable()) {
            commentButton.visible()
                    .id(R.id.facebook_list_comments_header_comment_button_text).text(
                            getFeedTranslatedString("{$HtmlTextFacebookAddCommentButton}", null))
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            commentPostItem(feedItemData);
                        }
                    });
        } else {
            commentButton.gone();
        }
        int likeDrawableId = R.drawable.like_icon;
        String likeButtonTextKey = "{$HtmlTextFacebookUnikeComment}";
        // The label reflects the current liked state: a liked post shows the unlike text,
        // otherwise the like text; the icon stays the same drawable in both cases.
        if (feedItemData.wasLiked()) {
            likeButtonTextKey = "{$HtmlTextFacebookUnikeComment}";
        } else {
            likeButtonTextKey = "{$HtmlTextFacebookLikeComment}";
        }
        aq.id(R.id.facebook_list_comments_header_like_button_text).text(
                getFeedTranslatedString(likeButtonTextKey, null));
        aq.id(R.id.facebook_list_comments_header_like_button_icon).image(likeDrawableId);
        // The likes-count view is captured only on the first bind, so later binds keep writing to
        // the view found first.
        if (mHeaderLikesCount == null) {
            mHeaderLikesCount = aq.id(R.id.facebook_page_comments_list_header_like_count).getTextView();
        }
        updateLikesCountOnHeader(feedItemData);
        ViewGroup convertViewVg = (ViewGroup) header;
        // Header type 0 uses the B container and button styles and gets rounded edges; any other
        // type uses the A styles without rounded edges.
        if (headerType == 0) {
            // container of post
            Utils.UI.changeContType(convertViewVg, "%contTypeReplace%", "contTypeB");

            // actions icons
            Utils.UI.changeContType(convertViewVg, "%socialBtnReplace%", "socialBtnB");
            addRoundEdges(convertViewVg);
        } else {
            // container of post
            Utils.UI.changeContType(convertViewVg, "%contTypeReplace%", "contTypeA");

            // actions icons
            Utils.UI.changeContType(convertViewVg, "%socialBtnReplace%", "socialBtnA");
        }

        return false;
    }

    /**
     * Chooses the "include you" template when the post was liked by the user, otherwise the plain
     * count template, and fills the "number" placeholder with the localized likes count.
     */
    private void updateLikesCountOnHeader(IFacebookPageData.IFacebookFeedItemData feedItem) {
        if (mHeaderLikesCount != null) {
            HashMap<String, String> likesNumber = new HashMap<String, String>();
            likesNumber.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(
                    feedItem.getLikesCount()));
            String s = "";
            if (feedItem.wasLiked()) {
                s = "{$HtmlTextFacebookPostLikesCountIncludeYou}";
            } else {
                s = "{$HtmlTextFacebookPostLikesCount}";
            }
            mHeaderLikesCount.setText(getFeedTranslatedString(s, likesNumber));

        }
    }

    /**
     * Queues request type 1 for the post's object id and logs activity type 3 with status 0;
     * onCompleteFacebookAction logs the same activity type with status 1 or 2 when the request
     * finishes.
     */
    private void commentPostItem(IFacebookPageData.IFacebookFeedItemData object) {

        if (FacebookManager.getInstance().isPostEnable()) {
            FacebookManager.RequestEntry requestEntry = new FacebookManager.RequestEntry(object.getObjectId(),
                    1,
                    this);

            FacebookManager.getInstance().addFacebookAction(requestEntry);
            Injector.getInstance().inject(IAnalytics.class)
                    .addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
                            .category(1)
                            .action(12)
                            .socialProviderType(1)
                            .socialActivityType(3)
                            .status(0)
                            .socialId(object.getObjectId()).build());
        }
    }

    /**
     * A liked post queues request type 2 and an unliked one type 0, with analytics activity types
     * 2 and 1 and status 0; the liked flag is not changed here and is flipped only after a
     * successful completion.
     */
    private void changeLikeStatus(IFacebookPageData.IFacebookFeedItemData object) {

        if (FacebookManager.getInstance().isPostEnable()) {
            if (object.wasLiked()) {
                FacebookManager.RequestEntry requestEntry = new FacebookManager.RequestEntry(object.getObjectId(),
                        2,
                        this);

                FacebookManager.getInstance().addFacebookAction(requestEntry);

                Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                        new AnalyticsBuilderObject.Builder()
                                .category(1)
                                .action(12)
                                .socialProviderType(1)
                                .socialActivityType(2)
                                .status(0)
                                .socialId(object.getObjectId()).build());
            } else {
                FacebookManager.RequestEntry requestEntry = new FacebookManager.RequestEntry(object.getObjectId(),
                        0,
                        this);
                FacebookManager.getInstance().addFacebookAction(requestEntry);

                Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
                        new AnalyticsBuilderObject.Builder()
                                .category(1)
                                .action(12)
                                .socialProviderType(1)
                                .socialActivityType(1)
                                .status(0)
                                .socialId(object.getObjectId()).build());
            }

        }
    }

    /**
     * Uses the same share-button translation key as the share action title, with the feed's
     * override translation, and passes the feed id to the share intent.
     */
    private void openShareForItem(IFacebookPageData.IFacebookFeedItemData feedItemData) {
        String shareText = getFeedTranslatedString("HtmlTextShareButtonText", null);
        Utils.UI.openShareIntent(feedItemData.getShareInfo(), shareText, getActivity(), getFeedOverrideTranslation(),
                feedItemData.getId());
    }

    /**
     * Key 0 pairs the left-to-right comment row layout with its right-to-left variant.
     */
    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_page_comments_list_item,
                R.layout.facebook_page_comments_list_item_rtl));
        return layouts;
    }

    /**
     * Returns false for every position, so comment rows cannot be selected as list items.
     */
    @Override
    public boolean isRowEnabled(int position) {
        return false;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        // One holder is built per new row view; bindRow later casts the tag back, so each row
        // layout must contain all seven ids looked up here.
        FacebookCommentHolder commentHolder = new FacebookCommentHolder();
        commentHolder.fromPicture = (ImageView) rowView
                .findViewById(R.id.facebook_page_comments_list_from_picture);
        commentHolder.fromName = (TextView) rowView
                .findViewById(R.id.facebook_page_comments_list_from_name);
        commentHolder.message = (EllipsizingTextView) rowView
                .findViewById(R.id.facebook_page_comments_list_message);

        commentHolder.time = (TextView) rowView
                .findViewById(R.id.facebook_page_comments_list_time);

        commentHolder.likeText = (TextView) rowView
                .findViewById(R.id.facebook_page_comments_list_like_text);

        commentHolder.likeCountLayout = (LinearLayout) rowView
                .findViewById(R.id.facebook_page_comments_list_like_count_layout);

        commentHolder.likeCountText = (TextView) rowView
                .findViewById(R.id.facebook_page_comments_list_like_count_text);

        // The holder is stored under VIEW_HOLDER_TAG, the same key bindRow reads, so recycled rows
        // reuse the cached views.
        rowView.setTag(VIEW_HOLDER_TAG, commentHolder);
        ViewGroup convertViewVg = (ViewGroup) rowView;
        // Row type 0 gets the B styles and rounded edges, the same as the type 0 header; other
        // types lose their padding and get the A styles.
        if (rowType == 0) {
            // container of post

            Utils.UI.changeContType(convertViewVg, "%contTypeReplace%", "contTypeB");

            // ActionButton
            Utils.UI.changeContType(convertViewVg, "%socialBtnReplace%", "socialBtnB");
            addRoundEdges(convertViewVg);
        } else {
            rowView.setPadding(0, 0, 0, 0);
            // container of post
            Utils.UI.changeContType(convertViewVg, "%contTypeReplace%", "contTypeA");

            // ActionButton
            Utils.UI.changeContType(convertViewVg, "%socialBtnReplace%", "socialBtnA");
        }
    }

    @Override
    public void bindRow(View rowView, int rowType, final IFacebookPageData.IFacebookCommentData object, int position,
            ViewGroup viewGroup) {
        FacebookCommentHolder commentHolder = (FacebookCommentHolder) rowView
                .getTag(VIEW_HOLDER_TAG);

        // Each bind reloads the commenter's picture and name and relinks the message, so recycled
        // rows show the current comment's data.
        ImageLoader.getInstance().loadImage(commentHolder.fromPicture, object.getFromPicture());

        commentHolder.fromName.setText(object.getFromName());

        TwitterUtils.setTextLinks(commentHolder.message, object.getCommentMessage(), new LinkedText(getActivity()),
                rowView);

        // The count is localized through the same "number" map used by the header, although only
        // the formatted value is written here.
        HashMap<String, String> likesNumber = new HashMap<String, String>();
        likesNumber.put("number", Injector.getInstance().inject(ILocalization.class).formatNumber(
                object.getLikesCount()));


        commentHolder.likeCountText.setText(likesNumber.get("number"));

        // Falls back to a null translation when there is no controller or active feed, so the time
        // text still renders.
        JSONObject customTranslation = mController != null && mController.getActiveFeed() != null ? mController
                .getActiveFeed().getCustomTranslation() : null;
        // Comment times are in milliseconds and are divided by 1000 before formatting, as in the
        // header.
        commentHolder.time.setText(Utils.DateTime.toTimeAgo(object.getTime() / 1000L, customTranslation));

        if (FacebookManager.getInstance().isPostEnable()) {
            // The like text is shown only when posting is enabled and is hidden otherwise; the
            // count layout is hidden in both cases at the end of the bind.
            commentHolder.likeText.setVisibility(View.VISIBLE);

            // A listener is attached only when the comment has an object id; a click queues type 2
            // for a liked comment and type 0 otherwise, and unlike the header path it logs no
            // analytics record.
            if (object.getObjectId() != null) {
                commentHolder.likeText
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (object.wasLiked()) {
                                    FacebookManager.RequestEntry requestEntry = new FacebookManager.RequestEntry(
                                            object.getObjectId(),
                                            2,
                                            FacebookCommentsFragment.this);

                                    FacebookManager.getInstance().addFacebookAction(requestEntry);
                                } else {
                                    FacebookManager.RequestEntry requestEntry = new FacebookManager.RequestEntry(
                                            object.getObjectId(),
                                            0,
                                            FacebookCommentsFragment.this);

                                    FacebookManager.getInstance().addFacebookAction(requestEntry);
                                }
                            }
                        });
            }

            // check if the user liked the comment
            if (object.wasLiked()) {
                // if user liked then set resource to unlike
                commentHolder.likeText
                        .setText(getFeedTranslatedString("{$HtmlTextFacebookUnikeComment}", null));
            } else {
                // if user didn't like yet then set resource to like
                commentHolder.likeText
                        .setText(getFeedTranslatedString("{$HtmlTextFacebookLikeComment}", null));

            }
        } else {
            commentHolder.likeText.setVisibility(View.GONE);
        }

        // Hidden on every bind, so the like count text set above is never visible in a row.
        commentHolder.likeCountLayout.setVisibility(View.GONE);
    }

    /**
     * Runs when a queued request finishes, possibly off the UI thread, which is why every view
     * change below is posted with runOnUiThread.
     */
    @Override
    public void onCompleteFacebookAction(Response response, final FacebookManager.RequestEntry requestEntry) {
        boolean isSucceeded = false;

        // A null response, a body that is not JSON, or a body that has neither a non-blank "id"
        // nor "success" true all count as failure.
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response.getRawResponse());

                // A new comment comes back with an "id", while a like or unlike reports "success",
                // so either one marks the request as succeeded.
                if (!Utils.Strings.isBlankString(jsonObject.optString("id"))
                        || jsonObject.optBoolean("success")) {

                    isSucceeded = true;
                }
            } catch (JSONException e) {
                Utils.Log.e("FacebookManager", "failure: ", e);
            }
        }

        if (isSucceeded) {
            IFacebookPageData.IFacebookLikeableItem changedEntry = null;
            IFacebookPageData.IFacebookFeedItemData feed = mController.getActiveFeed();
            // The request's object id is matched against the post first; if it does not match, the
            // comments are scanned in order and the first one with that id is used.
            if (feed.getObjectId().equals(requestEntry.getObjectId())) {
                // we are changing the parent
                changedEntry = feed;
            } else {
                // we are changing a comment
                for (int i = 0; i < feed.getFeedItemsCount(); ++i) {
                    IFacebookPageData.IFacebookCommentData entry = feed.getFeedItem(i);
                    if (entry != null && entry.getObjectId().equals(requestEntry.getObjectId())) {
                        changedEntry = entry;
                        break;
                    }
                }
            }

            // When no post or comment matches, for example because the active feed changed,
            // nothing is updated, logged or shown.
            if (changedEntry != null) {
                // The activity is read before the UI post, and each branch posts only while the
                // fragment still has a view.
                final FragmentActivity activity = getActivity();
                switch (requestEntry.getRequestType()) {
                    // A finished comment reloads the whole list so the new comment appears, then
                    // shows the result toast and logs activity type 3 with status 1.
                    case 1:
                        if (getView() != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    refreshData(true);
                                    // The toast text is taken from POST_ACTIONS_TEXT at the
                                    // request type's index, followed by " posted".
                                    FacebookManager.getInstance().showResultToast(
                                            activity,
                                            FacebookManager.RequestEntry.POST_ACTIONS_TEXT[requestEntry
                                                    .getRequestType()]
                                                    + " posted");
                                    Injector
                                            .getInstance()
                                            .inject(IAnalytics.class)
                                            .addGlobalAnalyticsRecord(
                                                    new AnalyticsBuilderObject.Builder()
                                                            .category(1)
                                                            .action(12)
                                                            .socialProviderType(1)
                                                            .socialActivityType(3)
                                                            .status(1)
                                                            .socialId(
                                                                    requestEntry.getObjectId())
                                                            .build());
                                }
                            });
                        }
                        break;

                    case 0:
                        // The liked flag is set before the UI post, so the header and the adapter
                        // rebind see the new state and choose the unlike label.
                        changedEntry.setWasLiked(true);
                        if (getView() != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    refreshHeader();
                                    // notifyDataSetChanged rebinds every comment row, so a liked
                                    // comment's label changes as well.
                                    mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
                                    FacebookManager.getInstance().showResultToast(
                                            activity,
                                            FacebookManager.RequestEntry.POST_ACTIONS_TEXT[requestEntry
                                                    .getRequestType()]
                                                    + " posted");
                                    Injector
                                            .getInstance()
                                            .inject(IAnalytics.class)
                                            .addGlobalAnalyticsRecord(
                                                    new AnalyticsBuilderObject.Builder()
                                                            .category(1)
                                                            .action(12)
                                                            .socialProviderType(1)
                                                            .socialActivityType(1)
                                                            .status(1)
                                                            .socialId(
                                                                    requestEntry.getObjectId())
                                                            .build());
                                }
                            });
                        }
                        break;

                    case 2:
                        // The unlike mirrors the like case: the flag is cleared first, then the
                        // header and rows are rebound and activity type 2 is logged with status 1.
                        changedEntry.setWasLiked(false);
                        if (getView() != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    refreshHeader();
                                    mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
                                    FacebookManager.getInstance().showResultToast(
                                            activity,
                                            FacebookManager.RequestEntry.POST_ACTIONS_TEXT[requestEntry
                                                    .getRequestType()]
                                                    + " posted");
                                    Injector
                                            .getInstance()
                                            .inject(IAnalytics.class)
                                            .addGlobalAnalyticsRecord(
                                                    new AnalyticsBuilderObject.Builder()
                                                            .category(1)
                                                            .action(12)
                                                            .socialProviderType(1)
                                                            .socialActivityType(2)
                                                            .status(1)
                                                            .socialId(
                                                                    requestEntry.getObjectId())
                                                            .build());
                                }
                            });
                        }
                        break;
                }
            }
        } else {
            // On failure each request type logs its own activity type with status 2, matching the
            // type used when it was queued.
            if (requestEntry != null) {
                switch (requestEntry.getRequestType()) {
                    case 1:
                        Injector
                                .getInstance()
                                .inject(IAnalytics.class)
                                .addGlobalAnalyticsRecord(
                                        new AnalyticsBuilderObject.Builder()
                                                .category(1)
                                                .action(12)
                                                .socialProviderType(1)
                                                .socialActivityType(3)
                                                .status(2)
                                                .socialId(
                                                        requestEntry.getObjectId())
                                                .build());
                        break;
                    case 0:
                        Injector
                                .getInstance()
                                .inject(IAnalytics.class)
                                .addGlobalAnalyticsRecord(
                                        new AnalyticsBuilderObject.Builder()
                                                .category(1)
                                                .action(12)
                                                .socialProviderType(1)
                                                .socialActivityType(1)
                                                .status(2)
                                                .socialId(
                                                        requestEntry.getObjectId())
                                                .build());
                        break;
                    case 2:
                        Injector
                                .getInstance()
                                .inject(IAnalytics.class)
                                .addGlobalAnalyticsRecord(
                                        new AnalyticsBuilderObject.Builder()
                                                .category(1)
                                                .action(12)
                                                .socialProviderType(1)
                                                .socialActivityType(2)
                                                .status(2)
                                                .socialId(
                                                        requestEntry.getObjectId())
                                                .build());
                        break;
                    // An unknown request type returns here, so it logs nothing and shows no toast.
                    default:
                        return;
                }
            }

            // Reached for each known request type and also when requestEntry is null, in which
            // case nothing is logged but the toast is still shown.
            FacebookManager.getInstance().showResultToast(getActivity(),
                    "unable to post");
        }

    }

}
