/*
 * Shows the albums of a photos page as a grid of cards, each with a title, a photo count and a
 * collage of up to five preview images that each album delivers asynchronously. onCreateView
 * builds either a standalone grid or, in multi-pane mode, a grid inflated into a list pane beside
 * a detail pane. It fills the grid from the page data's channel list and forwards taps to the
 * shared controller. The multi-pane flag has to be set through setMultiPaneDisplay before
 * onCreateView runs, because the view tree, the item tags and the click filtering all read it.
 * onResume runs onConfigurationChanged, which sets the column count, spacing and pane weights for
 * the current orientation.
 */
package com.zalnovio.app.pages.photos;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.UI;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageContent.IChannel;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.CheckedLinearLayout;

import java.util.List;

public class PhotosGridFragment extends ConduitFragment implements IMultiPaneSupport {
    
    /**
     * Supplies the page data and the active album index, and receives album selections; both the
     * click listener and the delayed reselect call into it.
     */
    private IPhotosController mController;
    
    /**
     * Read by onCreateView, getView, onConfigurationChanged and the click listener; changing it
     * after the view exists leaves the built tree in the old mode.
     */
    private boolean mIsMultiPane;
    
    /**
     * Space-separated tag strings put on views before LayoutApplier.applyColors runs over them;
     * this one marks the list pane container in multi-pane mode.
     */
    private static final String BG_TAG="clr_appGeneral_bg clr_contTypeB_fullPage4_bg clr_contTypeB_sideAlbums_bg";
    private static final String DEVICE_ITEM_BG_TAG="clr_contTypeB_bg";
    /**
     * Multi-pane item tag, placed on the inner checked layout rather than on the item root.
     */
    private static final String TABLET_ITEM_BG_TAG="clr_contTypeB_sideAlbums_item_bg clr_contTypeB_sideAlbums_item_brdr";
    
    /**
     * Pane weights divided by their sum: in landscape 1+3=4 gives the list 1/4 of the row and
     * details 3/4.
     */
    private final int LIST_LAND_WEIGHT=1;
    private final int DETAILS_LAND_WEIGHT=3;
    
    /**
     * In portrait 1+2=3 gives the list 1/3 and details 2/3.
     */
    private final int LIST_PORT_WEIGHT=1;
    private final int DETAILS_PORT_WEIGHT=2;
    
    public PhotosGridFragment(IPhotosController controller){
        mController=controller;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        IPhotosPageData mPageData;

        View root;
        
        // Multi-pane: the pane layout is picked by text direction, then the grid layout is swapped
        // into its ViewStub.
        if(mIsMultiPane){
            root=inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.page_list_pane_view_rtl : R.layout.page_list_pane_view_ltr, container, false);
            
            ViewStub stub = (ViewStub) root.findViewById(R.id.feed_layout_stub);
            stub.setLayoutResource(R.layout.photos_page_multi_albums_grid);
            // This id on the inflated grid layout is what onConfigurationChanged later looks up as
            // the list pane so it can reweight it.
            stub.setInflatedId(R.id.list_linearlayout_container);
            stub.inflate();
            root.findViewById(R.id.list_linearlayout_container).setTag(BG_TAG);
        }else{
            root=inflater.inflate(R.layout.photos_page_multi_albums_grid, container, false);
        }
        
        mPageData=mController.getIPageData();
        
        // getView inflates its own item layout, so the layout id passed to the super constructor
        // is not used for rendering; each channel from getContentsTitle() becomes one card.
        PhotosArrayAdapter mDataAdapter=new PhotosArrayAdapter(getActivity(), Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.photos_page_item_multi_albums_rtl : R.layout.photos_page_item_multi_albums, 0, mPageData.getContentsTitle());
        
        final GridView photosAlbumsContainer=(GridView)root.findViewById(R.id.photos_page_albums_container);
        photosAlbumsContainer.setAdapter(mDataAdapter);
        
