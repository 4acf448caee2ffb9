/*
 * Shows the customer's contact details and the order's cost breakdown for the ordering flow, and
 * offers an edit button and a back-to-order link. The constructors only inflate the layout.
 * Nothing is filled in until setSources supplies the controller, activity and fragment; that call
 * runs displayPersonalDetails, which first calls displayDeliveryDetails and then sets every title,
 * amount and click handler. The order and personal details are read from the controller, not held
 * by the panel. Edit launches the details activity for a result through the fragment, and back
 * clears the payment provider and asks the controller for the order fragment.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;

public class OrderingDeliveryDetailsPanel extends RelativeLayout {
    /**
     * Translation keys in the {$...} form, resolved through Utils.Strings when the panel is
     * filled.
     */
    private static final String LMS_DELIVERY_DETAILS = "{$OrderingDeliveryDetails}";
    private static final String LMS_ORDER_DETAILS = "{$OrderingOrderDetails}";
    private static final String LMS_BACK_TO_ORDER = "{$OrderingBackToOrder}";

    private IOrderingController mController;
    private Fragment mFragment;
    private FragmentActivity mActivity;

    public OrderingDeliveryDetailsPanel(final Context context) {
        super(context);
        buildLayout();
    }

    public OrderingDeliveryDetailsPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public OrderingDeliveryDetailsPanel(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        buildLayout();
    }

    /**
     * Must be called before the panel shows any data, since the constructors leave every text
     * unset. The stored activity and fragment are used later by the click listeners, so they need
     * to be non-null by the time a button is pressed. Calling it again re-reads the controller and
     * rebinds every view and listener.
     */
    public void setSources(IOrderingController controller, FragmentActivity activity, Fragment mFragment) {
        this.mController = controller;
        this.mActivity = activity;
        this.mFragment = mFragment;
        displayPersonalDetails();
    }

    private void buildLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // In edit mode the Injector is not consulted and the default layout is used. Otherwise the
        // app's RTL flag picks the mirrored layout.
        inflater.inflate(isInEditMode() ? R.layout.ordering_delivery_details_panel :
                Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_delivery_details_panel_rtl : R.layout.ordering_delivery_details_panel, this);
    }

    /**
     * Does nothing while no controller is set. The order returned by the controller is used
     * without a null check, so the controller must have an order by now.
     */
    private void displayPersonalDetails() {
        if (mController != null) {
            displayDeliveryDetails();
            final Order order = mController.getOrder(getContext());

            final TextView deliveryDetailsTitleView = (TextView) findViewById(R.id.delivery_details_title);
            Utils.Strings.setTranslatedString(deliveryDetailsTitleView, LMS_DELIVERY_DETAILS, null);

            final TextView orderDetailsTitleView = (TextView) findViewById(R.id.order_details_title);
            Utils.Strings.setTranslatedString(orderDetailsTitleView, LMS_ORDER_DETAILS, null);

            //order total
            final TextView subTotalTitle = (TextView) findViewById(R.id.order_total_title);
            Utils.Strings.setTranslatedString(subTotalTitle, "{$OrderingSubTotal}", null);

            //tax
            final TextView taxTitle = (TextView) findViewById(R.id.tax_title);
            Utils.Strings.setTranslatedString(taxTitle, "{$OrderingTax}", null);

            //delivery fee
            final View deliveryFeeLayout = findViewById(R.id.delivery_fee_layout);
            // Take-away orders hide the whole delivery fee row, but the fee value below is still
            // written into the hidden view.
            if (order.isTakeAway()){
                deliveryFeeLayout.setVisibility(GONE);
            }else {
                deliveryFeeLayout.setVisibility(VISIBLE);

                final TextView deliveryFeeTitle = (TextView) findViewById(R.id.delivery_fee_title);
                Utils.Strings.setTranslatedString(deliveryFeeTitle, "{$OrderingDeliveryFee}", null);
            }

            //tip
            final TextView tipTitle = (TextView) findViewById(R.id.tip_title);
            Utils.Strings.setTranslatedString(tipTitle, "{$OrderingTip}", null);

            //total
            final TextView  totalTitle = (TextView) findViewById(R.id.total_title);
            Utils.Strings.setTranslatedString(totalTitle, "{$OrderingTotal}", null);

            Order.OrderDetails orderDetails = order.getOrderDetails();
            // The amounts are only written when order details exist; otherwise the value views
            // keep whatever text the layout gave them.
            if (orderDetails != null){
                final TextView subTotalValueView = (TextView) findViewById(R.id.order_total_value);
                subTotalValueView.setText(orderDetails.getSubTotal());

                final TextView taxValueView = (TextView) findViewById(R.id.tax_value);
                taxValueView.setText(orderDetails.getTax());

                final TextView deliveryFeeValueView = (TextView) findViewById(R.id.delivery_fee_value);
                deliveryFeeValueView.setText(orderDetails.getDeliveryFee());

                final TextView tipValueView = (TextView) findViewById(R.id.tip_value);
                tipValueView.setText(orderDetails.getTipValue());

                final TextView totalValueView = (TextView) findViewById(R.id.total_value);
                // The total is the only amount that receives the take-away flag, so it is the one
                // value whose result can depend on the mode.
                totalValueView.setText(orderDetails.getTotal(order.isTakeAway()));
            }

            final View editDetailsButton = findViewById(R.id.edit_details);
            // Personal details and the order are fetched again at click time, not taken from this
            // bind, so the activity receives the current controller state. The active feed is used
            // without a null check.
            editDetailsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent pageIntent = new Intent(getContext(), OrderingDeliveryDetailsActivity.class);
                    final IOrderingPageData.IOrderingFeedData activeFeed = mController.getActiveFeed();
                    final String deliveryAreas = activeFeed.getDeliveryAreas();
                    final String deliveryHours = activeFeed.getDeliveryHours();
                    // The title extra is null when the controller has no page data.
                    final String pageTitle = (mController.getIPageData() != null) ? mController.getIPageData().getLabel() : null;
                    pageIntent.putExtra("page_title", pageTitle);
                    pageIntent.putExtra("PersonalDetails", mController.getPersonalDetails(getContext()));
                    pageIntent.putExtra("Order", mController.getOrder(getContext()));
                    pageIntent.putExtra("DeliveryAreas", deliveryAreas);
                    pageIntent.putExtra("DeliveryHours", deliveryHours);
                    // Started through the fragment with request code 0, so the result goes to that
                    // fragment's onActivityResult.
                    mFragment.startActivityForResult(pageIntent, 0);
                }
            });

            final TextView backToOrderView = (TextView) findViewById(R.id.back_to_order);
            Utils.Strings.setTranslatedString(backToOrderView, LMS_BACK_TO_ORDER, null);
            backToOrderView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mController != null) {
                        // Clears the payment provider on the order captured when the panel was
                        // bound, before the controller switches to the ORDER fragment.
                        order.clearPaymentProvider();
                        mController.openNextFragment(mActivity, IOrderingController.FragmentType.ORDER, true);
                    }
                }
            });
        }
    }

    /**
     * Public so the contact text can be refreshed on its own. For take-away it builds
     * "TakeOut\nName\nPhone, Email". For delivery it builds "Name\nPhone, Email\nAddress1, Zip,
     * City, State". If the controller returns no personal details, the view keeps its previous
     * text.
     */
    public void displayDeliveryDetails(){
        if (mController != null) {
            final Order order = mController.getOrder(getContext());
            final TextView personalDetailsView = (TextView) findViewById(R.id.personal_details);
            final PersonalDetails personalDetails = mController.getPersonalDetails(getContext());
            if (personalDetails != null) {
                final StringBuilder stringBuilder = new StringBuilder();
                if (order.isTakeAway()){
                    final String takeOutText = Utils.Strings.getTranslatedText("{$OrderingTakeOutTitle}", null);
                    stringBuilder.append(takeOutText).append("\n");
                }
                stringBuilder.append(personalDetails.getFullName()).append("\n").append(personalDetails.getPhoneNumber()).append(", ").append(personalDetails.getEmail());
                if (!order.isTakeAway()){
                    stringBuilder.append("\n").append(personalDetails.getAddress1()).append(", ").append(personalDetails.getZipCode()).append(", ").append(personalDetails.getCity()).append(", ").append(personalDetails.getState());
                }
                personalDetailsView.setText(stringBuilder);
            }
        }
    }
}
