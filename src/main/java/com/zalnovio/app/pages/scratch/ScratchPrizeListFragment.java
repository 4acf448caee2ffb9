/*
 * Shows the current scratch content's prizes in a RecyclerView with a header row, one row per
 * prize and a footer terms row. initiate loads the list from the page data and attaches an adapter
 * that shares the same list object, and onCreateView then hands that list back through
 * setPrizeList. Adapter positions run 0 for the header, 1 to n for prizes and n+1 for the footer,
 * so a prize's list index is its position minus one. A row's redeem button reports usage and opens
 * the CODE fragment with that prize's image URL and index. The header action opens the CARD_INFO
 * fragment.
 */
package com.zalnovio.app.pages.scratch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;

import java.util.ArrayList;

public class ScratchPrizeListFragment extends ConduitFragment {

	private static final String LMS_SCRATCH_TERMS = "{$ScratchCard_TermsOfUse}";
	private static final String SCRATCH_PRIZE_LIST_TITLE = "{$ScratchPrizeListTitle}";
	
	private IScratchController mController;
	
	/**
	 * Assigned in onCreateView before initiate, which sets its adapter.
	 */
	private RecyclerView prizeRecycler;
	private RecyclerView.LayoutManager mLayoutManager;
	private RecyclerAdapter rAdapter;
	/**
	 * Same list object as the adapter's prizeListAdapter, since initiate passes this field to the
	 * adapter's constructor.
	 */
	private ArrayList<WinPrizeObject> prizeList;
	
	public ScratchPrizeListFragment(IScratchController controller) {
		mController = controller;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View root = inflater.inflate(R.layout.scratch_card_prize_list_ltr, container, false);
    	
    	prizeRecycler = (RecyclerView)root.findViewById(R.id.scratch_prize_recycler);
    	
    	// Must run after prizeRecycler is assigned, and before setPrizeList, which reads
    	// prizeList.
    	initiate();
    	
    	mController.getIPageData().getCurrentContent().setPrizeList(prizeList, getActivity());

    	// The layout manager is set after the adapter; the list shows as a vertical linear layout.
    	mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        prizeRecycler.setLayoutManager(mLayoutManager);
    	LayoutApplier.getInstance().applyColors(root);
    	return root;
	}
    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
		
