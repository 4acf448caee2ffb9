/*
 * Renders a Facebook feed as a list: a header row with the page picture, title, category and
 * likes, then post rows in one of two layouts showing picture, message, link, counts, age and
 * like/comment buttons. processNewRowType builds each new row once, caches its child views in a
 * holder stored as a tag, and applies styling; bindRow then fills that holder for each post. Like,
 * unlike and comment taps queue a request with FacebookManager, passing this fragment as listener,
 * and record an analytics event. onCompleteFacebookAction takes the reply: on success it updates
 * the matching post, refreshes the adapter and shows a toast; on failure it records a failure
 * event. Scaled picture heights are cached per post so reused rows keep their size until the
 * configuration changes.
 */
package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.FacebookManager.IFacebookActionListener;
import com.zalnovio.app.pages.facebook.FacebookManager.RequestEntry;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookHeader;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.facebook.Response;

import java.util.HashMap;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class FacebookListFragment extends BaseListFragment<IFacebookFeedData, IFacebookFeedItemData> implements IFacebookActionListener{
	/**
	 * Tag for the info log in onCompleteFacebookAction; the error log there uses a different tag.
	 */
	private static final String LOG_TAG = "FacebookListFragment"; 
	/**
	 * Child views of one post row, kept on the row under VIEW_HOLDER_TAG so bindRow skips repeated
	 * findViewById calls; mQuery is an AQuery bound to the row and loads the post picture.
	 */
	private static class FacebookViewHolder{
		EllipsizingTextView message;
		TextView fromName;
		TextView link;
		TextView likesCount;
		TextView commentsCount;
		ImageView fromPicture;
		TextView commentText;
		TextView likeText;
		ImageView picture;
		TextView time;
		LinearLayout commentLayout;
		LinearLayout likeLayout;
		AQuery mQuery;
		View actionsContainer;
	}
	
	/**
	 * Post object id to the height of its last scaled picture, letting a reused row be sized
	 * before its image arrives; replaced with an empty map on configuration change.
	 */
	private HashMap<String, Integer> mPostPictureHeight = new HashMap<String, Integer>();
	/**
	 * Height cap for scaled post pictures, read in onAttach, so it is 0 until the fragment is
	 * attached.
	 */
	private int mMaxHeight;
	
	public FacebookListFragment(IFacebookController controller) {
		super(controller);
	}
	
    @Override
	public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
    	// One header type, key 0, matching getHeaderType; each pair holds the normal and
    	// right-to-left layout.
    	SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer,Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_list_header,R.layout.facebook_list_header_rtl));
		return layouts;
	}
	
	@Override
	public int getHeaderType(IFacebookFeedData data) {
		return 0;
	}
	
    @Override
	public boolean bindHeaderView(View header,IFacebookFeedData controller, int headerType) {
		// The parameter named controller is the feed data; a null header hides the whole header
		// view.
		IFacebookHeader facebookHeaderEntry = controller.getHeader();
		if(facebookHeaderEntry != null){
			header.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().loadImage((ImageView)header.findViewById(R.id.facebook_list_header_picture), facebookHeaderEntry.getPicture());
			setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_title), facebookHeaderEntry.getTitle());
			setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_catagory), facebookHeaderEntry.getCategory());
			// The label comes from the feed translations with no substitutions, and the count
			// beside it is formatted by the localization service.
			setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_likes_count_text), getFeedTranslatedString("{$HtmlTextFacebookPageLikesCount}", null));
			setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_likes_count), Injector.getInstance().inject(ILocalization.class).formatNumber(facebookHeaderEntry.getLikesCount()));
		}else{
			header.setVisibility(View.GONE);
		}
			
		return false;
	}
    
    @Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
    	// Type 0 is the bubble layout and type 1 the classic layout, each with a right-to-left
    	// variant; the type decides the styling applied in processNewRowType.
    	SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer,Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_page_list_bubble_item,R.layout.facebook_page_list_bubble_item_rtl));
		layouts.put(1,  new Pair<Integer, Integer>(R.layout.facebook_page_list_item,R.layout.facebook_page_list_item_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// Runs once per newly inflated row; styling tags and placeholder swaps are applied only
		// here, not again in bindRow.
		FacebookViewHolder facebookViewHolder = new FacebookViewHolder();
		facebookViewHolder.fromPicture  = (ImageView) rowView.findViewById(R.id.facebook_list_item_from_picture);
		facebookViewHolder.picture = (ImageView) rowView.findViewById(R.id.facebook_list_item_photo);
		facebookViewHolder.fromName = (TextView) rowView.findViewById(R.id.facebook_list_item_from_name);
		facebookViewHolder.message = (EllipsizingTextView) rowView.findViewById(R.id.facebook_list_item_message);
		// Up to nine message lines, cut to three when the list shares the screen with a detail
		// pane.
		facebookViewHolder.message.setMaxLines(9);
		if (mIsMultiPane){
			facebookViewHolder.message.setMaxLines(3);
		}
		facebookViewHolder.link = (TextView) rowView.findViewById(R.id.facebook_list_item_name);
		facebookViewHolder.likesCount = (TextView) rowView.findViewById(R.id.facebook_list_item_likes_count);
		facebookViewHolder.commentsCount = (TextView) rowView.findViewById(R.id.facebook_list_item_comment_count);
		facebookViewHolder.time = (TextView) rowView.findViewById(R.id.facebook_list_item_time);
		facebookViewHolder.likeText = (TextView) rowView.findViewById(R.id.facebook_list_item_like_text);
		facebookViewHolder.commentText = (TextView) rowView.findViewById(R.id.facebook_list_item_comment_text);
		facebookViewHolder.likeLayout = (LinearLayout) rowView.findViewById(R.id.facebook_list_item_like_layout);
		facebookViewHolder.commentLayout = (LinearLayout) rowView.findViewById(R.id.facebook_list_item_comment_layout);
		facebookViewHolder.actionsContainer = rowView.findViewById(R.id.actions_container);
		facebookViewHolder.mQuery = new AQuery(rowView);
		
		// bindRow reads the holder back with this key, so every row must pass through here before
		// binding.
		rowView.setTag(VIEW_HOLDER_TAG, facebookViewHolder);
		ViewGroup convertViewVg = (ViewGroup)rowView;
		// Type 0 gets content type B bubble colours, B placeholders and rounded edges; any other
		// type loses its padding and gets content type A classic colours and A placeholders.
		if(rowType == 0){	
			//cont type b
			//change container item bg and brdr
			convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
			// replace background content type
			Utils.UI.changeContType(convertViewVg, "%contTypeReplace%", "contTypeB");
			// set social button content type
			Utils.UI.changeContType(convertViewVg, "%socialBtnReplace%", "socialBtnB");
			
			addRoundEdges(convertViewVg);
		}else {
			rowView.setPadding(0, 0, 0, 0);
			convertViewVg.getChildAt(0).setTag("clr_contTypeA_classicItem_bg clr_contTypeA_classicItem_brdr");
			// replace background content type
			Utils.UI.changeContType(convertViewVg, "%contTypeReplace%", "contTypeA");
			// set social button content type
			Utils.UI.changeContType(convertViewVg, "%socialBtnReplace%", "socialBtnA");
	}
}
	
	@Override
	public void bindRow(View rowView, int rowType,final IFacebookFeedItemData object, int position,			ViewGroup viewGroup) {
		final FacebookViewHolder facebookViewHolder = (FacebookViewHolder)rowView.getTag(VIEW_HOLDER_TAG);
		ImageLoader.getInstance().loadImage(facebookViewHolder.fromPicture, object.getUser().getImageUrl());
		if(!Utils.Strings.isBlankString(object.getPicture())){
			// A height cached from an earlier load is applied up front, so a reused row does not
			// change size when the image lands.
			Integer pictureHeight = mPostPictureHeight.get(object.getObjectId());
			if(pictureHeight != null){
				facebookViewHolder.picture.getLayoutParams().height = pictureHeight;
			}
			// AQuery shows the view and loads the URL with memory cache off, file cache on, no
			// target width and no fallback image, then hands the result to the callback.
			facebookViewHolder.mQuery.id(facebookViewHolder.picture).visible().image(object.getPicture(),false,true,0,0,new BitmapAjaxCallback(){

		        @Override
		        protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
		            // Only an HTTP 200 status scales and shows the bitmap; on any other status the
		            // view is left as is.
		            if(status.getCode() == HttpStatus.SC_OK){

		                boolean hasVideo = !Utils.Strings.isBlankString(object.getVideoUrl()); 
		                View parent = (View) iv.getParent();
		                // The picture is fitted to its parent's current width and capped at
		                // mMaxHeight, with the video flag passed to the scaler; the resulting
		                // height is cached for this post.
		                int containerWidth = parent.getWidth();
		                Bitmap scaledBitMap = Utils.UI.getBitmap(bm, containerWidth, mMaxHeight, hasVideo);
		                mPostPictureHeight.put(object.getObjectId(), scaledBitMap.getHeight());
		                iv.setImageBitmap(scaledBitMap);
		            }
		        };
		    }).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tap order: a non-blank video URL opens first; otherwise a post of type
					// "link" opens its link; any other post opens its picture in the gallery.
					if(!Utils.Strings.isBlankString(object.getVideoUrl())){// there is a video
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(object.getVideoUrl()));
						startActivity(intent);
					}else{
						if(object.getType().equals("link")){ // intent to link url
							Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(object.getLink()));
							startActivity(intent);
						}else{//show image
							// A one-picture gallery starting at index 0, with one-element arrays
							// for the message and the share title, email subject and description.
							Utils.Navigation.showGallery(getActivity(), 0, new String[]{object.getPicture()}, null, new String[]{object.getMessage()}, new String[]{""}, 
									new String[]{object.getShareInfo().getTitle()},new String[]{object.getShareInfo().getEmailSubject()},new String[]{object.getShareInfo().getFbDesc()}, object.getId());
						}
					}
				}
			});
		}else{
			// Without a picture the view is hidden, which also clears a picture left by a reused
			// row.
			facebookViewHolder.picture.setVisibility(View.GONE);
		}
				
		setValueIfNotEmpty(facebookViewHolder.fromName, object.getUser().getName());
			
		TwitterUtils.setTextLinks(facebookViewHolder.message, object.getMessage(), new LinkedText(getActivity()), rowView);
		
		// Only when setValueIfNotEmpty returns a view does the name field get a tap handler, which
		// opens the post link through an ACTION_VIEW intent.
		View linkField = setValueIfNotEmpty(facebookViewHolder.link, object.getName());
		if(linkField != null){
			linkField.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(object.getLink()));
					startActivity(intent);
				}
			});
		}
		
		// likes count
		HashMap<String, String> likesNumber = new HashMap<String, String>();
		// The count is localized and placed into the translated template under the key "number";
		// when getLikesPlusSign is true a "+" is prefixed, so 5 likes gives "+" followed by the
		// filled template.
		likesNumber.put("number",  Injector.getInstance().inject(ILocalization.class).formatNumber(object.getLikesCount()));
		String likesString = getFeedTranslatedString("{$HtmlTextFacebookPostLikesCount}", likesNumber);
		facebookViewHolder.likesCount.setText(object.getLikesPlusSign() ? "+"+likesString : likesString);
		
		// comments count
		HashMap<String, String> commentsNumber = new HashMap<String, String>();
		commentsNumber.put("number",Injector.getInstance().inject(ILocalization.class).formatNumber(object.getCommentsCount()));
		String commentsString = getFeedTranslatedString( "{$HtmlTextFacebookPostCommentsCount}", commentsNumber);
		// Comments use the same pattern as likes. The age passed to toTimeAgo is the millisecond
		// time divided by 1000, so 90000 ms becomes 90, with the active feed's custom translation,
		// or null when there is no controller or active feed.
		facebookViewHolder.commentsCount.setText(object.getCommentsPlusSign() ? "+"+commentsString : commentsString);
		// time	
		facebookViewHolder.time.setText(	Utils.DateTime.toTimeAgo(
				object.getTimeInMilliSeconds()/1000, 
				mController == null || mController.getActiveFeed() == null ? null : mController.getActiveFeed().getCustomTranslation()));
		facebookViewHolder.commentText.setText(
				getFeedTranslatedString("{$HtmlTextFacebookAddCommentButton}", null));
		// Both branches set the selected state and the label, since a reused row may carry the
		// other state.
		if(object.wasLiked()){
			facebookViewHolder.likeLayout.setSelected(true);
			facebookViewHolder.likeText.setText(
					getFeedTranslatedString("{$HtmlTextFacebookUnikePostButton}", null));
		}else{
			facebookViewHolder.likeLayout.setSelected(false);
			facebookViewHolder.likeText.setText(
					getFeedTranslatedString("{$HtmlTextFacebookLikePostButton}", null));
		}
		
		// set action button visibility by the object
		if(FacebookManager.getInstance().isPostEnable() && object.getIsLikeable()){
			// The like button shows only when posting is enabled and the post is likeable.
			facebookViewHolder.likeLayout.setVisibility(View.VISIBLE);
			facebookViewHolder.likeLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					RequestEntry requestEntry;
					// wasLiked is read at tap time, not bind time; only the unlike branch clears
					// the selected state here, before any reply arrives.
					if(object.wasLiked()){
						v.setSelected(false);
						// request type 2: unlike
						requestEntry = new RequestEntry(object.getObjectId(), 2, FacebookListFragment.this);
						// The request carries the post's object id, its type and this fragment, so
						// the reply returns through onCompleteFacebookAction. The tap records
						// status 0, and the completion handler records 1 on success or 2 on
						// failure.
						FacebookManager.getInstance().addFacebookAction(requestEntry);
					
						// track unlike
						Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
								.action(12).socialProviderType(1).socialActivityType(2).status(0)
								.socialId(object.getObjectId()).itemId(object.getId()).build());
					}else{
						// request type 0: like
						requestEntry = new RequestEntry(object.getObjectId(), 0, FacebookListFragment.this);
						FacebookManager.getInstance().addFacebookAction(requestEntry);
						
						// track like
						Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
								.action(12).socialProviderType(1).socialActivityType(1).status(0)
								.socialId(object.getObjectId()).itemId(object.getId()).build());
					}
				}
			});
		}else{
			facebookViewHolder.likeLayout.setVisibility(View.GONE);
		}
		
		// Comment follows the same rule, using commentable; a tap queues a type 1 request and
		// records status 0 with activity type 3.
		if(FacebookManager.getInstance().isPostEnable() && object.getIsCommentable()){
			facebookViewHolder.commentLayout.setVisibility(View.VISIBLE);
			facebookViewHolder.commentLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// request type 1: comment
					RequestEntry requestEntry = new RequestEntry(object.getObjectId(), 1, FacebookListFragment.this);
					FacebookManager.getInstance().addFacebookAction(requestEntry);
					
					// track comment
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
    						.action(12).socialProviderType(1).socialActivityType(3).status(0)
    						.socialId(object.getObjectId()).itemId(object.getId()).build());
				}
			});
		}else{
			facebookViewHolder.commentLayout.setVisibility(View.GONE);
		}
		
		// A layout may lack the separator, hence the null check; the separator and the actions
		// container both follow isPostEnable.
		View sepLine = rowView.findViewById(R.id.textView2);
		int visibility = FacebookManager.getInstance().isPostEnable() ? View.VISIBLE : View.GONE; 
		facebookViewHolder.actionsContainer.setVisibility(visibility);
		if(sepLine != null){
			sepLine.setVisibility(visibility);
		}
	}
	
	@Override
	public void setConfiguration(Configuration newConfig) {
		super.setConfiguration(newConfig);
		// Row widths can differ after a configuration change, so cached heights are dropped and
		// rebuilt by later picture loads.
		mPostPictureHeight = new HashMap<String, Integer>();
	}
	@Override
	public void onCompleteFacebookAction(Response response, final RequestEntry requestEntry) {
		// Success means the raw reply parses as JSON with an "id" key or a true "success" flag; a
		// null reply, a parse error or any other body counts as failure.
		boolean isSucceeded = false;
		if(response != null){
			try {
				String resRaw = response.getRawResponse();
				Utils.Log.i(LOG_TAG, "Response: " + response);
				JSONObject jsonObject = new JSONObject(resRaw);
				if (jsonObject.has("id") || jsonObject.optBoolean("success"))
				{
					isSucceeded = true;
				}
			} catch (Exception e){
				Utils.Log.e("FacebookManager", "failure: ", e);
			}
			
		}
		
		if(isSucceeded){
			IFacebookFeedItemData changedEntry = null;
			// Linear search of the active feed by object id; if no post matches, nothing changes
			// and no toast is shown.
			IPageData.IPageFeedData feedData = mController.getActiveFeed();
			for(int i = 0; i < feedData.getFeedItemsCount(); i++){
				IFacebookFeedItemData entry = (IFacebookFeedItemData)feedData.getFeedItem(i);
				if(entry.getObjectId().equals(requestEntry.getObjectId())){
					changedEntry = entry;
					break;
				}
			}
			
			if(changedEntry != null){
				// Type 0 marks the post liked, 1 calls updateComment, and 2 marks it not liked,
				// each recording status 1; any other type returns before the refresh.
				switch(requestEntry.getRequestType()){
				case 0: // like
					changedEntry.setWasLiked(true);
					// track like success
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
							.action(12).socialProviderType(1).socialActivityType(1).status(1)
							.socialId(requestEntry.getObjectId()).itemId(changedEntry.getId()).build());
					break;
				case 1: // comment
					changedEntry.updateComment();
					// track comment success
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
							.action(12).socialProviderType(1).socialActivityType(3).status(1)
							.socialId(requestEntry.getObjectId()).itemId(changedEntry.getId()).build());
					break;
				case 2: // unlike
					changedEntry.setWasLiked(false);
					// track unlike success
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
							.action(12).socialProviderType(1).socialActivityType(2).status(1)
							.socialId(requestEntry.getObjectId()).itemId(changedEntry.getId()).build());
					break;
				default:
					return;
				}
				// The adapter refresh and toast run through runOnUiThread, and are skipped when
				// the fragment has no view.
				if(getView() != null){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
							// The toast is the POST_ACTIONS_TEXT label at the request type plus "
							// posted"; the type here is 0 to 2, since other types returned above.
							FacebookManager.getInstance().showResultToast(getActivity(), RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
						}
					});
				}
			}
		}else{
			// Failure records carry no item id because the post was not looked up; an unknown type
			// returns before the toast, while a null request entry still shows it.
			if(requestEntry != null){
				// track action failure
				Injector injector = Injector.getInstance();
				switch(requestEntry.getRequestType()){
				case 0: // like
					injector.inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
							.action(12).socialProviderType(1).socialActivityType(1).status(2)
							.socialId(requestEntry.getObjectId()).build());
					break;
				case 1: // comment
					injector.inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
							.action(12).socialProviderType(1).socialActivityType(3).status(2)
							.socialId(requestEntry.getObjectId()).build());
					break;
				case 2: // unlike
					injector.inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(1)
							.action(12).socialProviderType(1).socialActivityType(2).status(2)
							.socialId(requestEntry.getObjectId()).build());
					break;
				default:
					return;
				}
			}
			FacebookManager.getInstance().showResultToast(getActivity(), "unable to post");
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Read once the fragment is attached, truncated to whole pixels, and used by the picture
		// callbacks in bindRow.
		mMaxHeight = (int)getResources().getDimension(R.dimen.facebook_image_max_height);
	}
}
