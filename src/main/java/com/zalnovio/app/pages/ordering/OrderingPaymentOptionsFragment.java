/*
 * Shows the payment step of the ordering flow, with one row for each payment provider the active
 * feed offers. Building the view first clears any provider already stored on the controller's
 * current order. It then shows and labels only the rows whose provider is present, so with no
 * active feed all three rows stay hidden. Choosing a row writes that provider's type code and id
 * into the order and asks the controller for the CREDIT_CARD_INFORMATION fragment, whichever
 * provider was picked.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.IOrderingController.FragmentType;
import com.zalnovio.app.pages.ordering.IOrderingController.Step;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedData;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.OrderingPaymentProvider;

import org.json.JSONObject;

public class OrderingPaymentOptionsFragment extends ConduitFragment {

    /**
     * Localization keys resolved with the active feed's custom translation.
     */
    public static final String LMS_CHOOSE_PAYMENT = "{$OrderingChoosePaymentTitle}";

    private static final String LMS_CASH = "{$OrderingCashTitle}";

    private static final String LMS_CREDIT_CARD = "{$OrderingCreditCardTitle}";

    private static final String LMS_PAY_PAL = "{$OrderingPayPalTitle}";

    private final IOrderingController mController;

    /**
     * Set in onCreateView and read by the click listeners, which can only fire once the view
     * exists.
     */
    private Order mOrder;

    public OrderingPaymentOptionsFragment(IOrderingController controller) {
        mController = controller;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the right-to-left layout when the app data reports RTL.
        View root = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_payment_options_layout_rtl :
                                                                                             R.layout.ordering_payment_options_layout, container, false);
        JSONObject feedOverrideTranslation = getFeedOverrideTranslation();

        // getOrder must return an order here; clearing its provider means a choice from an earlier
        // build of this view is discarded.
        mOrder = mController.getOrder(getActivity());
        mOrder.clearPaymentProvider();

        OrderingHeaderLayout headerLayout = (OrderingHeaderLayout) root.findViewById(R.id.ordering_header_layout);
        headerLayout.setStep(Step.PAYMENT);

        TextView titleView = (TextView) root.findViewById(R.id.title);
        Strings.setTranslatedString(titleView, LMS_CHOOSE_PAYMENT, feedOverrideTranslation);

        View stripeLayout = root.findViewById(R.id.credit_card_layout);
        View paypalLayout = root.findViewById(R.id.paypal_layout);
        View cashLayout = root.findViewById(R.id.cash_layout);

        // All three rows start hidden, and each is shown below only when the feed supplies that
        // provider.
        stripeLayout.setVisibility(View.GONE);
        paypalLayout.setVisibility(View.GONE);
        cashLayout.setVisibility(View.GONE);

        // Payment provider types: 1 = Stripe, 0 = PayPal, 3 = cash
        IOrderingFeedData activeFeed = mController.getActiveFeed();
        if (activeFeed != null) {
            OrderingPaymentProvider stripePaymentProvider = activeFeed.getStripePaymentProvider();
            if (stripePaymentProvider != null) {
                stripeLayout.setVisibility(View.VISIBLE);
                TextView creditCardView = (TextView) root.findViewById(R.id.credit_card);
                Strings.setTranslatedString(creditCardView, LMS_CREDIT_CARD, feedOverrideTranslation);

                stripeLayout.setOnClickListener(createClickListener(1, stripePaymentProvider.getProviderId()));
            }

            OrderingPaymentProvider paypalPaymentProvider = activeFeed.getPaypalPaymentProvider();
            if (paypalPaymentProvider != null) {
                paypalLayout.setVisibility(View.VISIBLE);
                TextView payPalView = (TextView) root.findViewById(R.id.paypal);
                Strings.setTranslatedString(payPalView, LMS_PAY_PAL, feedOverrideTranslation);

                paypalLayout.setOnClickListener(createClickListener(0, paypalPaymentProvider.getProviderId()));
            }

            OrderingPaymentProvider cashPaymentProvider = activeFeed.getCashPaymentProvider();
            if (cashPaymentProvider != null) {
                cashLayout.setVisibility(View.VISIBLE);
                TextView cashView = (TextView) root.findViewById(R.id.cash);
                Strings.setTranslatedString(cashView, LMS_CASH, feedOverrideTranslation);

                cashLayout.setOnClickListener(createClickListener(3, cashPaymentProvider.getProviderId()));
            }

        }

        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    /**
     * Each listener captures its own type code and provider id; a tap overwrites both values on
     * mOrder, so the last row tapped decides the provider.
     */
    @NonNull
    private OnClickListener createClickListener(final int type, final String providerId) {
        return new OnClickListener() {

            @Override
            public void onClick(View view) {
                mOrder.setPaymentProviderType(type);
                mOrder.setPaymentProviderId(providerId);

                openPaymentFragment();
            }
        };
    }

    /**
     * Every provider, cash included, leads to the same CREDIT_CARD_INFORMATION fragment.
     */
    private void openPaymentFragment() {
        mController.openNextFragment(getActivity(), FragmentType.CREDIT_CARD_INFORMATION, false);
    }

    /**
     * Returns null when there is no active feed; setTranslatedString then receives null as the
     * override.
     */
    private JSONObject getFeedOverrideTranslation() {
        IOrderingFeedData activeFeed = mController.getActiveFeed();
        return activeFeed != null ? activeFeed.getCustomTranslation() : null;
    }

}