		IPageEnvironment.Action getCardInfoAction = new IPageEnvironment.Action.Builder()
	    		.setActionResponder(new IPageEnvironment.Action.ActionResponder() {						
	    			@Override
	    			public void onActionPressed(IPageEnvironment.Action action) {
	    				// Usage is reported before navigating to the card info fragment.
	    				mController.sendClickUsage(5);
	    				mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CARD_INFO, null, -1, false,false);
	    			}
	    		})
	                .setActionId(8)
	                .setActionIcon(R.drawable.ic_action_about)
	                .setActionPriority(1)
	                .build();

	    	pageEnvironment.addAction(getCardInfoAction);
    	}
   
    
    
    private void initiate(){
    	prizeList = mController.getIPageData().getCurrentContent().getPrizeList(getActivity());
    	rAdapter = new RecyclerAdapter(prizeList);
    	prizeRecycler.setAdapter(rAdapter);
    }
    
    /**
     * Maps adapter positions to three row types. With 3 prizes, getItemCount is 5: position 0 is
     * the header, 1 to 3 show prizes at indices 0 to 2, and position 4 is the footer.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
   	 
        public static final String SCRATCH_CARD_REDEEM_NOW = "{$ScratchCardRedeemNow}";
        /**
         * List backing the content rows; its size sets the item count.
         */
        private ArrayList<WinPrizeObject> prizeListAdapter;
        
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_CONTENT = 1;
        private static final int TYPE_FOOTER = 2;
        
        
        /**
         * Header row holding the translated list title.
         */
        public class ViewHolderHeader extends ViewHolder {
        	TextView header;
        	public ViewHolderHeader(View itemView) {
                super(itemView);
                header = (TextView) itemView.findViewById(R.id.recycler_view_header);
            }
        }
        
        /**
         * Base holder with no views of its own, extended by the header, footer and content
         * holders.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
        	
            public ViewHolder(View itemView) {
                super(itemView);
            }           
        }
        
        public class ViewHolderFooter extends ViewHolder {
        	TextView footer;
        	public ViewHolderFooter(View itemView) {
                super(itemView);
                footer = (TextView) itemView.findViewById(R.id.recycler_view_footer);
            }
        }
        
        /**
         * Views of a prize row: coloured wrapper, image, description and redeem button.
         */
        public class ViewHolderContent extends ViewHolder {
            RelativeLayout prizeWrapper;
        	ImageView prizeBg;
            ImageView prizeImage;
            TextView prizeDescriptionText;
            TextView redeemBtn;
        	
            public ViewHolderContent(View itemView) {
                super(itemView);
                prizeWrapper = (RelativeLayout)itemView.findViewById(R.id.relative_gift_wrapper);
                prizeBg = (ImageView)itemView.findViewById(R.id.gift_image_bg);
            	prizeImage = (ImageView)itemView.findViewById(R.id.prize_view_circle_image);
            	prizeDescriptionText = (TextView)itemView.findViewById(R.id.prize_view_description_text);
            	redeemBtn = (TextView)itemView.findViewById(R.id.prize_view_button);
            }           
        }

        
        public RecyclerAdapter(ArrayList<WinPrizeObject> prizeObjList) {
            prizeListAdapter = prizeObjList;
        }

        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        	 LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
             View v;
             RecyclerView.ViewHolder viewHolder;
        	 switch (viewType) {
			 case TYPE_HEADER:
				v = inflater.inflate(R.layout.scratch_prize_list_header, viewGroup, false);
                viewHolder = new ViewHolderHeader(v);
				 break;
			 case TYPE_CONTENT:
				v = inflater.inflate(R.layout.scratch_prize_list_view_ltr, viewGroup, false);
                viewHolder = new ViewHolderContent(v);
				 break;
			 case TYPE_FOOTER:
	             v = inflater.inflate(R.layout.scratch_terms_of_use_recycler, viewGroup, false);
	             viewHolder = new ViewHolderFooter(v);
				 break;
			 // Any unknown view type gets a prize row.
			 default:
				v = inflater.inflate(R.layout.scratch_prize_list_view_ltr, viewGroup, false);
                viewHolder = new ViewHolderContent(v);
			}
        	 // Theme colours are applied to each new row view before binding.
        	 LayoutApplier.getInstance().applyColors(v);
             return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        	int type = getItemViewType(position);
        	switch (type) {
			case TYPE_HEADER:
				ViewHolderHeader header = ((ViewHolderHeader)viewHolder);
				header.header.setText(Injector.getInstance().inject(ILocalization.class)
						.getTranslatedString(SCRATCH_PRIZE_LIST_TITLE, mController.getIPageData().getCustomTranslation(), null));
				
				// For right-to-left layouts the header gets wrap-content params aligned to the
				// parent's right edge.
				if(Injector.getInstance().inject(IAppData.class).isRtl()) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					header.header.setLayoutParams(layoutParams);
				}
				
				break;
			case TYPE_CONTENT:
				ViewHolderContent content = ((ViewHolderContent)viewHolder);
				
				TextView red = content.redeemBtn; 
				red.setText(Injector.getInstance().
						inject(ILocalization.class).getTranslatedString(SCRATCH_CARD_REDEEM_NOW, mController.getIPageData().getCustomTranslation(), null));
	            // Shifts past the header row: position 1 reads index 0.
	            int posAdapter = position -1;
	            WinPrizeObject prize = prizeListAdapter.get(posAdapter);
            
	            red.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Passes the raw adapter position; redeemPrizeFromListWithCode
							// subtracts the header offset itself.
							redeemPrizeFromListWithCode(position);
						}
					});
	            
	            ImageLoader.getInstance().loadImage(content.prizeImage, prize.getUrl(), new ImageLoaderCallbackWrapper() {
	            	@Override
	            	public void success(String url, ImageView iv, Bitmap bm, int status) {
	            		// On success the loaded bitmap is drawn with a 500 corner radius through
	            		// Utils.UI.getRoundedCornerBitmap.
	            		iv.setImageBitmap(Utils.UI.getRoundedCornerBitmap(bm, 500.0f));
	            	}
	            });
	            content.prizeDescriptionText.setText(prize.getDescription());
	            
	            String dominantColor = prize.getDominantColor();
	            RelativeLayout prizeWrapper = content.prizeWrapper;
	            if (!Utils.Strings.isBlankString(dominantColor)) {
	            	// The wrapper background must be a GradientDrawable for this cast, and the
	            	// colour string must be in a form Color.parseColor accepts, or it throws
	            	// IllegalArgumentException.
	            	GradientDrawable drawable = (GradientDrawable) prizeWrapper.getBackground();
					drawable.setColor(Color.parseColor(dominantColor));
				}
	            else {
	            	// With no dominant colour, the background resource is cleared and a colour tag
	            	// is set before applyColors runs on the wrapper.
	            	prizeWrapper.setBackgroundResource(0);
	            	prizeWrapper.setTag("clr_contTypeA_hdlBg round_edges_2_2_0_0");
	            }
	            LayoutApplier.getInstance().applyColors(prizeWrapper);
				break;
			case TYPE_FOOTER:
				ViewHolderFooter footer = ((ViewHolderFooter)viewHolder);
				
				// Same terms link as the main page: shown underlined and clickable only when the
				// current feed item has a non-blank terms URL.
				final String cardTermsUrl = mController.getIPageData().getCurrentContent().getCurrentFeedItem().getCardTerms();
				if (!Utils.Strings.isBlankString(cardTermsUrl)) {
		        	SpannableString content1 = new SpannableString(Injector.getInstance().
		        			inject(ILocalization.class).getTranslatedString(
		        			LMS_SCRATCH_TERMS, mController.getIPageData().getCustomTranslation(), null));
		    		
		    		content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
		    		footer.footer.setText(content1);
		        			    	
		        	footer.footer.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				Utils.Navigation.openInternalBrowser(getActivity(), cardTermsUrl,
		    						true, null, null);
		    			}
		    		});
		        }
				break;

			}
        }

        @Override
        public int getItemCount() {
            // Adds the header and footer rows, so an empty prize list still yields 2 rows.
            return prizeListAdapter.size()+2;
        }

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return TYPE_HEADER;
			}
			else if (position == prizeList.size()+1) {
				return TYPE_FOOTER;
			}
			return TYPE_CONTENT;
		}
    }
    
    /**
     * Takes an adapter position, reports prize usage first, then turns the position into a list
     * index (position 2 becomes index 1) and opens the CODE fragment with that prize's image URL
     * and index.
     */
    private void redeemPrizeFromListWithCode(int position) {
    	mController.prizeInteractionUsage(1, 1);
    	position --;
    	String imgUrl = prizeList.get(position).getUrl();
    	mController.openNextFragment(getActivity(), IScratchController.ScratchFragmentType.CODE, imgUrl, position, true, false);
    }
}
