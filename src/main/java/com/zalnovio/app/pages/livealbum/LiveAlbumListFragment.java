/*
 * Fragment that lists the live albums, one row per channel from the controller's page data, and
 * forwards each row tap to the controller along with the tapped position. The inner adapter
 * inflates a right-to-left or left-to-right row layout, caches the row's views in a holder kept as
 * a tag, and asks each channel for its image URLs asynchronously. Because rows are recycled, each
 * bind stamps the row with its position, and the image callback only touches the row if that stamp
 * still matches. The callback then picks an arrangement of one to five pictures based on the
 * album's photo count.
 */
package com.zalnovio.app.pages.livealbum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;

import java.util.List;

public class LiveAlbumListFragment extends ConduitFragment {
	
	private ILiveAlbumPageData.ILiveAlbumHeader mHeader;
	/**
	 * Given through the constructor and required by onCreateView, which reads the page data from
	 * it.
	 */
	private ILiveAlbumController mController;
	
	private static final String TEXT_PHOTOS_LMS_KEY = "{$HtmlTextLiveAlbumPhotos}";
	
	@Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
       	 @Nullable final Bundle savedInstanceState) {
    	
   	 	final View rootView = inflater.inflate(R.layout.live_album_listview, container, false);
        final ListView albumList = (ListView) rootView.findViewById(R.id.live_album_listview);
       
        ILiveAlbumPageData mPagedata = mController.getIPageData();
        final LiveAlbumArrayAdapter adapter = new LiveAlbumArrayAdapter(getActivity(), R.layout.live_album_listview, 0, mPagedata.getContentsTitle());
        albumList.setAdapter(adapter);
        
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		   	@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // The position passed is the adapter position of the tapped row, the same index
		        // used into the page data's contents list.
		        LiveAlbumListFragment.this.mController.onAlbumSelected(getActivity(), position);
		    }
        });
      
        return rootView;
   }
	
	public LiveAlbumListFragment(ILiveAlbumController controller) {
		mController = controller;
	}
	
	/**
	 * Caches a row's views so findViewById runs only when the row is first inflated; kept on the
	 * row under the view_holder tag.
	 */
	private static class LiveAlbumViewHolder {
	    ImageView leftBigImage;
	    ImageView	rightBigImage;
	    ImageView	leftUpSmallImage;
	    ImageView    leftBottomSmallImage;
	    ImageView	rightUpSmallImage;
	    ImageView	rightBottomSmallImage;
	    TextView headerText;
	    TextView headerNumText;
	    CheckedLinearLayout rightFourImagesCheckedLinearLayout;
	    CheckedLinearLayout leftTwoSmallImagesCheckedLinearLayout;
	    CheckedLinearLayout rightTwoSmallImagesCheckedLinearLayout;
	}
	
	@SuppressLint("InflateParams")
	private class LiveAlbumArrayAdapter extends ArrayAdapter<IPageData.IPageContent.IChannel> {
		
		public LiveAlbumArrayAdapter(Context context, int resource,
				int textViewResourceId, List<IPageData.IPageContent.IChannel> objects) {
			super(context, resource, textViewResourceId, objects);
		}	
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	LiveAlbumViewHolder holder = null;
        	
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) 
                		getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(
                		Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.live_album_list_item_rtl : R.layout.live_album_list_item_ltr, null);
        		holder = new LiveAlbumViewHolder();
        		holder.headerText = (TextView) convertView.findViewById(R.id.header_text);
        		holder.headerNumText = (TextView) convertView.findViewById(R.id.header_num_text);
        		holder.leftBigImage = (ImageView) convertView.findViewById(R.id.leftBigImage);
        		holder.rightBigImage = (ImageView) convertView.findViewById(R.id.rightBigImage); 
        		holder.leftUpSmallImage = (ImageView) convertView.findViewById(R.id.leftUpSmallImage);
        		holder.leftBottomSmallImage = (ImageView) convertView.findViewById(R.id.leftBottomSmallImage);
        		holder.rightUpSmallImage = (ImageView) convertView.findViewById(R.id.rightUpSmallImage);
        		holder.rightBottomSmallImage = (ImageView) convertView.findViewById(R.id.rightBottomSmallImage);	
        		holder.rightFourImagesCheckedLinearLayout = (CheckedLinearLayout) convertView.findViewById(R.id.rightFourImagesCheckedLinearLayout);
        		holder.leftTwoSmallImagesCheckedLinearLayout = (CheckedLinearLayout) convertView.findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout);
        		holder.rightTwoSmallImagesCheckedLinearLayout = (CheckedLinearLayout) convertView.findViewById(R.id.rightTwoSmallImagesCheckedLinearLayout);
        		convertView.setTag(R.id.view_holder, holder);
                
            } else {
           		holder = (LiveAlbumViewHolder) convertView.getTag(R.id.view_holder);
            }
            // Set on every bind, including reuse, so a reply requested for an earlier position can
            // tell that the row now shows a different one.
            convertView.setTag(R.id.track_position, position);
            final IPageData.IPageContent.IChannel channel = getItem(position);       
            if (channel != null) {
                holder.headerText.setText(channel.getTitle());
                // Only the title is set right away; the count and pictures wait for the callback.
                // If getItem returns null, the row keeps its previous content.
                channel.getImage(getImagesCallback(holder, channel, convertView, position));
            }
            
            LayoutApplier.getInstance().applyColors(convertView);
            return convertView;
        }
		
		/**
		 * Captures the holder, channel, row and position of this particular bind for the
		 * asynchronous reply.
		 */
		private IPageData.IPageContent.IChannel.ImageCallback getImagesCallback(final LiveAlbumViewHolder holder, 
				final IPageData.IPageContent.IChannel channel, final View rootView, final int position) {
			return new IPageData.IPageContent.IChannel.ImageCallback() {

				@Override
				public void success(String[] imageUrls) {
					Integer viewPosition = (Integer) rootView.getTag(R.id.track_position);
					// Drops stale replies: if a row bound to position 3 is reused for position 10,
					// a late reply for 3 finds tag 10 and changes nothing.
					if (viewPosition == position) {						
						int photosInAlbum = 0;
						// Only live album channels report a photo count; any other channel type
						// counts as 0 and gets the empty picture.
						if (channel instanceof ILiveAlbumPageData.ILiveAlbumChannel ) {
							photosInAlbum = ((ILiveAlbumPageData.ILiveAlbumChannel) channel).getTotalPhotosNum();
			            }						
				        // The header shows the total photo count, which can exceed the number of
				        // pictures drawn.
				        holder.headerNumText.setText(String.valueOf(photosInAlbum));
				                
				        // Five or more photos read imageUrls[0] through [4], so the reply needs at
				        // least five URLs in this case; three or four photos read three URLs, and
				        // two photos read two.
				        if (photosInAlbum >= 5) {
							ImageLoader.getInstance().loadImage(holder.leftBigImage, imageUrls[0], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
							ImageLoader.getInstance().loadImage(holder.leftUpSmallImage, imageUrls[1], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
							ImageLoader.getInstance().loadImage(holder.rightUpSmallImage, imageUrls[2], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
							ImageLoader.getInstance().loadImage(holder.leftBottomSmallImage, imageUrls[3], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
							ImageLoader.getInstance().loadImage(holder.rightBottomSmallImage, imageUrls[4], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				    		holder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
				    		holder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
				    		holder.rightTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
				            holder.rightBigImage.setVisibility(View.GONE);
				            holder.leftBigImage.setVisibility(View.VISIBLE);
							CheckedLinearLayout link_layout = new CheckedLinearLayout(getActivity());   
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins(12, 12, 12, 12);
				        }
				        else if (photosInAlbum == 3 || photosInAlbum == 4) {
							// Three and four photos produce the same three-picture arrangement; a
							// fourth URL is not read.
							ImageLoader.getInstance().loadImage(holder.leftBigImage, imageUrls[0], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
							ImageLoader.getInstance().loadImage(holder.leftUpSmallImage, imageUrls[1], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				    		ImageLoader.getInstance().loadImage(holder.leftBottomSmallImage, imageUrls[2], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				    		
				    		// Each branch sets only the visibilities it names; any others keep
				    		// whatever the row's previous binding left.
				    		holder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
				    		holder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
				    		holder.rightTwoSmallImagesCheckedLinearLayout.setVisibility(View.GONE);
				            holder.leftBigImage.setVisibility(View.VISIBLE);
				            holder.rightBigImage.setVisibility(View.GONE);
				        }
				        else if (photosInAlbum == 2) {
				        	// Two photos use the left and right big images and hide the four-image
				        	// group.
				        	ImageLoader.getInstance().loadImage(holder.leftBigImage, imageUrls[0], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				    		ImageLoader.getInstance().loadImage(holder.rightBigImage, imageUrls[1], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				    		
				            holder.leftBigImage.setVisibility(View.VISIBLE);
				            holder.rightBigImage.setVisibility(View.VISIBLE);
				            holder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);	
				        }		      
				        else if (photosInAlbum == 1) {
							ImageLoader.getInstance().loadImage(holder.leftBigImage, imageUrls[0], Utils.UI.PHOTO_PLACEHOLDER_ICON_ID);
				    	    
				            holder.leftBigImage.setVisibility(View.VISIBLE);
				            holder.rightBigImage.setVisibility(View.GONE);
				            holder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
				        }
				                
				        // Zero photos show the empty_image drawable and read no URLs.
				        if ( photosInAlbum == 0 ) {
				        	holder.leftBigImage.setVisibility(View.VISIBLE);
				        	holder.leftBigImage.setImageResource(R.drawable.empty_image);
				        	holder.rightBigImage.setVisibility(View.GONE);
				                    
				            holder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
				        }
				    }
			
				}			
			};
		}
	}
	
}
