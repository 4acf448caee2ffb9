/*
 * Shows an empty-order screen inside the ordering flow. It inflates the shared no-items layout and
 * hides its keep-ordering area. Title, description and back link get translated text, with the
 * active feed's custom translations passed as overrides. The back link asks the controller to open
 * the main fragment.
 */
package com.zalnovio.app.pages.ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class OrderingDeletedOrderFragment extends ConduitFragment {

    /**
     * Translation placeholder key that setTranslatedString resolves. It is kept as a constant
     * while the other keys are written inline.
     */
    private final static String LMS_ORDER_IS_EMPTY = "{$OrderingOrderIsEmpty}";
    private final IOrderingController mController;

    public OrderingDeletedOrderFragment(IOrderingController controller) {
        mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ordering_no_items, container, false);
        ImageView imageView = (ImageView) root.findViewById(R.id.no_items_image);
        TextView title = (TextView) root.findViewById(R.id.no_items_title);
        TextView text = (TextView) root.findViewById(R.id.no_items_description);
        FrameLayout keepOrderingLayout = (FrameLayout) root.findViewById(R.id.keep_ordering_layout);
        // The no-items layout is shared, so the keep-ordering area is hidden here and only the
        // back-to-menu link is offered.
        keepOrderingLayout.setVisibility(View.GONE);

        Utils.Strings.setTranslatedString(title, LMS_ORDER_IS_EMPTY, getFeedOverrideTranslation());
        Utils.Strings.setTranslatedString(text, "{$OrderingErrorComeBackSoon}", getFeedOverrideTranslation());

        TextView backToMainPage = (TextView) root.findViewById(R.id.back_to_menu);
        Utils.Strings.setTranslatedString(backToMainPage, "{$OrderingBackToMenu}", getFeedOverrideTranslation());
        backToMainPage.setVisibility(View.VISIBLE);
        backToMainPage.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                openMainMenu();
            }
        });

        ImageLoader.getInstance().loadImage(imageView, R.raw.noitems);

        // Runs last so the colors reach every view, including the text set just above.
        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    private void openMainMenu() {
        // Hands navigation to the controller with MAIN as the target, so this fragment never
        // builds the next page itself.
        mController.openNextFragment(this.getActivity(), IOrderingController.FragmentType.MAIN, false);
    }

    protected JSONObject getFeedOverrideTranslation() {
        // Null-safe lookup that yields null when there is no controller or no active feed. In that
        // case the translation calls get no override object.
        return (mController != null && mController.getActiveFeed() != null ) ? mController.getActiveFeed().getCustomTranslation() : null;
    }
}