        photosAlbumsContainer.setOnItemClickListener(new OnItemClickListener(){
            
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap on the album already active in multi-pane mode is ignored, unless the view
                // is null; the delayed reselect passes a null view, so it still reaches the
                // controller even when the index equals the active one.
                if(!isMultiPaneDisplay() || mController.getActiveFeedIndex()!=position || v==null) mController.onPhotosAlbumSelected(getActivity(), position);
            }
            
        });
        
        // Runs after BG_TAG is set on the list container, so the tag is already in place when
        // colors are applied.
        LayoutApplier.getInstance().applyColors(root);
        
        if(mIsMultiPane){
            // With single choice, performItemClick also marks the clicked position as checked in
            // the grid.
            photosAlbumsContainer.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            // Re-select the active album shortly after the grid is laid out
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    // A negative index skips the click; for index 2 the third card becomes checked
                    // and, because the view is null, onPhotosAlbumSelected(activity, 2) runs. The
                    // Handler posts on the looper of the thread that ran onCreateView.
                    int index=mController.getActiveFeedIndex();
                    if(index>=0){
                        photosAlbumsContainer.performItemClick(null, index, 0l);
                    }
                }
                
            }, 30);
        }
        
        return root;
    }
    
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        View root = this.getView();
        if (root != null) {
            View container = root.findViewById(R.id.photos_page_albums_container);
            if (configuration != null) {
                // Assumes the root contains the grid; each branch below calls methods on it.
                GridView mGrid=(GridView)container;
                switch (configuration.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    if(mIsMultiPane){
                        View listContainer;
                        View detailsContainer;
                        // Both panes exist only in the pane layout, and their shared parent is
                        // cast to LinearLayout so the weights can be set.
                        if (this.getView() != null && (listContainer = this.getView().findViewById(R.id.list_linearlayout_container)) != null
                                && (detailsContainer = this.getView().findViewById(R.id.page_detail_container)) != null) {
                            
                            if (listContainer.getParent() != null) {
                                LinearLayout parent = (LinearLayout) listContainer.getParent();
                                // The weight sum equals the two weights, so together they split
                                // the whole row.
                                parent.setWeightSum(LIST_LAND_WEIGHT + DETAILS_LAND_WEIGHT);

                                LinearLayout.LayoutParams detailsLP = (LinearLayout.LayoutParams) detailsContainer.getLayoutParams();
                                detailsLP.weight = DETAILS_LAND_WEIGHT;

                                LinearLayout.LayoutParams listLP = (LinearLayout.LayoutParams) listContainer.getLayoutParams();
                                listLP.weight = LIST_LAND_WEIGHT;
                            }
                        }
                        // The multi-pane list stays at one column in both orientations.
                        mGrid.setNumColumns(1);
                    }else{
                        // Standalone landscape: two columns, 10 dp gaps and 10/15/10/0 dp padding;
                        // clipToPadding false lets cards scroll through the padding instead of
                        // being cut off at its edge.
                        mGrid.setNumColumns(2);
                        mGrid.setPadding(UI.convertDpToPx(10), UI.convertDpToPx(15), UI.convertDpToPx(10), 0);
                        mGrid.setClipToPadding(false);
                        mGrid.setVerticalSpacing(UI.convertDpToPx(10));
                        mGrid.setHorizontalSpacing(UI.convertDpToPx(10));
                    }
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    if(mIsMultiPane){
                        View listContainer;
                        View detailsContainer;
                        if (this.getView() != null && (listContainer = this.getView().findViewById(R.id.list_linearlayout_container)) != null
                                && (detailsContainer = this.getView().findViewById(R.id.page_detail_container)) != null) {
                            
                            if (listContainer.getParent() != null) {
                                LinearLayout parent = (LinearLayout) listContainer.getParent();
                                parent.setWeightSum(LIST_PORT_WEIGHT + DETAILS_PORT_WEIGHT);

                                LinearLayout.LayoutParams detailsLP = (LinearLayout.LayoutParams) detailsContainer.getLayoutParams();
                                detailsLP.weight = DETAILS_PORT_WEIGHT;

                                LinearLayout.LayoutParams listLP = (LinearLayout.LayoutParams) listContainer.getLayoutParams();
                                listLP.weight = LIST_PORT_WEIGHT;
                            }
                        }
                        mGrid.setNumColumns(1);
                    }else{
                        // Standalone portrait keeps the same spacing but uses one column, so
                        // rotating back from landscape resets the count.
                        mGrid.setNumColumns(1);
                        mGrid.setPadding(UI.convertDpToPx(10), UI.convertDpToPx(15), UI.convertDpToPx(10), 0);
                        mGrid.setClipToPadding(false);
                        mGrid.setVerticalSpacing(UI.convertDpToPx(10));
                        mGrid.setHorizontalSpacing(UI.convertDpToPx(10));
                    }
                    break;
                }
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // onCreateView sets no columns, spacing or weights, so this call applies them for the
        // current configuration each time the fragment resumes.
        onConfigurationChanged(this.getResources().getConfiguration());
        
    }

    /**
     * A non-blank value makes the view VISIBLE and, for a TextView, sets it as the text; a blank
     * value hides the view with GONE. It returns the view only when the view is shown and null
     * otherwise; a view that is not a TextView only has its visibility changed.
     */
    protected static View setValueIfNotEmpty(View view, String value) {
        if (view != null) {
            if (!Utils.Strings.isBlankString(value)) {
                view.setVisibility(View.VISIBLE);
                if (view instanceof TextView) {
                    ((TextView)view).setText(value);
                }
                return view;
            } else {
                view.setVisibility(View.GONE);
            }
        }
        return null;
    }
    
    /**
     * Turns each channel into a card and reuses recycled views through a holder stored under the
     * R.id.view_holder key.
     */
    private class PhotosArrayAdapter extends ArrayAdapter<IPageData.IPageContent.IChannel> {

        public PhotosArrayAdapter(Context context, int resource, int textViewResourceId, List<IChannel> objects) {
            super(context, resource, textViewResourceId, objects);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PhotosAlbumViewHolder photosAlbumViewHolder;
            // A new view gets its layout inflated, child views cached and a tag that depends on
            // the mode; a recycled view only has its holder read back.
            if(convertView == null){
                LayoutInflater li = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                convertView = li.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.photos_page_item_multi_albums_rtl : R.layout.photos_page_item_multi_albums, null);
                if(!isMultiPaneDisplay()){
                    // The color tag uses the default tag slot while the holder and the position
                    // use keyed tags, so none of them overwrites another.
                    convertView.setTag(DEVICE_ITEM_BG_TAG);
                }else{
                    convertView.findViewById(R.id.rootFirstChildCheckedLinearLayout).setTag(TABLET_ITEM_BG_TAG);
                }
                photosAlbumViewHolder = new PhotosAlbumViewHolder();
                photosAlbumViewHolder.mQuery = new AQuery(convertView);

                photosAlbumViewHolder.leftBigImage = (ImageView)convertView.findViewById(R.id.leftBigImage); 
                photosAlbumViewHolder.rightBigImage = (ImageView)convertView.findViewById(R.id.rightBigImage);
                photosAlbumViewHolder.leftUpSmallImage = (ImageView)convertView.findViewById(R.id.leftUpSmallImage); 
                photosAlbumViewHolder.leftBottomSmallImage = (ImageView)convertView.findViewById(R.id.leftBottomSmallImage); 
                photosAlbumViewHolder.rightUpSmallImage = (ImageView)convertView.findViewById(R.id.rightUpSmallImage); 
                photosAlbumViewHolder.rightBottomSmallImage = (ImageView)convertView.findViewById(R.id.rightBottomSmallImage);
                photosAlbumViewHolder.leftTwoSmallImagesCheckedLinearLayout = (CheckedLinearLayout)convertView.findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout);
                photosAlbumViewHolder.rightFourImagesCheckedLinearLayout = (CheckedLinearLayout)convertView.findViewById(R.id.rightFourImagesCheckedLinearLayout);
                photosAlbumViewHolder.headerText = (TextView) convertView.findViewById(R.id.header_text);
                photosAlbumViewHolder.headerNumText = (TextView) convertView.findViewById(R.id.header_num_text);
                
                // Title and count sit at opposite edges, mirrored for right-to-left text.
                if (Injector.getInstance().inject(IAppData.class).isRtl()) {
                  photosAlbumViewHolder.headerText.setGravity(Gravity.RIGHT);
                  photosAlbumViewHolder.headerNumText.setGravity(Gravity.LEFT);
                } else {
                  photosAlbumViewHolder.headerText.setGravity(Gravity.LEFT);
                  photosAlbumViewHolder.headerNumText.setGravity(Gravity.RIGHT);
                }
                
                convertView.setTag(R.id.view_holder, photosAlbumViewHolder);
                // Colors are applied once per inflated view, after its tag is set; recycled views
                // keep them.
                LayoutApplier.getInstance().applyColors(convertView);
            }else{
                photosAlbumViewHolder = (PhotosAlbumViewHolder)convertView.getTag(R.id.view_holder);
            }
            final View root = convertView;
            IPageData.IPageContent.IChannel channel = getItem(position);
            
            // Records which position this view now shows, so the async image callback can tell
            // whether the view has been reused since.
            root.setTag(R.id.track_position, position);
            
            // Stays -1 for a channel that is not a photo channel, which has no count.
            int photosCount = -1;
            
            if(channel instanceof IPhotosPageData.IPhotoChannel)
                photosCount = ((IPhotosPageData.IPhotoChannel)channel).getTotalPhotosNum();
                
            // Resets to a single-image layout before images arrive, so a recycled view does not
            // keep the previous album's collage shape.
            photosAlbumViewHolder.leftBigImage.setVisibility(View.VISIBLE);
            photosAlbumViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
            
            // The callback can run after this view has been rebound to another position, which is
            // why it reads the tags back from root.
            channel.getImage(new IChannel.ImageCallback() {

                @Override
                public void success(String [] imageUrls) {
                    Integer viewPosition = (Integer) root.getTag(R.id.track_position);
                    
                    PhotosAlbumViewHolder photosViewHolder = (PhotosAlbumViewHolder) root.getTag(R.id.view_holder);
                    // Updates only if root still shows this position: if the view was scrolled
                    // away and rebound to position 9, a callback for position 4 stops here. The
                    // tag is always set before getImage, so viewPosition is present.
                    if (position == viewPosition.intValue()) {
                        // Count, title and images are all set again inside this position check, so
                        // they stay consistent with each other.
                        int photosCount = -1;
                        IPageData.IPageContent.IChannel channel = getItem(position);
                        if(channel instanceof IPhotosPageData.IPhotoChannel)
                            photosCount = ((IPhotosPageData.IPhotoChannel)channel).getTotalPhotosNum();
                        
                        if(photosCount < 0){
                            photosViewHolder.headerNumText.setVisibility(View.INVISIBLE);
                        } else {
                            setValueIfNotEmpty(photosViewHolder.headerNumText, Injector.getInstance().inject(ILocalization.class).formatNumber(photosCount));
                        }
                        
                        setValueIfNotEmpty(photosViewHolder.headerText, channel.getTitle());
                        
                        int feedItemsListSize = 0;
                        if (imageUrls != null) feedItemsListSize = imageUrls.length;
                       
                        if (imageUrls != null) {
                            
                            // Collage by URL count: five or more fill indexes 0–4 (big left, two
                            // small left, two small right); with 7 URLs only the first five load.
                            if(feedItemsListSize >= 5){
                                ImageLoader.getInstance().loadImage(photosViewHolder.leftBigImage, imageUrls[0], UI.PHOTO_PLACEHOLDER_ICON_ID);                
                                ImageLoader.getInstance().loadImage(photosViewHolder.leftUpSmallImage, imageUrls[1], UI.PHOTO_PLACEHOLDER_ICON_ID);
                                ImageLoader.getInstance().loadImage(photosViewHolder.leftBottomSmallImage, imageUrls[2], UI.PHOTO_PLACEHOLDER_ICON_ID);
                                ImageLoader.getInstance().loadImage(photosViewHolder.rightUpSmallImage, imageUrls[3], UI.PHOTO_PLACEHOLDER_ICON_ID);
                                ImageLoader.getInstance().loadImage(photosViewHolder.rightBottomSmallImage, imageUrls[4], UI.PHOTO_PLACEHOLDER_ICON_ID);
                                
                                photosViewHolder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
                                photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
                                photosViewHolder.rightBigImage.setVisibility(View.GONE);
                            }else if(feedItemsListSize == 3 || feedItemsListSize == 4){
                                ImageLoader.getInstance().loadImage(photosViewHolder.leftBigImage, imageUrls[0], UI.PHOTO_PLACEHOLDER_ICON_ID);                
                                ImageLoader.getInstance().loadImage(photosViewHolder.rightUpSmallImage, imageUrls[1], UI.PHOTO_PLACEHOLDER_ICON_ID);
                                ImageLoader.getInstance().loadImage(photosViewHolder.rightBottomSmallImage, imageUrls[2], UI.PHOTO_PLACEHOLDER_ICON_ID);
                                
                                photosViewHolder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.GONE);
                                photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
                                photosViewHolder.rightBigImage.setVisibility(View.GONE);
                            }else if(feedItemsListSize == 2){
                                ImageLoader.getInstance().loadImage(photosViewHolder.leftBigImage, imageUrls[0], UI.PHOTO_PLACEHOLDER_ICON_ID);
                                ImageLoader.getInstance().loadImage(photosViewHolder.rightBigImage, imageUrls[1], UI.PHOTO_PLACEHOLDER_ICON_ID);

                                photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
                                photosViewHolder.rightBigImage.setVisibility(View.VISIBLE);
                            }else if(feedItemsListSize == 1){
                                ImageLoader.getInstance().loadImage(photosViewHolder.leftBigImage, imageUrls[0], UI.PHOTO_PLACEHOLDER_ICON_ID);
                                
                                photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
                                photosViewHolder.rightBigImage.setVisibility(View.GONE);
                            }
                        }
                        // A null or empty array ends here with the default layout and no load
                        // call.
                        if(feedItemsListSize == 0){
                            photosViewHolder.leftBigImage.setVisibility(View.VISIBLE);
                            photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
                        }
                    }
                }
            
            });
            
            // The header is filled right away so the card shows its title and count before the
            // images arrive.
            setValueIfNotEmpty(photosAlbumViewHolder.headerText, channel.getTitle());
            
            if(photosCount < 0){
                // INVISIBLE rather than GONE keeps the count's space in the layout.
                photosAlbumViewHolder.headerNumText.setVisibility(View.INVISIBLE);
            } else {
                setValueIfNotEmpty(photosAlbumViewHolder.headerNumText, Injector.getInstance().inject(ILocalization.class).formatNumber(photosCount));
            }
            return convertView;
        }
    
    }
    
    /**
     * Child views of one card, looked up once per inflation and reused while the view is recycled.
     */
    private static class PhotosAlbumViewHolder{
        AQuery mQuery;
        ImageView leftBigImage;
        ImageView rightBigImage;
        ImageView leftUpSmallImage; 
        ImageView leftBottomSmallImage;
        ImageView rightUpSmallImage; 
        ImageView rightBottomSmallImage;
        CheckedLinearLayout leftTwoSmallImagesCheckedLinearLayout;
        CheckedLinearLayout rightFourImagesCheckedLinearLayout;
        TextView headerText;
        TextView headerNumText;
    }

    @Override
    public boolean isMultiPaneDisplay() {
        return mIsMultiPane;
    }

    @Override
    public void setMultiPaneDisplay(boolean multiPaneDisplay) {
        mIsMultiPane=multiPaneDisplay;
    }
   
}
