/*
 * A compound view holding a sort label that opens a popup menu of sort options. When not in edit
 * mode, the layout is chosen by the injected right-to-left flag. populate sets the listener and
 * the translated label and wires the click that builds the menu. Picking a menu item stores its
 * index as the selected id and notifies the listener only when that id changes. setSelectedItemId
 * always notifies.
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
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.Map;

import org.json.JSONObject;

public class SortLayout extends LinearLayout {

	private View mRoot;
	/**
	 * Starts at 0, so choosing the first menu item before any other choice sends no notification.
	 */
	private int mSelectedItemId = 0;
	private SortValueChangedListener mListener;
	/**
	 * Translation key for the label text.
	 */
	private static final String SORT_BY_LMS_KEY = "{$StoreSortBy}";
	
	public SortLayout(Context context) {
		super(context);
		
		inflateView(context);
	}
	
	public SortLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflateView(context);
	}
	
	public SortLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		inflateView(context);
	}
	
	/**
	 * Populate the menu with values. 
	 * @param menuItemsMap
	 */
	public void populate(final Map<Integer, String> menuItemsMap, final Context context, final JSONObject overrideTranslation, SortValueChangedListener listener) {
		
		mListener = listener;
		
		final LinearLayout sortLayout = (LinearLayout) mRoot.findViewById(R.id.sort_layout);
		
		TextView sortText = (TextView) mRoot.findViewById(R.id.sort_text);
		Utils.Strings.setTranslatedString(sortText, SORT_BY_LMS_KEY, overrideTranslation);
		
		sortLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The menu is rebuilt on every click from the map reference held here, so later
				// changes to that map show on the next click.
				PopupMenu popup = new PopupMenu(context, sortLayout);
		        Menu menu = popup.getMenu();
		        
		        if (menuItemsMap != null) {
		        	
		        	// Keys are read as 0 to size-1. Entries stored under other keys never appear,
		        	// and a gap passes a null key to the translator.
		        	for (int i = 0 ; i < menuItemsMap.size() ; i++) {
		        		
		        		String menuItemLMSKey = menuItemsMap.get(i);
		        		String translatedText = Utils.Strings.getTranslatedText(menuItemLMSKey, overrideTranslation, null);
		        		
		        		// The loop index becomes the item id, which is the value the listener
		        		// receives.
		        		menu.add(Menu.NONE, i, Menu.NONE, translatedText);
		        	}
		        }
		        
		        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		        	
                    public boolean onMenuItemClick(MenuItem item) {
                    	
                    	int itemId = item.getItemId();
                    	
                    	if (itemId != mSelectedItemId) {
                    		
                    		mSelectedItemId = itemId;
                    			
                    		if (mListener != null) {
                    			mListener.OnSortValueChanged(mSelectedItemId);
                    		}
                    	}
                    	
                    	// Returning true marks the click as handled.
                    	return true;
                    }
                });

		        popup.show();
			}
		});
		
		// Colors are applied once for each populate call.
		LayoutApplier.getInstance().applyColors(mRoot);
	}
	
	private void inflateView(Context context) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutResourceId = isInEditMode() ? R.layout.store_sort_layout : 
			Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.sort_layout_rtl : R.layout.sort_layout;
		// Because attachToRoot is true, inflate returns this view itself, so mRoot is this layout.
		mRoot = inflater.inflate(layoutResourceId, this, true);
		
	}
	
	public int getSelectedItemId() {
		return mSelectedItemId;
	}
	
	/**
	 * Select one of the menu items by its id
	 * @param selectedItemId The selected item id
	 */
	public void setSelectedItemId(int selectedItemId) {
		// Unlike a menu pick, this notifies even when the id has not changed. It reaches a
		// listener only after populate has set one.
		this.mSelectedItemId = selectedItemId;
		
		if (mListener != null) {
			mListener.OnSortValueChanged(mSelectedItemId);
		}
	}
	
	public interface SortValueChangedListener {
		
		public void OnSortValueChanged(int selectedItemId);
	}
}
