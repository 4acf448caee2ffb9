/*
 * A modal dialog where the user picks sub-options for one ordering feed item, with the item's
 * name, image, unit price and running total shown, and the result reported through
 * ItemActionButtonListener. The constructor inflates an RTL or LTR layout, fills the header views
 * through buildUILayout, wires the action, delete and close buttons, and then hands the entry to
 * SubOptionsLayout. Each selection change there refreshes the total on the action button. On the
 * action button, update mode calls the update callback and dismisses at once. Add mode first plays
 * a fold-away animation and calls the add callback only when its fade-out ends.
 */
package com.zalnovio.app.pages.ordering;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.TensionInterpolator;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class SubOptionsSelectionDialog extends Dialog{

    public interface ItemActionButtonListener {
        void OnDeleteButtonClicked();
        void OnAddButtonClicked();
        void OnUpdateButtonClicked();
    }

    /**
     * Translation keys passed with overrideTranslation to Utils.Strings.setTranslatedString to
     * label the action button for add or update mode.
     */
    private static final String LMS_ADD_KEY = "{$OrderingAddOption}";
    private static final String LMS_UPDATE_KEY = "{$OrderingUpdate}";
    private TextView mItemPriceView;
    private TextView mAddItemPriceView;
    private final IOrderingPageData.IOrderingFeedItemData mEntry;
    private final SubOptionsLayout mSubOptionsLayout;
    private ItemActionButtonListener mListener = null;
    private final boolean mUpdateMode;
    /**
     * Vertical landing point of the add animation; it stays 0 until setContainerHeight is called,
     * and at 0 the screen height is used instead.
     */
    private int mContainerHeight;


    public SubOptionsSelectionDialog(Context context, int theme, IOrderingPageData.IOrderingFeedItemData entry, JSONObject overrideTranslation,
                                     boolean updateMode, ItemActionButtonListener listener) {

        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEntry = entry;
        mListener = listener;
        mUpdateMode = updateMode;
        int layoutId = Injector.getInstance().inject(IAppData.class).isRtl() ?
                R.layout.ordering_sub_options_selection_dialog_rtl : R.layout.ordering_sub_options_selection_dialog;
        setContentView(layoutId);
        mSubOptionsLayout = (SubOptionsLayout)findViewById(R.id.sub_options_layout);
        final ScrollView scrollView = (ScrollView)findViewById(R.id.sub_options_scroll_view);

        // Must run before populateSubOptions below: it assigns mItemPriceView and
        // mAddItemPriceView, which the selection-change callback writes to through
        // populateAddItemPrice.
        buildUILayout();

        LinearLayout itemActionButtonLayout = (LinearLayout) findViewById(R.id.item_action_button_layout);
        itemActionButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// The comments are copied into the entry before any callback, so the listener
				// reads the latest text; with no listener this is all a tap does and the dialog
				// stays open.
				String comments = mSubOptionsLayout.getComments();
				mEntry.setComments(comments);
            	
                if (mListener != null) {
                    if (mUpdateMode) {
                        mListener.OnUpdateButtonClicked();
                        dismiss();

                    } else {
                        // Do the animation
                        v.setOnClickListener(null);
                        // The listener was cleared just above, so a second tap cannot start
                        // another animation; the transparent window background means only the
                        // shrinking root layout is drawn while it moves away.
                        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        startFoldingViewAnimation(getContext(), findViewById(R.id.root_layout), new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // nothing to do
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The add callback and the dismissal wait for the fade-out to end,
                                // so the item is seen flying off before the dialog closes.
                                mListener.OnAddButtonClicked();
                                dismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // nothing to do
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // nothing to do
                            }
                        });
                    }

                }
            }
        });

        ImageView trashImage = (ImageView)findViewById(R.id.trash_icon);
        TextView itemActionView = (TextView) findViewById(R.id.item_action_button);
        // Only update mode shows the trash icon and gives it a delete handler; add mode hides it
        // with GONE so it takes no space.
        if (mUpdateMode) {
            Utils.Strings.setTranslatedString(itemActionView, LMS_UPDATE_KEY, overrideTranslation);

            trashImage.setVisibility(View.VISIBLE);
            trashImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, a delete tap does nothing and the dialog stays open.
                    if (mListener != null) {
                        mListener.OnDeleteButtonClicked();
                        dismiss();
                    }
                }
            });
        }
        else {
            Utils.Strings.setTranslatedString(itemActionView, LMS_ADD_KEY, overrideTranslation);

            trashImage.setVisibility(View.GONE);
        }

        ImageView closeButton = (ImageView) findViewById(R.id.dismiss_image);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ArrayList<IOrderingPageData.ISubOption> subOptions = mEntry.getSubOptions();
        // With two or more sub-options the scroll area is fixed at 295dp; with one or none it
        // keeps the height from the layout.
        if(subOptions.size() > 1)
        {
            scrollView.getLayoutParams().height = Utils.UI.convertDpToPx(295);
        }
        // Posted with a 10 ms delay so the scroll to the top runs after the view has been laid out
        // and populated, not during construction.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        }, 10);

        mSubOptionsLayout.populateSubOptions(mEntry,context, overrideTranslation,
                true, new SubOptionsLayout.IItemChangeListener() {
                    @Override
                    public void onSelectionChanged() {
                        populateAddItemPrice();
                    }
                });

        LayoutApplier.getInstance().applyColors(findViewById(R.id.root_layout));

        // Logs an analytics record carrying the item id and whether any sub-option already holds a
        // selection when the dialog opens.
        Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord( new AnalyticsBuilderObject.Builder().category(0).action(24).itemId(mEntry.getId())
                .type(0).isDataSelected(isAnyOptionSelected()).build());

    }



    /**
     * Writes total pricing value times quantity onto the action button, for example 2.5 × 3 = 7.5,
     * formatted as a float after the currency sign. When the total or the product is 0 or NaN, the
     * view is left untouched, so it keeps whatever text it had before.
     */
    private void populateAddItemPrice() {
        double totalPricingValue = mEntry.getTotalPricingValue();
        if(totalPricingValue != 0.0 && !Double.isNaN(totalPricingValue)) {
            int quantity = mEntry.getQuantity();
            double price = totalPricingValue * quantity;
            if(price != 0.0 && !Double.isNaN(price)) {
                String priceStr = mEntry.getCurrencySign() + Injector.getInstance().inject(ILocalization.class).formatNumber((float)price);
                Utils.Strings.setTextToTextView(priceStr, mAddItemPriceView);
            }
        }

    }

    private void buildUILayout() {

        TextView itemNameView = (EllipsizingTextView)findViewById(R.id.name);
        mItemPriceView = (TextView)findViewById(R.id.price);
        mAddItemPriceView = (TextView) findViewById(R.id.item_action_price);

        Utils.Strings.setTextToTextView(mEntry.getName(), itemNameView);

        ImageView itemImage = (ImageView)findViewById(R.id.image);
        ImageView itemDefaultImage = (ImageView)findViewById(R.id.default_image);
        // A blank thumbnail shows the default image; otherwise the loader fills the item image and
        // the default is hidden.
        if(Utils.Strings.isBlankString(mEntry.getThumbnailImage())) {
            itemDefaultImage.setVisibility(View.VISIBLE);
            itemImage.setVisibility(View.GONE);
        }
        else {
            ImageLoader.getInstance().loadImage(itemImage, mEntry.getThumbnailImage());
            itemDefaultImage.setVisibility(View.GONE);
            itemImage.setVisibility(View.VISIBLE);
        }

        populatePrice();
        populateAddItemPrice();
    }

    /**
     * Unlike populateAddItemPrice, a zero or NaN unit price hides the price view rather than
     * leaving its old text.
     */
    private void populatePrice() {
        String currencySign = mEntry.getCurrencySign();
        double priceValue = mEntry.getPriceValue();
        if(priceValue == 0.0 || Double.isNaN(priceValue))
        {
            mItemPriceView.setVisibility(View.GONE);
        }
        else
        {
            mItemPriceView.setVisibility(View.VISIBLE);
            String priceStr = currencySign + Injector.getInstance().inject(ILocalization.class).formatNumber((float)priceValue);
            mItemPriceView.setText(priceStr);
        }
    }


	/**
	 * Stops at the first sub-option whose selection is not empty; an empty sub-option list gives
	 * false.
	 */
	public boolean isAnyOptionSelected()
	{
		boolean selected = false;
		IOrderingPageData.IOrderingFeedItemData entry = mEntry;
		ArrayList<IOrderingPageData.ISubOption> subOptions = entry.getSubOptions();
		for(IOrderingPageData.ISubOption subOption : subOptions)
		{
			if(!subOption.isEmptySelection())
			{
				selected = true;
				break;
			}
		}
		
		return selected;
	}

    public void setContainerHeight (int height) {
        this.mContainerHeight = height;
    }

    /**
     * Pivots at the top-left corner, then moves the view by (half screen width + 30dp, container
     * or screen height − 40dp) while scaling it to 0 over 500 ms. With a 1080px-wide screen and
     * 30dp converting to 90px, destX = 540 + 90 = 630. The fade starts at 400 ms and runs 100 ms,
     * so both end at 500 ms. Only the fade carries the listener, so its end is what triggers the
     * add callback.
     */
    private void startFoldingViewAnimation (
            Context context,
            final View view,
            Animator.AnimatorListener animationListener) {

        view.setPivotX(0);
        view.setPivotY(0);

        // project the element onto the screen
        Point screenDimensions = Utils.UI.getScreenDimensions(context,null, null);
        float destX = screenDimensions.x /2 + Utils.UI.convertDpToPx(30);
        float destY = (mContainerHeight > 0 ? mContainerHeight : screenDimensions.y)- Utils.UI.convertDpToPx(40);
        float scaleX = 0.f;
        float scaleY = 0.f;

        view.animate().setDuration(500).setInterpolator(new TensionInterpolator()).translationX(destX).translationY(destY).scaleX(scaleX).scaleY(scaleY);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 0.f);
        fadeOut.setDuration(100).setStartDelay(400);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.addListener(animationListener);
        fadeOut.start();
    }

}
