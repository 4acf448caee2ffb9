/*
 * Shows the current order as a list, with its total, a minimum-order note and a checkout footer.
 * onCreateView loads the order from the controller and hands it to an OrderAdapter, whose total is
 * passed to onPriceUpdate. onPriceUpdate writes that total and the feed's shipping price onto the
 * order. Tapping a row opens a sub-options dialog on a cloned item: delete removes the row from
 * the order, and update copies comments, quantity and sub-options back onto the original. Both
 * refresh the adapter and the checkout state. Checkout goes to delivery options when pickup is
 * allowed, and to delivery details otherwise.
 */
package com.zalnovio.app.pages.ordering;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.utils.KeyboardListenerManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OrderingDisplayOrderFragment extends ConduitFragment implements OrderAdapter.OrderViewHolder.OnOrderClickListener {
    private final String TAG = getClass().getSimpleName();

    private RecyclerView mRecyclerView;
    private OrderAdapter mOrderAdapter;
    private OrderingFooterLayout mCheckoutButton;
    private String mCurrencySign;

    private TextView mTotal;
    private View mBottomLayout;
    private IOrderingController mController;
    private TextView mMinimumOrderView;
    private Order mOrder;
    private TextView mTotalTitle;

    @SuppressLint("ValidFragment")
    public OrderingDisplayOrderFragment(IOrderingController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate((Injector.getInstance().inject(IAppData.class).isRtl() ?
                        R.layout.ordering_display_order_layout_rtl :
                        R.layout.ordering_display_order_layout),
                container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.order_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // The order is used straight away, so the controller must return a non-null order here.
        mOrder = mController.getOrder(getActivity());
        mCurrencySign = mOrder.getCurrencySign();
        mOrderAdapter = new OrderAdapter(mController, this, mCurrencySign, getFeedOverrideTranslation(), mOrder);
        mRecyclerView.setAdapter(mOrderAdapter);

        mBottomLayout = v.findViewById(R.id.bottom_layout);
        mTotalTitle = (TextView) v.findViewById(R.id.order_total_title);
        Utils.Strings.setTranslatedString(mTotalTitle, "{$OrderingTotal}", getFeedOverrideTranslation());

        mTotal = (TextView) v.findViewById(R.id.order_total_value);

        // mTotal is looked up before this call because onPriceUpdate writes to it.
        final float totalPrice = mOrderAdapter.calculateTotalPrice();
        onPriceUpdate(totalPrice);

        mMinimumOrderView = (TextView) v.findViewById(R.id.minimum_order_title);
        IOrderingPageData.IOrderingFeedData activeFeed = mController.getActiveFeed();
        if (null != activeFeed) {
            final double minimumOrder = activeFeed.getMinimumOrder();
            // The minimum-order text is set only for a positive minimum. If formatting throws, it
            // falls back to String.valueOf, e.g. "25.0".
            if (minimumOrder > 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                String currencySign = mCurrencySign;
                String minimumOrderStr = String.valueOf(minimumOrder);
                try {
                    minimumOrderStr = Injector.getInstance().inject(ILocalization.class).formatNumber((float) minimumOrder, "###,###,###,###,###.00");
                } catch (Exception e) {
                    Utils.Log.e(TAG, "failed to format minimum value", e);
                }
                params.put("amount", currencySign + minimumOrderStr);

                // The amount is passed as the "amount" parameter, with no feed translation
                // override, unlike the other strings here.
                Utils.Strings.setTranslatedString(mMinimumOrderView, "{$OrderingMinimumOrderTitle}", null, params);
            }
        }

        mCheckoutButton = (OrderingFooterLayout) v.findViewById(R.id.ordering_footer_layout);
        // Needs mMinimumOrderView and mCheckoutButton already found, since it toggles both.
        enableCheckoutButton();
        mCheckoutButton.setOrder(mOrder);
        mCheckoutButton.setFragmentType(IOrderingController.FragmentType.ORDER);
        mCheckoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckoutSelected();
            }
        });

        LayoutApplier.getInstance().applyColors(v);

        addOnSizeChangeListener();

        return v;
    }

    /**
     * While the soft keyboard is shown, the bottom layout is hidden. The listener is registered
     * under the activity's simple class name.
     */
    private void addOnSizeChangeListener() {
        KeyboardListenerManager.getInstance().addSoftKeyboardListener(new KeyboardListenerManager.SoftKeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                mBottomLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyBoardShown() {
                mBottomLayout.setVisibility(View.GONE);
            }
        }, getActivity().getClass().getSimpleName());
    }

    @Override
    public void onOrderItemSelected(final IOrderingPageData.IOrderingFeedItemData feedItemData, final int position) {
        // The dialog edits a clone, so the original row changes only when Update copies the fields
        // back.
        final IOrderingPageData.IOrderingFeedItemData orderItem = feedItemData.cloneData();
        final SubOptionsSelectionDialog subOptionsSelectionDialog = new SubOptionsSelectionDialog(
                getActivity(),
                R.style.verificationDialogStyle,
                orderItem,
                getFeedOverrideTranslation(),
                true,
                new SubOptionsSelectionDialog.ItemActionButtonListener() {
                    @Override
                    public void OnAddButtonClicked() {
                    }

                    @Override
                    public void OnDeleteButtonClicked() {
                        ArrayList<IOrderingPageData.IOrderingFeedItemData> orderItems = mOrder.getOrderItems();
                        // Removes by adapter position, so the position must still match the index
                        // in the order's item list.
                        orderItems.remove(position);
                        boolean isEmptyOrder = orderItems.isEmpty();
                        //send usage
                        sendCartInteractionUsage(feedItemData, 2, isEmptyOrder);

                        // Emptying the order deletes it and opens the deleted-order screen; the
                        // adapter and button are still refreshed afterwards.
                        if (isEmptyOrder) {
                            mController.deleteOrder(getActivity());
                            mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELETED_ORDER, false);
                        }

                        mOrderAdapter.onItemChanged();
                        enableCheckoutButton();
                    }

                    @Override
                    public void OnUpdateButtonClicked() {
                        //ITEM UPDATE
                        feedItemData.setComments(orderItem.getComments());
                        feedItemData.setQuantity(orderItem.getQuantity());
                        feedItemData.setSubOptions(orderItem.getSubOptions());
                        mOrderAdapter.onItemChanged();
                        //send usage
                        sendCartInteractionUsage(feedItemData, 3, false);
                        enableCheckoutButton();
                    }
                }
        );

        subOptionsSelectionDialog.show();
    }

    private void enableCheckoutButton() {
        // Checkout is enabled only when the minimum is reached and the payment provider is
        // supported; otherwise the minimum-order note is shown.
        boolean reachedMinimumOrder = mOrderAdapter.isReachedMinimumOrder();
        mCheckoutButton.setFooterEnabled(mController.isPaymentProviderSupported() && reachedMinimumOrder);
        if (reachedMinimumOrder) {
            mMinimumOrderView.setVisibility(View.GONE);
        }
        else {
            mMinimumOrderView.setVisibility(View.VISIBLE);
        }
    }

    private void sendCartInteractionUsage(IOrderingPageData.IOrderingFeedItemData feedItemData, int usageType, boolean isEmptyOrder){
        String orderSessionId = mOrder.getSessionId();
        String catalogId = mController.getActiveFeed().getParentId();
        String itemId = feedItemData.getId();
        Utils.Usages.sendCartInteractionUsage(usageType, orderSessionId, catalogId, null,
                itemId, false, isEmptyOrder, -1);
    }

    public void onCheckoutSelected() {
        mCheckoutButton.sendUsage();
        if (mController.getActiveFeed().isAllowPickup()) {
            mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_OPTIONS, false);
        }
        else {
            mController.openNextFragment(getActivity(), IOrderingController.FragmentType.DELIVERY_DETAILS, false);
        }
    }

    @Override
    public void onPriceUpdate(float totalPrice) {
        // Besides showing the total, this stores the total and the feed's shipping price as the
        // delivery fee on the order, so the order carries both values.
        mTotal.setText(mCurrencySign + Injector.getInstance().inject(ILocalization.class).formatNumber(totalPrice, "###,###,###,###,###.##"));
        mOrder.setTotalPrice(totalPrice);
        mOrder.setDeliveryFee(mController.getActiveFeed().getShippingPrice());
    }

    private JSONObject getFeedOverrideTranslation() {
        return mController.getActiveFeed().getCustomTranslation();
    }

}
