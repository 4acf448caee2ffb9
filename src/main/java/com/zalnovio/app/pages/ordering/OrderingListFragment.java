/*
 * Shows one level of the ordering menu as a list whose rows are either orderable items or
 * sub-categories, each drawn from a layout and its _rtl variant. processNewRowType stores a row's
 * child views in an ItemViewHolder under VIEW_HOLDER_TAG, and bindRow reads that holder back to
 * fill in the name, price, description and thumbnail. Tapping an item's add icon opens a
 * SubOptionsSelectionDialog on a copy of the item; confirming passes the copy to the controller
 * and refreshes the order footer. The header, the empty-state view and the footer read the active
 * feed and current order from the shared IOrderingController.
 */
package com.zalnovio.app.pages.ordering;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.Utils.UI;
import com.zalnovio.app.Utils.Usages;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.ordering.IOrderingController.FragmentType;
import com.zalnovio.app.pages.ordering.SubOptionsSelectionDialog.ItemActionButtonListener;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedItemData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingHeader;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

public class OrderingListFragment extends BaseListFragment<IOrderingFeedData, IOrderingFeedItemData>{

    /**
     * Header type string that marks the root level; getHeaderType also treats a null header type
     * as root.
     */
    private static final String TYPE_ROOT = "1";

    /**
     * Row type keys; getRowType returns one of these and getRowViewTypesMap maps each to its
     * layout pair.
     */
    private static final int LAYOUT_TYPE_ITEM = 0;
    private static final int LAYOUT_TYPE_CATEGORY = 1;
    /**
     * Used only as a key in getHeaderViewTypesMap, a separate map from the row types, so sharing
     * the value 1 with LAYOUT_TYPE_CATEGORY does not mix header and row layouts.
     */
    private static final int LAYOUT_TYPE_ROOT = 1;

    /**
     * Localization keys in {$...} form, resolved by Strings.setTranslatedString together with the
     * feed's override translation.
     */
    private static final String LMS_ERROR_KEEP_ORDERING = "{$OrderingErrorKeepOrdering}";

    private static final String LMS_ERROR_CATEGORY_EMPTY = "{$OrderingErrorCategoryEmpty}";

    private static final String LMS_ERROR_SORRY_NO_PRODUCTS_HERE = "{$OrderingErrorSorryNoProductsHere}";

    public static final String LMS_ERROR_NOTHING_TO_ORDER_YET = "{$OrderingErrorNothingToOrderYet}";

    public static final String LMS_ERROR_COME_BACK_SOON = "{$OrderingErrorComeBackSoon}";

    /**
     * Assigned each time getNoItemsView builds the empty-state view and null before that.
     */
    private TextView mErrorPageDesc;

    /**
     * The same object that is handed to the base constructor; this class uses it for order, feed
     * and navigation calls.
     */
    private IOrderingController mController;

    public OrderingListFragment(IOrderingController controller) {
        super(controller);
        mController = controller;
    }

    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {

    }

    @Override
    public int getRowType(IOrderingFeedItemData object, int position) {
        // Any entry that is not an item, a category for example, falls through to the category
        // layout.
        if(object.isItem()){
            return LAYOUT_TYPE_ITEM;
        }

        return LAYOUT_TYPE_CATEGORY;
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ordering_page_list_view;
    }

    @Override
    protected int getStubId() {
        return R.layout.ordering_feed_display_list;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        // Each pair holds a layout and its _rtl variant, keyed by the values getRowType returns.
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(LAYOUT_TYPE_CATEGORY, new Pair<Integer, Integer>(R.layout.ordering_page_list_category, R.layout.ordering_page_list_category_rtl));
        layouts.put(LAYOUT_TYPE_ITEM, new Pair<Integer, Integer>(R.layout.ordering_page_list_item, R.layout.ordering_page_list_item_rtl));
        return layouts;
    }

