/*
 * Builds a focusable PopupWindow holding a ListView of the items, coloured through LayoutApplier
 * and laid out left-to-right or right-to-left as asked. It also opens or closes a popup under an
 * anchor view. Picking an item closes the popup before the click is passed to the caller's
 * listener.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

/**
 * The drop-down lists of the header: the feed list and the overflow actions.
 */
public class PopupUtils {

	private static final int POPUP_WIDTH_DP = 220;

	/**
	 * @param items shown by their toString(); the content's ListView is android.R.id.list
	 */
	public static PopupWindow getPopupWindow(Context context, List<?> items, boolean isRtl,
			final AdapterView.OnItemClickListener listener) {
		FrameLayout content = new FrameLayout(context);
		// The tag is set before applyColors runs over the content.
		content.setTag("clr_contTypeA_bg");
		content.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, android.R.id.text1, (List<Object>) items));
		content.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LayoutApplier.getInstance().applyColors(content);

		// A fixed width converted from dp, so 220 dp on a density 2 screen is 440 px; the height
		// follows the list.
		int width = (int) (POPUP_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		final PopupWindow popup = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A transparent background set together with outside-touchable lets a touch outside close
		// the popup without drawing a frame.
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is dismissed first, so the listener runs with it already closed.
				popup.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});
		return popup;
	}

	/**
	 * Opens the popup under the anchor, or closes it when it is open.
	 */
	public static void handlePopupWindowDisplaying(PopupWindow popup, View anchor, View parent) {
		// A null popup is ignored.
		if (popup == null) {
			return;
		}
		if (popup.isShowing()) {
			popup.dismiss();
		} else {
			popup.showAsDropDown(anchor);
		}
	}
}
