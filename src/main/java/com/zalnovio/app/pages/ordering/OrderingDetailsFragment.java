/*
 * Shows one ordering item's details and lets the user add it to the current order. onCreate takes
 * the controller's active feed item and keeps the result of cloneData, so the screen works on that
 * copy rather than the feed item itself. onCreateView binds the views, and updateUI then fills the
 * name, description, related items, price, image pager, footer and sub-options in a fixed order.
 * Tapping the footer stores the comments on the copy, adds it through the controller, sends a cart
 * usage event and pops the back stack. A share action passes the same copy to the controller.
 */
package com.zalnovio.app.pages.ordering;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.OnSizeChangedListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderingDetailsFragment extends ConduitFragment {
	final private static String LMS_HTML_TEXT_FAVORITES_SHARE_BUTTON = "{$HtmlTextFavoritesShareButton}";
	final private static String LMS_MORE_FROM_THE_SAME = "{$OrderingMoreFromTheSame}";
	final private static String LMS_READ_MORE = "{$OrderingReadMore}";
	final private static String LMS_READ_LESS = "{$OrderingReadLess}";

	/**
	 * Builds the image counter text from a 1-based position and the page count, e.g. "2/5".
	 */
	final private String INDEX_STRING_FORMAT = "%d/%d";


	private IOrderingPageData.IOrderingFeedItemData mEntry;
	private TextView mItemName;
	private TextView mItemDescription;
	private TextView mItemPrice;
	private TextView mRelatedItemsHeader;
	private OrderingFooterLayout mFooterLayout;
	private ViewPager mImagesViewPager;
	private TextView mImagesCounterView;
	/**
	 * Tracks the pager page so a tap on an image opens the gallery at that image; updateUI resets
	 * it to 0.
	 */
	private int mCurrentImageIndex;
	private View mImagesMainView;
	private View mRelatedItemsLayout;
	private TextView mReadMore;
	/**
	 * These lists are rebuilt on each image tap, one entry per gallery image.
	 */
	private ArrayList<String> mTitleArray = new ArrayList<String>();
	private ArrayList<String> mDescArray = new ArrayList<String>();
	private IOrderingController mController;

	private SubOptionsLayout mSubOptionsLayout;
	private View mRelatedItemsMainLayout;

	@SuppressLint("ValidFragment")
	public OrderingDetailsFragment(IOrderingController controller) {
		// Every method below depends on this controller, and it is only supplied here.
		mController = controller;
	};

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		pageEnvironment.addAction(new IPageEnvironment.Action.Builder()
				.setActionResponder(new IPageEnvironment.Action.ActionResponder() {
					@Override
					public void onActionPressed(IPageEnvironment.Action action) {
						// Shares mEntry, the cloned item, so the shared data reflects the
						// selections made on this screen.
						mController.executeShare(getActivity(), mEntry, true);
					}
				})
				.setActionTitle(LMS_HTML_TEXT_FAVORITES_SHARE_BUTTON, getFeedOverrideTranslation())
				.setActionId(3)
				.setActionIcon(R.drawable.share)
				.setActionPriority(1).build());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before onCreateView, so mEntry is set by the time updateUI reads it.
		IOrderingPageData.IOrderingFeedItemData currentFeedItem = mController.getActiveFeed().getCurrentFeedItem();
		mEntry = currentFeedItem.cloneData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both layouts must contain every id looked up below, because the results are cast and
		// used without null checks.
		View root = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ?
				R.layout.ordering_item_details_rtl :
				R.layout.ordering_item_details,
				container, false);

		mItemName = (TextView) root.findViewById(R.id.title);
		mItemDescription = (TextView) root.findViewById(R.id.description);
		mItemPrice = (TextView) root.findViewById(R.id.price);
		mRelatedItemsMainLayout = root.findViewById(R.id.ordering_item_related_items_main_layout);
		mRelatedItemsLayout = root.findViewById(R.id.ordering_item_related_items);
		mRelatedItemsHeader = (TextView) root.findViewById(R.id.ordering_item_details_related_items_title);
		mReadMore = (TextView) root.findViewById(R.id.read_more);
		mImagesViewPager = (ViewPager) root.findViewById(R.id.ordering_item_details_image_pager);
		mImagesCounterView = (TextView) root.findViewById(R.id.ordering_item_details_image_index);
		mSubOptionsLayout = (SubOptionsLayout) root.findViewById(R.id.sub_options_layout);
		mImagesMainView = root.findViewById(R.id.ordering_item_details_image_layout);

		updateUI(root);
		// apply layout colors
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	private void updateUI(final View root) {
		// With no entry the inflated views stay as they are and mFooterLayout is never assigned.
		if (mEntry != null) {
			mCurrentImageIndex = 0;
			populateDescription();
			// Runs after populateDescription so the size listener measures the text that was just
			// set.
			handleDescriptionSize();
			populateRelatedItems();
			populatePrice();
			populateImages();
			// Must come before populateSubOptions, because the sub-option change listener calls
			// updateFooterPrice, which uses mFooterLayout.
			displayOrderFooter(root);
			populateSubOptions(root);
		}
	}

	private void populateSubOptions(final View root) {

		// Each sub-option selection change recalculates the footer total from the entry.
		mSubOptionsLayout.populateSubOptions(mEntry, getActivity(), getFeedOverrideTranslation(), true, new SubOptionsLayout.IItemChangeListener() {
			@Override
			public void onSelectionChanged() {
				updateFooterPrice();
			}
		});

		final EditText commentsEditText = (EditText) root.findViewById(R.id.comments_edit_text);
		commentsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Waits 500 ms after the field gains focus, then scrolls the details view.
					commentsEditText.postDelayed(new Runnable() {
						@Override
						public void run() {
							ScrollView scrollView = (ScrollView) root.findViewById(R.id.details_scroll_view);
							//hack to find out the position of edit text
							View optionsLayout = root.findViewById(R.id.sub_options_layout);
							int optionsLayoutBottomX = optionsLayout.getBottom();
							int commentsViewBottomX = commentsEditText.getBottom();
							// This is a vertical offset despite the X names; e.g. an options
							// bottom of 900 and an edit text bottom of 300 scrolls to y = 600.
							int scrollToX = optionsLayoutBottomX - commentsViewBottomX;
							scrollView.scrollTo(0, scrollToX);
						}
					}, 500);
				}
			}
		});

	}

	private void updateFooterPrice() {
		// The footer shows the unit total times the quantity, e.g. 12.5 × 3 = 37.5.
		double totalPricingValue = mEntry.getTotalPricingValue();
		int quantity = mEntry.getQuantity();
		mFooterLayout.setItemTotalPriceValue(totalPricingValue * quantity, mEntry.getCurrencySign());
	}

	private void populateRelatedItems() {
		// The controller fills the related items layout, and the whole section shows only when it
		// returns true.
		if (mController.getRelatedItems(mEntry, mRelatedItemsLayout, 4, getActivity())) {
			mRelatedItemsMainLayout.setVisibility(View.VISIBLE);
			Utils.Strings.setTranslatedString(mRelatedItemsHeader, LMS_MORE_FROM_THE_SAME, getFeedOverrideTranslation());
		} else {
			mRelatedItemsMainLayout.setVisibility(View.GONE);
		}
	}

	private void populateDescription() {
		String name = mEntry.getName();
		String description = mEntry.getDescription();

		mItemName.setText(name);

		// A blank description hides the view instead of leaving an empty text block.
		if (!Utils.Strings.isBlankString(description)) {
			mItemDescription.setText(description);
			mItemDescription.setVisibility(View.VISIBLE);
		} else {
			mItemDescription.setVisibility(View.GONE);
		}
	}

	private void handleDescriptionSize(){
		final EllipsizingTextView descriptionView = (EllipsizingTextView)mItemDescription;
		// Waits for a size change so the text has a layout with a line count before it decides
		// whether to truncate.
		descriptionView.setmOnSizeChangedListener(new OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h) {
				final int maxLinesDisplay = getResources().getInteger(R.integer.ordering_item_description_lines_max);
				// While the layout is still null, the listener stays registered and tries again on
				// the next size change.
				if (null != mItemDescription.getLayout()){
					int currentLinesNum = mItemDescription.getLayout().getLineCount();
					// Only descriptions longer than the configured maximum are collapsed and get
					// the read more toggle.
					if (currentLinesNum > maxLinesDisplay){
						mItemDescription.setMaxLines(maxLinesDisplay);

						Utils.Strings.setTranslatedString(mReadMore, LMS_READ_MORE, getFeedOverrideTranslation());
						mReadMore.setVisibility(View.VISIBLE);
						mReadMore.setPadding(
								0, Utils.UI.convertDpToPx(14.0F), 0, Utils.UI.convertDpToPx(14.0F));

						mReadMore.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// The current max lines tell the state: if they equal the limit,
								// the text expands to Integer.MAX_VALUE and the label becomes read
								// less; otherwise it collapses again.
								if (maxLinesDisplay == mItemDescription.getMaxLines()){
									Utils.Strings.setTranslatedString(mReadMore, LMS_READ_LESS, getFeedOverrideTranslation());
									mItemDescription.setMaxLines(Integer.MAX_VALUE);

								} else {
									Utils.Strings.setTranslatedString(mReadMore, LMS_READ_MORE, getFeedOverrideTranslation());
									mItemDescription.setMaxLines(maxLinesDisplay);

								}
							}
						});

					} else {
						mReadMore.setVisibility(View.GONE);
					}
					// Removed after the first measurement, so later resizes, such as expanding the
					// text, do not run this again.
					descriptionView.setmOnSizeChangedListener(null);
				}
			}
		});

	}

	private void populatePrice() {
		String currencySign = mEntry.getCurrencySign();
		// A price of zero or NaN hides the price view.
		if(mEntry.getPriceValue() != 0 && !Double.isNaN(mEntry.getPriceValue())){
			mItemPrice.setVisibility(View.VISIBLE);
			// The price is cast to float before formatting, so it is formatted with float
			// precision.
			String priceStr = currencySign + Injector.getInstance().inject(ILocalization.class)
					.formatNumber((float) mEntry.getPriceValue());;
			mItemPrice.setText(priceStr);
		} else {
			mItemPrice.setVisibility(View.GONE);
		}
	}

	private void populateImages() {
		final ArrayList<String> imagesArray = mEntry.getImageGallery();

		// A null or empty gallery hides the whole image section.
		if (imagesArray == null || imagesArray.size() == 0) {
			mImagesMainView.setVisibility(View.GONE);
		}
		else {
			mImagesMainView.setVisibility(View.VISIBLE);
			OrderingImageViewPagerAdapter adapter = new OrderingImageViewPagerAdapter(getActivity(),
					imagesArray.toArray(new String[imagesArray.size()]));
			mImagesViewPager.setAdapter(adapter);
			mImagesViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}
				@Override
				public void onPageSelected(int position) {
					mCurrentImageIndex = position;
					setImagesCounterText(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			adapter.setOnImageViewClickedListener(new OrderingImageViewPagerAdapter.OnImageViewClickedListener() {
				@Override
				public void onImageViewClicked() {
					final String name = mEntry.getName();
					// Builds title and description arrays of the same length as the images: each
					// title is the item name and each description is empty.
					final String[] imagesUrl = imagesArray.toArray(new String[imagesArray.size()]);
					mTitleArray = new ArrayList<String>();
					mDescArray = new ArrayList<String>();
					int imageCount = imagesArray.size();
					for (int i = 0; i < imageCount; i++) {
						mTitleArray.add(name);
						mDescArray.add("");
					}
					String[] titles = mTitleArray.toArray(new String[mTitleArray.size()]);
					String[] descs = mDescArray.toArray(new String[mDescArray.size()]);
					Utils.Navigation.showGallery(getActivity(), mCurrentImageIndex, imagesUrl, null, titles, descs, null, null, null, mEntry.getId());
				}
			});
			// Sets the counter for the first page, because onPageSelected only fires on later page
			// changes.
			setImagesCounterText(0);
		}
	}

	private void setImagesCounterText(int position) {
		int count = mImagesViewPager.getAdapter().getCount();
		// With 0 or 1 image the counter is blank; at position 1 of 4 it reads "2/4".
		if (2 > count) { // No need for counter if there is just one image
			mImagesCounterView.setText("");
		}
		else {
			mImagesCounterView.setText(String.format(INDEX_STRING_FORMAT,
					position + 1,
					count));
		}
	}

	private void displayOrderFooter(final View root) {
		mFooterLayout = (OrderingFooterLayout) root.findViewById(R.id.ordering_footer_layout);
		mFooterLayout.setFragmentType(IOrderingController.FragmentType.ITEM_DETAILS);
		Order order = mController.getOrder(getActivity());
		// The footer gets the existing order only when it has items.
		if (order != null && !order.isEmpty()) {
			mFooterLayout.setOrder(order);
		}
		mFooterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comments are read from the sub-options layout at click time, so the latest text
				// is stored on the entry before it is added.
				String comments = mSubOptionsLayout.getComments();
				mEntry.setComments(comments);
				addItemToOrder();
				// go back
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		});
		mFooterLayout.setVisibility(View.VISIBLE);
		// The footer accepts taps only when the controller reports a supported payment provider.
		mFooterLayout.setEnabled(mController.isPaymentProviderSupported());

		updateFooterPrice();
	}

	private JSONObject getFeedOverrideTranslation() {
		return mController.getActiveFeed().getCustomTranslation();
	}

	private void addItemToOrder(){
		// The controller's return value records whether this was the first item, and it is
		// forwarded to the usage event along with the order session id.
		boolean firstItemAdded = mController.addItemToOrder(mEntry, getActivity());
		//send usage
		Order order = mController.getOrder(getActivity());
		Utils.Usages.sendCartInteractionUsage(1, order.getSessionId(),
				mController.getActiveFeed().getParentId(), mEntry.getId(), null, firstItemAdded, false, 1);
	}
}