    @Override
    public boolean shouldSendItemViewUsage() {
        return false;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {

        // The holder stored on the row lets bindRow reach the child views without searching for
        // them again.
        ItemViewHolder viewHolder = new ItemViewHolder();

        viewHolder.mName = (EllipsizingTextView) rowView.findViewById(R.id.name);
        viewHolder.mImage = (ImageView) rowView.findViewById(R.id.image);
        viewHolder.mDefaultImage = (ImageView) rowView.findViewById(R.id.default_image);

        // Category rows leave price, description and add icon null, so bindRow only touches them
        // inside its isItem branch, which uses the same test as getRowType.
        if (rowType == LAYOUT_TYPE_ITEM) {
            viewHolder.mPrice = (TextView) rowView.findViewById(R.id.price);
            viewHolder.mDescription = (TextView) rowView.findViewById(R.id.description);
            viewHolder.mAddIcon = (ImageView) rowView.findViewById(R.id.add_icon);
        }

        rowView.setTag(VIEW_HOLDER_TAG, viewHolder);
    }

    @Override
    public void bindRow(View rowView, int rowType, final IOrderingFeedItemData feedItemData, int position, ViewGroup parent) {

        // The holder was attached by processNewRowType under the same tag.
        ItemViewHolder viewHolder = (ItemViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

        // Set name
        setValueIfNotEmpty(viewHolder.mName, feedItemData.getName());

        // Item related stuff
        if(feedItemData.isItem()){
            // Price
            if(feedItemData.getPriceValue() != 0 && !Double.isNaN(feedItemData.getPriceValue()) ){
                // Reached for any price that is neither zero nor NaN, negative ones included; the
                // double is narrowed to float before formatNumber, and the currency sign is put in
                // front of the result.
                viewHolder.mPrice.setVisibility(View.VISIBLE);
                String priceStr = feedItemData.getCurrencySign() +
                        Injector.getInstance().inject(ILocalization.class).formatNumber((float)feedItemData.getPriceValue());
                setValueIfNotEmpty(viewHolder.mPrice, priceStr);
            }else{
                // Visibility is set in both branches, so a reused row never keeps the price of an
                // earlier item.
                viewHolder.mPrice.setVisibility(View.GONE);
            }

            // Description
            viewHolder.mDescription.setVisibility(View.GONE);
            // The description is hidden first and shown again only when it is non-blank, which
            // resets its visibility on every bind.
            String description = feedItemData.getDescription();
            if (!Strings.isBlankString(description)) {
                viewHolder.mDescription.setText(description);
                viewHolder.mDescription.setVisibility(View.VISIBLE);
            }

            // On add clicked
            viewHolder.mAddIcon.setEnabled(mController.isPaymentProviderSupported());
            // The icon is always visible but is enabled only when the controller reports the
            // payment provider as supported.
            viewHolder.mAddIcon.setVisibility(View.VISIBLE);

            // Each bind installs a new listener that replaces the old one, so it captures the item
            // now bound to this row.
            viewHolder.mAddIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Make sure we have duplicate of the item
                    final IOrderingFeedItemData orderItem = feedItemData.cloneData();

                    // The dialog is given the copy, so sub-option choices are made on it rather
                    // than on feedItemData; the feed's override translation is used for its texts.
                    final SubOptionsSelectionDialog dialog = new SubOptionsSelectionDialog(getActivity(),
                            R.style.verificationDialogStyle, orderItem, getFeedOverrideTranslation(), false, new ItemActionButtonListener() {

                        @Override
                        public void OnAddButtonClicked() {
                            // Adds the copy that the dialog worked on, including any sub-options
                            // chosen there.
                            addItemToOrder(orderItem);
                            // Display the order footer
                            displayOrderFooter(getView());
                        }

                        @Override
                        public void OnUpdateButtonClicked() {
                            // Nothing to do
                        }

                        @Override
                        public void OnDeleteButtonClicked() {
                            // Nothing to do
                        }
                    });
                    // The dialog is sized to the height of the fragment's root view, read at click
                    // time once layout has happened.
                    int height = getView().getHeight();
                    dialog.setContainerHeight(height);
                    dialog.show();
                }
            });
        }

        // A blank thumbnail shows the default image instead; both image views are set in each
        // branch so a reused row shows exactly one of them.
        if (Strings.isBlankString(feedItemData.getThumbnailImage())) {
            viewHolder.mImage.setVisibility(View.GONE);
            viewHolder.mDefaultImage.setVisibility(View.VISIBLE);
        } else {
            ImageLoader.getInstance().loadImage(viewHolder.mImage, feedItemData.getThumbnailImage());
            viewHolder.mImage.setVisibility(View.VISIBLE);
            viewHolder.mDefaultImage.setVisibility(View.GONE);
        }

