/*
 * Inflates its layout into itself in every constructor; populate then sets the label and wires a
 * click that builds a new popup menu on each click from the four translated order names. Choosing
 * item i sends SORT_FIELDS[i], SORT_ORDERS[i] and the item's title to the listener. The label
 * itself changes only when populate is called again, for instance with the title the listener
 * received.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;

import org.json.JSONObject;

/**
 * The store list's sort button: a menu of price and name orders; a choice tells the listener the
 * catalog's sort field and order, and the button then shows the chosen order.
 */
public class StoreSortLayout extends LinearLayout {

	/**
	 * Translation keys, resolved with overrideTranslation.
	 */
	private static final String SORT_BY_LMS_KEY = "{$StoreSortBy}";
	private static final String[] SORT_LMS_KEYS = { "{$StoreSortPriceLowToHigh}", "{$StoreSortPriceHighToLow}",
			"{$StoreSortNameAToZ}", "{$StoreSortNameZToA}" };
	/**
	 * Parallel to SORT_LMS_KEYS by index, which is also the menu item id: item 3 yields "name"
	 * with order 1.
	 */
	private static final String[] SORT_FIELDS = { "price", "price", "name", "name" };
	/**
	 * 0 goes with the low-to-high and A-to-Z keys, 1 with high-to-low and Z-to-A at the same
	 * index.
	 */
	private static final int[] SORT_ORDERS = { 0, 1, 0, 1 };

	private View mRoot;
	private SortValueChangedListener mListener;

	public StoreSortLayout(Context context) {
		super(context);
		inflateView(context);
	}

	public StoreSortLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView(context);
	}

	public StoreSortLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateView(context);
	}

	/**
	 * @param selectedSortText the chosen order's text, empty while the catalog keeps its own order
	 */
	public void populate(String selectedSortText, final Context context, final JSONObject overrideTranslation, SortValueChangedListener listener) {
		mListener = listener;
		// Relies on mRoot from inflateView; calling populate again replaces the listener and the
		// click handler.
		final LinearLayout sortLayout = (LinearLayout) mRoot.findViewById(R.id.sort_layout);
		TextView sortText = (TextView) mRoot.findViewById(R.id.sort_text);
		// A blank text falls back to the translated generic sort label.
		if (Utils.Strings.isBlankString(selectedSortText)) {
			Utils.Strings.setTranslatedString(sortText, SORT_BY_LMS_KEY, overrideTranslation);
		} else {
			sortText.setText(selectedSortText);
		}

		sortLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(context, sortLayout);
				Menu menu = popup.getMenu();
				for (int i = 0; i < SORT_LMS_KEYS.length; i++) {
					menu.add(Menu.NONE, i, Menu.NONE, Utils.Strings.getTranslatedText(SORT_LMS_KEYS[i], overrideTranslation, null));
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						if (mListener != null) {
							// Item ids were set to the array index when the menu was built, so
							// they index the arrays directly.
							mListener.OnSortValueChanged(SORT_FIELDS[item.getItemId()], SORT_ORDERS[item.getItemId()], item.getTitle().toString());
						}
						return true;
					}
				});
				popup.show();
			}
		});
		// Applies the theme colors to the inflated views once the label is set.
		LayoutApplier.getInstance().applyColors(mRoot);
	}

	private void inflateView(Context context) {
		mRoot = LayoutInflater.from(context).inflate(R.layout.store_sort_layout, this, true);
	}

	public interface SortValueChangedListener {

		public void OnSortValueChanged(String sortField, int sortOrder, String sortValue);
	}
}
