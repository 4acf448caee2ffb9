/*
 * Shows an order in a RecyclerView as an optional header stating the feed's minimum order, one row
 * per ordered item, and a footer with comments, tip entry and the price breakdown. Rows run
 * header, items, footer, and mHeaderAddition shifts item indices to make room for the header. Each
 * bind reads from the shared Order and from the controller's active feed. The footer writes
 * comment and tip edits back into the Order, and a tip change reruns calculateTotalPrice, which
 * refreshes the footer totals, reports the total through the listener and stores display strings
 * on the Order. Tip input is reformatted by a text watcher and capped by a length filter that
 * counts only digits and dots.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedItemData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.ISubOption;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.views.EllipsizingTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * Row type ids returned by getItemViewType and switched on by both onCreateViewHolder and the
     * OrderViewHolder constructor, so the three places must stay in step.
     */
    private class VIEW_TYPES {
		public static final int Header = 1;
		public static final int Normal = 2;
		public static final int Footer = 3;
    }

	private OrderViewHolder.OnOrderClickListener mClickListener;
	
	/**
	 * Shared with the caller: comment and tip edits in the footer are written straight into this
	 * object.
	 */
	private Order mOrder = null;
	
	/**
	 * Captured in onCreateViewHolder, so it is null until the first holder is created; binding
	 * item rows reads dimensions through it.
	 */
	private Context mContext;
	
	/**
	 * Prepended to every displayed price, e.g. "€" and 12.5 give "€" followed by the formatted
	 * 12.5.
	 */
	private String mCurrencySign;

	private JSONObject mCustomTranslation;
	
	private static final String LMS_COMMENTS = "{$OrderingComments}";
	private static final String LMS_QUANTITY = "{$OrderingQuantity}";
	private static final String LMS_ORDER_COMMENTS_HINT = "{$OrderingCommentsHint}";

	private IOrderingController mController;

	private boolean mEnabled = true;
	
	/**
	 * Either 0 or 1: the number of header rows before the items. The constructor sets 0, so no
	 * header row appears unless this changes.
	 */
	private int mHeaderAddition = 0;

    private static final int MAX_TIP_LENGTH = 10;

	/**
	 * Keeps references to the order and collaborators; nothing is copied or bound until the
	 * RecyclerView asks for rows.
	 */
	public OrderAdapter(IOrderingController controller, OrderViewHolder.OnOrderClickListener listener, String currencySign,
			JSONObject customTranslation, Order order) {
		mClickListener = listener;
		mCurrencySign = currencySign;
		mCustomTranslation = customTranslation;
		mController = controller;
		mOrder = order;
		mHeaderAddition = 0;
	}
	
	/**
	 * Only consulted when the footer is bound, so a change needs a rebind of the footer to take
	 * effect.
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public void onItemChanged() {
		notifyDataSetChanged();
	}
	
	/**
	 * With n order items and no header, positions 0..n-1 are Normal and position n is the Footer;
	 * with a header, position 0 is the Header, 1..n are items and n+1 is the Footer.
	 */
	@Override
	public int getItemViewType(int position) {
		int type;
		if (mHeaderAddition == 1 && position == 0) {
			type = VIEW_TYPES.Header;
		} else if (position == (mOrder.getOrderItems().size() + mHeaderAddition)) {
			type = VIEW_TYPES.Footer;
		} else {
			type = VIEW_TYPES.Normal;
		}
		return type;
	}

	/**
	 * One footer row is added to the items and any header, e.g. 3 items and no header give 4 rows.
	 * A null item list yields 0 rows, so not even the footer is shown.
	 */
	@Override
	public int getItemCount() {
		return mOrder.getOrderItems() == null ? 0 : mOrder.getOrderItems().size() + 1 + mHeaderAddition;
	}
	
	public void setOrder(Order order) {
		mOrder = order;
		notifyDataSetChanged();
	}
	
	@Override
	public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row;
		int xmlID;

		// Stored for later use by onBindViewHolder when it measures sub-option text size.
		mContext = parent.getContext();
		// Every row type has a right-to-left layout variant, chosen from the app data's isRtl flag
		// at creation time.
		switch (viewType) {
		case VIEW_TYPES.Header:
			if (Injector.getInstance().inject(IAppData.class).isRtl()) {
				xmlID = R.layout.ordering_order_list_header_rtl;
			}
			else {
				xmlID = R.layout.ordering_order_list_header;
			}
			break;
		case VIEW_TYPES.Footer:
			if (Injector.getInstance().inject(IAppData.class).isRtl()) {
				xmlID = R.layout.ordering_order_list_footer_rtl;
			}
			else {
				xmlID = R.layout.ordering_order_list_footer;
			}
			break;
		case VIEW_TYPES.Normal:
		default:
			if (Injector.getInstance().inject(IAppData.class).isRtl()) {
				xmlID = R.layout.ordering_order_list_item_rtl;
			}
			else {
				xmlID = R.layout.ordering_order_list_item;
			}
			break;
		}		
		row = LayoutInflater.from(mContext).inflate(xmlID, parent, false);
		LayoutApplier.getInstance().applyColors(row);
		return new OrderViewHolder(row, viewType);
	}

	/**
	 * Only the views matching the holder's type were looked up in its constructor, so each branch
	 * touches only its own row's fields.
	 */
	@Override
	public void onBindViewHolder(final OrderViewHolder viewHolder, int position) {
		final int type = getItemViewType(position);
		switch (type) {
		case VIEW_TYPES.Header:
			IOrderingFeedData activeFeed = mController.getActiveFeed();
			if (activeFeed != null) {
				double minimumOrder = activeFeed.getMinimumOrder();

				// The header title is set only when there is an active feed with a positive
				// minimum; otherwise the layout's own text stays.
				if (minimumOrder > 0.0d) {
					HashMap<String, String> params = new HashMap<String, String>();
					String currencySign = mCurrencySign;
					// A "$" sign is handed to the translation helper as "\$", and any other sign
					// goes in unchanged.
					if ("$".equals(currencySign)) {
						currencySign = "\\$";
					}
					// Built with String.valueOf, not the two-decimal formatter, so a minimum of 15
					// with "€" becomes "€15.0".
					params.put("amount", currencySign + String.valueOf(minimumOrder));
					Utils.Strings.setTranslatedString(viewHolder.mHeaderTitle, "{$OrderingMinimumOrderTitle}", mCustomTranslation, params);
				}
			}
			
			LayoutApplier.getInstance().applyColors(viewHolder.mHeaderRoot);
			
			break;
		case VIEW_TYPES.Normal:
			// Converts the adapter position to an index into the order's items by removing the
			// header offset.
			final int itemPosition = position - mHeaderAddition;
			final IOrderingFeedItemData item = mOrder.getOrderItems().get(itemPosition);
			viewHolder.mTitle.setText(item.getName());
			double priceValue = item.getTotalPricingValue();
			viewHolder.mItemPrice.setText(mCurrencySign + formatPriceWithTwoDecimalPlaces((float) priceValue));
			String quantityText = Utils.Strings.getTranslatedText(LMS_QUANTITY, mCustomTranslation, null);
			viewHolder.mQuantity.setText(quantityText + ": " + String.valueOf(item.getQuantity()));
			
			ArrayList<ISubOption> subOptions = item.getSubOptions();
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			// Pixel size passed to OrderingUtils for styling each sub-option's names and prices.
			int textSize =  mContext.getResources().getDimensionPixelSize(R.dimen.text_size_0);
			for (ISubOption subOption : subOptions) {
				CharSequence namesWithPrices = OrderingUtils.getNamesWithPrices(textSize, subOption.getSelectedItems(), item.getCurrencySign());
				if (namesWithPrices != null) {
					// Adds a separator only between two non-empty pieces, so null or empty results
					// leave no stray ", ".
					if (stringBuilder.length() > 0 && namesWithPrices.length() > 0) {
						stringBuilder.append(", ");
					}
					stringBuilder.append(namesWithPrices);
				}
			}
			
			// The description line is hidden when no sub-option produced any text.
			if (stringBuilder.length() == 0) {
				viewHolder.mSubOptionDescription.setVisibility(View.GONE);
			}
			else {
				viewHolder.mSubOptionDescription.setVisibility(View.VISIBLE);
				viewHolder.mSubOptionDescription.setText(stringBuilder);
			}
			
			// Reports the item together with its index in the order's item list, not its adapter
			// position.
			viewHolder.mRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mClickListener.onOrderItemSelected(item, itemPosition);
				}
			});
			
			LayoutApplier.getInstance().applyColors(viewHolder.mRoot);
			break;
		case VIEW_TYPES.Footer:
			Utils.Strings.setTranslatedString(viewHolder.mCommentsTitle, LMS_COMMENTS, mCustomTranslation);
			String commentsHint = Utils.Strings.getTranslatedText(LMS_ORDER_COMMENTS_HINT, mCustomTranslation, null);
			viewHolder.mCommentsEditText.setHint(commentsHint);
			// Fills the box from the Order; the watcher below then copies every later edit back
			// into it.
			viewHolder.mCommentsEditText.setText(mOrder.getComments());
			viewHolder.mCommentsEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					mOrder.setComments(editable.toString());
				}
			});
			Utils.Strings.setTranslatedString(viewHolder.mSubTotalTitle, "{$OrderingSubTotal}", mCustomTranslation);
			Utils.Strings.setTranslatedString(viewHolder.mItemsTaxTitle, "{$OrderingTax}", mCustomTranslation);
			Utils.Strings.setTranslatedString(viewHolder.mItemsShippingTitle, "{$OrderingDeliveryFee}", mCustomTranslation);
			Utils.Strings.setTranslatedString(viewHolder.mItemsTipTitle, "{$OrderingTip}", mCustomTranslation);

			viewHolder.mItemsTipCurrencySign.setText(mCurrencySign);
			// The hint "0" shows the tip's default in the watermark colour while the field is
			// empty.
			viewHolder.mItemsTip.setHintTextColor(LayoutApplier.getInstance().getColorForTag("clr_form_input_txt", "watermark"));
			viewHolder.mItemsTip.setHint("0");

            // Limit tip to length 10
            viewHolder.mItemsTip.setFilters(new InputFilter[]{new MyLengthFilter(MAX_TIP_LENGTH)});

			// Holders are recycled, so the watcher from an earlier bind is detached first; the new
			// one is stored on the holder for the next rebind.
			viewHolder.mItemsTip.removeTextChangedListener(viewHolder.mTipWatcher);
			viewHolder.mItemsTip.addTextChangedListener(viewHolder.mTipWatcher = new TextWatcher() {

				// Last text this watcher wrote itself; onTextChanged skips input equal to it,
				// which stops the setText below from reformatting endlessly.
				private String current = "";

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(!s.toString().equals(this.current)){
						String temp = s.toString();
						// An emptied field is rewritten as "0" rather than left blank.
						if(temp.equals("")){
							temp = "0";
						}
						try {
							// Drops everything except digits and dots, including grouping
							// separators added by earlier formatting.
							temp = removeInvalidCharacters(temp);
							// A lone "." is kept as typed so the user can go on to enter a
							// fraction.
							if (!temp.equals(".")) {
								int dot = temp.indexOf('.');
								if (dot >= 0) {
									String intPart = temp.substring(0, dot);
									// Digits after the first dot are kept, later dots are dropped
									// and the fraction is cut to two digits, e.g. "12.345" becomes
									// the formatted 12 plus ".34".
									String fraction = temp.substring(dot + 1).replace(".", "");
									temp = formatPriceWithTwoDecimalPlaces(intPart.isEmpty() ? 0f : Float.parseFloat(intPart)) + "." + fraction.substring(0, Math.min(2, fraction.length()));
								} else {
									temp = formatPriceWithTwoDecimalPlaces(Float.parseFloat(temp));
								}
							}

						} catch(Exception ignore) {
                            // On a parse failure the stripped text is still written back below.
                            Utils.Log.e(getClass().getName(), "failed to parse tip to Float", ignore);
						}
						// Writing the text back fires this watcher again; the match with current
						// makes that nested call do nothing, and the cursor is moved to the end.
						this.current = temp;
						viewHolder.mItemsTip.setText(this.current);
						viewHolder.mItemsTip.setSelection(this.current.length());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					// An empty field counts as a tip of 0.
					String tipString = editable.length() == 0 ? "0" : editable.toString();
					try {
						// Separators are stripped again so a grouped value such as "1,234.5"
						// parses as 1234.5; a lone "." fails, is logged, and leaves the stored tip
						// as it was.
						double newTip = Double.parseDouble(removeInvalidCharacters(tipString));
						// Totals are recalculated only when the value really changed, so the
						// nested text changes caused by reformatting do not repeat the work.
						if (newTip != mOrder.getTip()) {
							mOrder.setTip(newTip);
							calculateTotalPrice(viewHolder, false);
						}
					} catch (NumberFormatException e) {
                        Utils.Log.e(getClass().getName(), "failed to parse tip to double", e);
					}				
				}
			});
			
			// Passing true writes the stored tip into the field, and the freshly attached watcher
			// then reformats it.
			calculateTotalPrice(viewHolder, true);
			
			// This step only switches the fields off; nothing here switches them back on.
			if (!isEnabled()) {
				viewHolder.mCommentsEditText.setEnabled(false);
				viewHolder.mItemsTip.setEnabled(false);
			}
			
			LayoutApplier.getInstance().applyColors(viewHolder.mFooterRoot);
			break;
		default:
			break;
		}
	}

    /**
     * Keeps only '0'-'9' and '.', in order, e.g. "$1,2a.5" gives "12.5"; null gives null and ""
     * gives "".
     */
    private static String removeInvalidCharacters(String string) {
        String returnString = null;
        if (null != string) {
            final StringBuilder result = new StringBuilder();
            for (int i = 0, len = string.length(); i < len; i++) {
                char curChar = string.charAt(i);
                if ((curChar <= '9' && curChar >= '0') || curChar == '.') {
                    result.append(curChar);
                }
            }
            returnString = result.toString();
        }

        return returnString;
    }
	
	/**
	 * Computes the total without touching any views, notifying the listener or storing display
	 * strings on the Order.
	 */
	public float calculateTotalPrice() {
		return calculateTotalPrice(null, false);
	}
	
	/**
	 * Needs a non-null active feed, which supplies shipping and the general tax settings. With a
	 * holder it also fills the footer texts, reports the total through onPriceUpdate and saves the
	 * formatted strings on the Order; setTip additionally overwrites the tip field.
	 */
	private float calculateTotalPrice(OrderViewHolder viewHolder, boolean setTip) {
		double subTotalSum = 0;
		double shipping = mController.getActiveFeed().getShippingPrice();
		double tax = 0;
		boolean generalTaxPriceFixed = mController.getActiveFeed().isTaxPriceFixed();
		double generalTaxPrice = mController.getActiveFeed().getTaxPrice();
		
		ArrayList<IOrderingFeedItemData> orderItems = mOrder.getOrderItems();
		for (IOrderingFeedItemData item : orderItems) {
			int quantity = item.getQuantity();
			double itemPriceValue = item.getTotalPricingValue();
			subTotalSum += (quantity * itemPriceValue);
			// Each item's tax is worked out on its unit price and quantity, so items with their
			// own rate and items using the feed rate can be mixed in one order.
			tax += calculateTax(item.getTaxPrice(), item.isTaxPriceFixed(), generalTaxPrice, generalTaxPriceFixed, quantity, itemPriceValue);
		}
		double tip = mOrder.getTip();
		
		// Totals are summed in double and then narrowed to float. Example: subtotal 20, shipping
		// 5, tax 1.6 and tip 3 give a total of 29.6 and 24.6 without shipping.
		float totalPrice = (float)(subTotalSum + shipping + tax + tip);
		float totalPriceWithoutShipping = (float)(subTotalSum + tax + tip);
		if (viewHolder != null) {
			String subTotalStr = mCurrencySign + formatPriceWithTwoDecimalPlaces((float) subTotalSum);
			viewHolder.mSubTotal.setText(subTotalStr);
			String deliveryFeeStr = mCurrencySign + formatPriceWithTwoDecimalPlaces((float) shipping);
			viewHolder.mItemsShipping.setText(deliveryFeeStr);
			String taxStr = mCurrencySign + formatPriceWithTwoDecimalPlaces((float) tax);
			viewHolder.mItemsTax.setText(taxStr);
			// The tip string is always built for the display details, even when setTip is false
			// and the field itself is left alone.
			String tipStr = mCurrencySign + formatPriceWithTwoDecimalPlaces((float) tip);
			if (setTip) {
				viewHolder.mItemsTip.setText(formatPriceWithTwoDecimalPlaces((float)tip));
			}
			mClickListener.onPriceUpdate(totalPrice);

            String totalPriceStr = mCurrencySign + formatPriceWithTwoDecimalPlaces(totalPrice);
            String totalPriceWithoutShippingStr = mCurrencySign + formatPriceWithTwoDecimalPlaces(totalPriceWithoutShipping);
			mOrder.setOrderDetailsForDisplay(subTotalStr, deliveryFeeStr, taxStr, tipStr, totalPriceStr, totalPriceWithoutShippingStr);
		}
		return totalPrice;
	}
	
	/**
	 * Formatting and locale handling are done by the injected ILocalization with a grouping
	 * pattern that allows up to two fraction digits. The float argument carries less precision
	 * than the doubles it often comes from.
	 */
	private String formatPriceWithTwoDecimalPlaces(float price) {
		return Injector.getInstance().inject(ILocalization.class).formatNumber(price, "###,###,###,###,###.##");
	}
	
	/**
	 * The item's own tax rate wins whenever it is positive; otherwise the feed's general rate is
	 * used, and if neither is positive the tax is 0.
	 */
	private double calculateTax(double taxPrice, boolean taxPriceFixed, double generalTaxPrice, boolean generalTaxPriceFixed, int quantity, double price) {
		double tax = 0;
		
		if (taxPrice > 0) {
			tax = calculateTax(taxPrice, taxPriceFixed, quantity, price);
		}
		else if (generalTaxPrice > 0) {
			tax = calculateTax(generalTaxPrice, generalTaxPriceFixed, quantity, price);
		}
		
		return tax;
	}
	
	/**
	 * A fixed tax is a per-unit amount, e.g. 1.5 with quantity 3 gives 4.5. Otherwise taxPrice is
	 * a percentage of the unit price, e.g. 8 on 12.50 with quantity 2 gives 0.08 × 12.5 × 2 = 2.0.
	 */
	private double calculateTax(double taxPrice, boolean taxPriceFixed, int quantity, double price) {
		double tax;
		if (taxPriceFixed) {
			tax = taxPrice * quantity;
		}
		else {
			tax = ((taxPrice / 100) * price) * quantity;
		}
		return tax;
	}

	/**
	 * Compares the bare item subtotal with the feed's minimum, leaving tax, shipping and tip out.
	 * With no active feed the result is true.
	 */
	public boolean isReachedMinimumOrder() {
		boolean reachedMinimumOrder = true;

		IOrderingFeedData activeFeed = mController.getActiveFeed();
		if (activeFeed != null) {
			double subTotalSum = 0;
			double minimumOrder = activeFeed.getMinimumOrder();

			ArrayList<IOrderingFeedItemData> orderItems = mOrder.getOrderItems();
			for (IOrderingFeedItemData item : orderItems) {
				int quantity = item.getQuantity();
				double itemPriceValue = item.getTotalPricingValue();
				subTotalSum += (quantity * itemPriceValue);
			}

			// Example: a minimum of 20 against 2 × 7.50 = 15 gives false, and a subtotal exactly
			// equal to the minimum passes.
			if (subTotalSum < minimumOrder) {
				reachedMinimumOrder = false;
			}
		}
		return reachedMinimumOrder;
	}
	
	/**
	 * Holds the views for any of the three row types; only the fields for the type given at
	 * construction are filled, and the rest stay null.
	 */
	public static class OrderViewHolder extends RecyclerView.ViewHolder {

		private TextView mHeaderTitle;

		private View mHeaderRoot;
		
		private TextView mCommentsTitle;

		private EditText mCommentsEditText;
		
		private TextView mSubTotalTitle;
		
		private TextView mSubTotal;
		
		private TextView mItemsTaxTitle;
		
		private TextView mItemsTax;
		
		private TextView mItemsShippingTitle;
		
		private TextView mItemsShipping;
		
		private TextView mItemsTipTitle;
		
		private TextView mItemsTipCurrencySign;
		
		private EditText mItemsTip;

		/**
		 * The tip watcher attached at the last bind, kept so a rebind can detach it before
		 * attaching a new one.
		 */
		private TextWatcher mTipWatcher;

		private View mFooterRoot;
		
		private TextView mTitle;

		private View mRoot;
		
		private TextView mSubOptionDescription;
		
		private TextView mItemPrice;
		
		private TextView mQuantity;
		
		/**
		 * Callbacks to the owner: a tapped item row with its index in the order, and each
		 * recomputed total from a footer bind or a tip change.
		 */
		public interface OnOrderClickListener {
			void onOrderItemSelected(IOrderingFeedItemData item, int position);
			
			void onPriceUpdate(float totalPrice);
		}

		/**
		 * viewType must be one of the VIEW_TYPES ids; any unknown value is treated as an item row.
		 */
		public OrderViewHolder(View itemView, int viewType) {
			super(itemView);
			
			switch (viewType) {
			case VIEW_TYPES.Header:
				mHeaderRoot = itemView;
				mHeaderTitle = (TextView) itemView.findViewById(R.id.title);
				break;
			case VIEW_TYPES.Footer:
				mCommentsTitle = (TextView) itemView.findViewById(R.id.comments_title);
				mCommentsEditText = (EditText) itemView.findViewById(R.id.comments_edit_text);
				mSubTotalTitle = (TextView) itemView.findViewById(R.id.sub_total_title);
				mSubTotal = (TextView) itemView.findViewById(R.id.sub_total_value);
				mItemsTaxTitle = (TextView) itemView.findViewById(R.id.order_items_tax_title);
				mItemsTax = (TextView) itemView.findViewById(R.id.order_items_tax_value);
				mItemsShippingTitle = (TextView) itemView.findViewById(R.id.order_items_shipping_title);
				mItemsShipping = (TextView) itemView.findViewById(R.id.order_items_shipping_value);
				mItemsTipTitle = (TextView) itemView.findViewById(R.id.order_items_tip_title);
				mItemsTipCurrencySign = (TextView) itemView.findViewById(R.id.order_items_tip_currency_sign);
				mItemsTip = (EditText) itemView.findViewById(R.id.order_items_tip_value);
				mFooterRoot = itemView;
				break;
			case VIEW_TYPES.Normal:
			default:
				// Item titles and sub-option descriptions are cast to EllipsizingTextView, so the
				// item layouts must use that view for these ids.
				mTitle = (EllipsizingTextView) itemView.findViewById(R.id.title);
				mSubOptionDescription = (EllipsizingTextView) itemView.findViewById(R.id.sub_options_description);
				mItemPrice = (TextView) itemView.findViewById(R.id.price);
				mQuantity = (TextView) itemView.findViewById(R.id.quantity);
				mRoot = itemView;		
				break;
			}
		}
	}

    /**
     * Caps how many digits and dots the tip may hold, ignoring characters such as grouping
     * separators that formatting inserts.
     */
    private static class MyLengthFilter implements InputFilter {

        private final int mMax;

        public MyLengthFilter(int max) {
            mMax = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Free room is the maximum minus the counted characters that remain once the replaced
            // range is removed. Example: with a limit of 10, "1,234.56" counts 7, so 3 more
            // characters fit.
            int keep = mMax - (removeInvalidCharacters(dest.toString()).length() - removeInvalidCharacters(dest.subSequence(dstart, dend).toString()).length());
            // Returning "" rejects the input, and returning null accepts it unchanged.
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // Keeps only the first keep characters of the input, stepping back one if the cut
                // would split a surrogate pair, and rejects the input if nothing is left.
                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }

    }
}
