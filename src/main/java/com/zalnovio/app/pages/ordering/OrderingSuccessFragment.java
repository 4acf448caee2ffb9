/*
 * Shows the last step of the ordering flow after an order is submitted: success texts, the order
 * number, a delivery phone that can be tapped to dial, and a link back to the menu. Every text is
 * a localization key resolved against the active feed's custom translation. The order number is
 * passed to its text through a "number" parameter. Building the view reads the controller's
 * current order and active feed, so both must be set by then.
 */
package com.zalnovio.app.pages.ordering;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.ordering.IOrderingController.FragmentType;
import com.zalnovio.app.pages.ordering.IOrderingController.Step;
import com.zalnovio.app.pages.ordering.data.Order;

import java.util.HashMap;

import org.json.JSONObject;

public class OrderingSuccessFragment extends ConduitFragment {

    /**
     * Localization keys; LMS_ORDER_NUMBER is resolved together with a "number" parameter that
     * holds the order number.
     */
    private static final String LMS_SUCCESS = "{$OrderingSuccess}";

    private static final String LMS_RESERVATION_HAS_BEEN_SENT_TO_US = "{$OrderingReservationSent}";

    private static final String LMS_ORDER_NUMBER = "{$OrderingReservationNumber}";

    private static final String LMS_SENT_AN_EMAIL = "{$OrderingsSentAnEmailConfirmation}";

    public static final String LMS_BACK_TO_MENU = "{$OrderingBackToMenu}";

    private IOrderingController mController;

    public OrderingSuccessFragment(IOrderingController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.ordering_success_page, container, false);

        OrderingHeaderLayout headerLayout = (OrderingHeaderLayout) root.findViewById(R.id.ordering_header_layout);
        headerLayout.setStep(Step.SUBMIT);

        TextView titleView = (TextView) root.findViewById(R.id.title);
        Strings.setTranslatedString(titleView, LMS_SUCCESS, getFeedOverrideTranslation());

        TextView onTheWayView = (TextView) root.findViewById(R.id.on_the_way);
        Strings.setTranslatedString(onTheWayView, LMS_RESERVATION_HAS_BEEN_SENT_TO_US, getFeedOverrideTranslation());

        Order order = mController.getOrder(getActivity());

        TextView reservationNumberView = (TextView) root.findViewById(R.id.reservation_number);
        // For example, order number "1042" is stored under the key "number" and passed with the
        // reservation number text.
        HashMap<String, String> translationParams = new HashMap<String, String>();
        translationParams.put("number", order.getOrderNumber());
        Strings.setTranslatedString(reservationNumberView, LMS_ORDER_NUMBER, getFeedOverrideTranslation(), translationParams);

        TextView emailView = (TextView) root.findViewById(R.id.email);
        Strings.setTranslatedString(emailView, LMS_SENT_AN_EMAIL, getFeedOverrideTranslation());

        TextView phoneNumberView = (TextView) root.findViewById(R.id.phone_number);
        ImageView phoneIconView = (ImageView) root.findViewById(R.id.phone_icon);

        // The same phone string is both displayed and dialed, and the number text and the icon
        // share one listener.
        String deliveryPhone = mController.getActiveFeed().getDeliveryPhone();
        Strings.setTextToTextView(deliveryPhone, phoneNumberView);

        OnClickListener phoneClickListener = getPhoneClickListener(deliveryPhone);

        phoneNumberView.setOnClickListener(phoneClickListener);
        phoneIconView.setOnClickListener(phoneClickListener);

        TextView backToMenuView = (TextView) root.findViewById(R.id.back_to_menu);
        Strings.setTranslatedString(backToMenuView, LMS_BACK_TO_MENU, getFeedOverrideTranslation());
        backToMenuView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openMainMenu();
            }
        });

        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    private OnClickListener getPhoneClickListener(final String deliveryPhone) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the phone is null, a tap does nothing.
                if (deliveryPhone != null) {

                    // ACTION_DIAL opens the dialer with the number already filled in and does not
                    // place the call, so no call permission is needed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + deliveryPhone));
                    try {
                        getActivity().startActivity(callIntent);
                    } catch (ActivityNotFoundException activityException) {
                        // No dialer available, ignore
                    }

                }
            }
        };
    }

    /**
     * Hands navigation to the controller with FragmentType.MAIN; the controller decides which
     * fragment that opens.
     */
    private void openMainMenu() {
        mController.openNextFragment(getActivity(), FragmentType.MAIN, false);
    }

    /**
     * Requires an active feed, because getActiveFeed() is dereferenced without a null check,
     * unlike in the payment options screen.
     */
    private JSONObject getFeedOverrideTranslation() {
        return mController.getActiveFeed().getCustomTranslation();
    }
}