        //Display Delivery Area Pop up
        mController.displayDeliveryAreasDialog(getActivity(), false);
    }

    /**
     * The boolean returned by the controller is passed on as the firstItemAdded argument of the
     * cart usage event.
     */
    private void addItemToOrder(IOrderingFeedItemData orderItem) {
        boolean firstItemAdded = mController.addItemToOrder(orderItem, getActivity());
        // The session id and parent id are read from the controller's current order and active
        // feed at the moment the item is added.
        Usages.sendCartInteractionUsage(1, mController.getOrder(getActivity()).getSessionId(), mController.getActiveFeed().getParentId(), orderItem.getId(), null, firstItemAdded, false, 0);
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        // Both header types use the same layout pair; bindHeaderView is what makes them look
        // different.
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(0, new Pair<Integer, Integer>(R.layout.ordering_list_header, R.layout.ordering_list_header_rtl));
        layouts.put(LAYOUT_TYPE_ROOT, new Pair<Integer, Integer>(R.layout.ordering_list_header, R.layout.ordering_list_header_rtl));
        return layouts;
    }

    /**
     * For example, a header type of "1" or null gives LAYOUT_TYPE_ROOT, and any other string such
     * as "2" gives 0; getHeader() is dereferenced, so it must not be null.
     */
    @Override
    public int getHeaderType(IOrderingFeedData feedData) {
        // Category headers use type 0, the root header uses LAYOUT_TYPE_ROOT
        return (feedData.getHeader().getType() == null || feedData.getHeader().getType().equals(TYPE_ROOT)) ? LAYOUT_TYPE_ROOT : 0;
    }

    @Override
    public boolean bindHeaderView(View headerView, IOrderingFeedData feedData, int headerType) {
        TextView descriptionTextView;

        // The root header is always hidden; a category header is shown only when its description
        // is non-blank, and colors are applied only in that branch.
        if(LAYOUT_TYPE_ROOT == headerType){
            headerView.setVisibility(View.GONE);
        }else {
            IOrderingHeader header = feedData.getHeader();

            descriptionTextView = (TextView) headerView.findViewById(R.id.description);
            if (Strings.isBlankString(header.getDescription())) {
                headerView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(header.getDescription());
            }
            LayoutApplier.getInstance().applyColors(headerView);
        }
        return false;
    }

    @Override
    public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
        // Builds the empty-state view; mErrorPageDesc keeps a reference to its description text.
        View view = inflater.inflate(R.layout.ordering_no_items, parent, false);

        ImageView image = (ImageView) view.findViewById(R.id.no_items_image);
        TextView title = (TextView) view.findViewById(R.id.no_items_title);
        mErrorPageDesc = (TextView) view.findViewById(R.id.no_items_description);
        TextView keepShoppingText = (TextView) view.findViewById(R.id.keep_ordering_text);

        Strings.setTranslatedString(keepShoppingText, LMS_ERROR_KEEP_ORDERING, getFeedOverrideTranslation());

        FrameLayout keepOrderingLayout = (FrameLayout) view.findViewById(R.id.keep_ordering_layout);
        // Hidden by default; only the non-root branch below makes it visible.
        keepOrderingLayout.setVisibility(View.GONE);

        keepOrderingLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going back pops the fragment back stack, returning to the previous entry.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The same raw icon serves both the root and the category empty states.
        int iconRes = R.raw.noitems;
        IOrderingFeedData feedData = mController.getActiveFeed();

        // Root level means there is no active feed, or the feed's collection id equals its parent
        // id: collection "a" with parent "a" is root, while collection "b" with parent "a" is a
        // category.
        if ((feedData == null) ||
            (feedData.getCollectionId().equals(feedData.getParentId()))) { //on root level
            //display no items in the order string
            Strings.setTranslatedString(title, LMS_ERROR_NOTHING_TO_ORDER_YET, getFeedOverrideTranslation());
            Strings.setTranslatedString(mErrorPageDesc, LMS_ERROR_COME_BACK_SOON, getFeedOverrideTranslation());
        } else {
            keepOrderingLayout.setVisibility(View.VISIBLE);
            //display no items in the category string
            Strings.setTranslatedString(title, LMS_ERROR_SORRY_NO_PRODUCTS_HERE, getFeedOverrideTranslation());
            Strings.setTranslatedString(mErrorPageDesc, LMS_ERROR_CATEGORY_EMPTY, getFeedOverrideTranslation());
        }

        ImageLoader.getInstance().loadImage(image, iconRes);

        LayoutApplier.getInstance().applyColors(view);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must exist first, because displayOrderFooter looks up the footer and the
        // adapter view inside it.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        displayOrderFooter(root);
        return root;
    }

    /**
     * Called when the view is created and again after each add from the dialog, so it reads the
     * order again every time.
     */
    private void displayOrderFooter(View root) {
        final OrderingFooterLayout footerLayout = (OrderingFooterLayout) root.findViewById(R.id.ordering_footer_layout);
        footerLayout.setFragmentType(FragmentType.MAIN);
        //display the footer if the order isn't empty
        int visibility = View.GONE;
        // A null or empty order leaves visibility at GONE and skips both the padding and the click
        // listener.
        final Order order = mController.getOrder(getActivity());
        if (order != null && !order.isEmpty()) {
            footerLayout.setOrder(order);
            visibility = View.VISIBLE;
            /*
             * Set adapter view bottom padding to prevent list items
             * from being hidden by the ordering footer layout
             */
            View listAdapterViewContainer = root.findViewById(R.id.adapter_view);
            // Bottom padding becomes 49dp converted to pixels, while left, top and right padding
            // are kept; the GONE path leaves whatever padding the view already had.
            listAdapterViewContainer.setPadding(listAdapterViewContainer.getPaddingLeft(), listAdapterViewContainer.getPaddingTop(),
                    listAdapterViewContainer.getPaddingRight(), UI.convertDpToPx(49f));

            // Tapping the footer sends its usage event first and then asks the controller for the
            // ORDER fragment.
            footerLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    footerLayout.sendUsage();
                    mController.openNextFragment(getActivity(), FragmentType.ORDER, false);
                }
            });
        }
        footerLayout.setVisibility(visibility);

        LayoutApplier.getInstance().applyColors(footerLayout);
    }

    /**
     * Plain holder for a row's child views; price, description and add icon stay null on category
     * rows.
     */
    private static class ItemViewHolder {
        public TextView mName;
        public TextView mPrice;
        public ImageView mImage;
        public ImageView mDefaultImage;
        public TextView mDescription;
        public ImageView mAddIcon;

    }
}
