/*
 * A report-page combobox control that keeps the chosen item values in ansArray. The constructor
 * fills mComboItems once, either from an XML resource picked by the control's sub type or from the
 * control data's items. createControl inflates a button showing the caption, and each tap opens a
 * new ComboboxDialog. That dialog is an inner class, so it reads and replaces this control's
 * ansArray, mComboItems and mIsRtl directly. It lists the items through ComboBoxAdapter and, on
 * OK, rebuilds ansArray and writes the joined captions onto the button. mViewAq is assigned in
 * createControl, so that call must come before isValid, clear or the dialog's OK handler.
 */
package com.zalnovio.app.pages.reports.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ComboboxControl extends ReportsControl {
	private static final String COUNTRY_SUB_TYPE = "country";
	private static final String STATE_SUB_TYPE = "state";
	private static final String GENDER_SUB_TYPE= "gender";
	/**
	 * Key used with setTag/getTag, so the view holder is stored under this resource id instead of
	 * the view's default tag.
	 */
	protected static final int VIEW_HOLDER_TAG = R.id.view_holder;
	
	/**
	 * Holds the chosen item values in list order, and is empty when nothing is chosen. OK and
	 * clear replace it with a new array instead of mutating it.
	 */
	private JSONArray ansArray = new JSONArray();
	/**
	 * Captured in createControl and read later by the dialog to pick its RTL or LTR layout.
	 */
	private boolean mIsRtl;
	/**
	 * Filled once in the constructor; the dialog's adapter is built over this same list.
	 */
	ArrayList<ComboBoxItem> mComboItems = new ArrayList<ComboBoxItem>();

	public ComboboxControl(IReportsPageData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
		
		// fill the combobox items list from a resource file or from the control data:
		String subType = mControlData.getSubType();
		// The sub type is compared from the constant side, so a null sub type is safe here and
		// falls through to putItems.
		if (STATE_SUB_TYPE.equals(subType)) {
			putFromFile("states", mComboItems);
		} else if (COUNTRY_SUB_TYPE.equals(subType)) {
			putFromFile("countries", mComboItems);
		} else if (GENDER_SUB_TYPE.equals(subType)) {
			putFromFile("gender", mComboItems);
		} else {
			putItems(mComboItems);
		}
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		mIsRtl = isRtl;
		int layoutId = isRtl ? R.layout.report_page_control_combobox_rtl : R.layout.report_page_control_combobox;
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentManager fm = mReportsFragment.getFragmentManager();
				DialogFragment newFragment = new ComboboxDialog();
				newFragment.show(fm, "report_combobox_dialog_fragment");
			}
		};
		
		View root = inflater.inflate(layoutId, parent, false);
		
		// Later calls in isValid, clear and the dialog's OK handler find the button through this
		// AQuery.
		mViewAq = new AQuery(root);
		((AQuery) mViewAq.id(R.id.report_control_combobox_button).text(getControlCaption())).clicked(clickListener);
		return root;
	}
	
	private String getControlCaption() {
		return getTranslatedString(mControlData.getCaption(), null);
	}

	private void putItems(ArrayList<ComboBoxItem> comboItems) {
		List<IReportsPageData.IReportControl.IReportControlItem> items = mControlData.getItems();
		if ( items != null ) {
			String caption;
			for ( IReportsPageData.IReportControl.IReportControlItem item: items ) {
				caption = item.getCaption();
				// A caption starting with "$" is a translation key: "$Title" is looked up as
				// "Title". Other captions are used as they are, and a null caption stays null.
				if ( caption != null && caption.startsWith("$") ) {
					caption = getTranslatedString(caption.substring(1), null);
				}
				ComboBoxItem newItem = new ComboBoxItem(caption, item.getValue(), item.getType());
				comboItems.add(newItem);
			}
		}
		
	}
	/**
	 * Looks the name up as a res/xml resource. An id of 0 means there is no such file, and the
	 * list is left empty.
	 */
	private void putFromFile(String fileName, ArrayList<ComboBoxItem> comboItems) {
		Context context = mReportsFragment.getActivity();
		int settingsFileId = context.getResources().getIdentifier(fileName, "xml", context.getPackageName());
		if (settingsFileId != 0) {
			XmlResourceParser valuesXml = context.getResources().getXml(settingsFileId);
            try {
				int eventType = valuesXml.getEventType();
				// i points at the item being filled: a caption tag inserts a new item at i, and
				// the value tag after it fills that item and advances i. So each value tag must
				// follow its own caption tag.
				int i = 0; 
				while (eventType != XmlPullParser.END_DOCUMENT) {
				 	if (eventType == XmlPullParser.START_TAG) { 
				 	   String tagName = valuesXml.getName();
				 	   if (tagName.equals("caption")) {
				 		   ComboBoxItem newItem = new ComboBoxItem();
				 		   newItem.mType = ComboBoxItem.REPORT_ITEM_DEFAULT;
						   // Moves to the text event inside the tag. The first character of that
						   // text is dropped before the rest goes to getTranslatedString.
						   eventType = valuesXml.next();
						   newItem.mCaption = getTranslatedString(valuesXml.getText().substring(1), null);
						   comboItems.add(i, newItem);
				 	   } else if (tagName.equals("value")) {
				 		  eventType = valuesXml.next();
						  ComboBoxItem item = comboItems.get(i);
						  item.mValue = valuesXml.getText();						  
						  i++;
				 	   } else if (tagName.equals("phone")) {
				 		  eventType = valuesXml.next();
				 	   }
				 	   
					}
				 	// Advances past the current event. Together with the inner next() calls, this
				 	// means text events are consumed and never seen as tags.
				 	eventType = valuesXml.next(); 
				} 
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
            // A parse or IO error ends the loop early and keeps the items already read; the parser
            // is closed in both cases.
            valuesXml.close();
		}
	}
	
	@Override
	public Object getControlResult() {
		// In multiple mode the whole array is returned. Otherwise the first value is returned, for
		// example ["US"] gives "US", and "" when nothing is chosen.
		if(mControlData.isMultiple()) {
			return ansArray;
		}
		
		return isNotSelected() ? "" : ansArray.optString(0, "");
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		// check that something checked:
		if(mControlData.isMandatory() && isNotSelected()) {
			// A mandatory control with nothing chosen gets 2dp padding and a thick error
			// background to mark it.
			int px = Utils.UI.convertDpToPx(2);
			mViewAq.getView().setPadding(px, px, px, px);
			mViewAq.background(R.drawable.field_error_bg_thick);
			valid = false;
		}
		return valid;
	}
	
	private boolean isNotSelected() {
		return ansArray.length() == 0;
	}

	@Override
	public void clear() {
		// With a fresh empty array, the next dialog restores no checks and the button shows the
		// caption again.
		ansArray = new JSONArray();
		((AQuery) mViewAq.id(R.id.report_control_combobox_button)).text(getControlCaption());
	}
	
	/**
	 * mType also serves as the adapter's view type, so it must be 0, 1 or 2 to fit TYPE_COUNT.
	 * Types taken from the control data in putItems are passed through unchanged.
	 */
	private class ComboBoxItem {
		protected static final int REPORT_ITEM_DEFAULT = 0;
		protected static final int REPORT_ITEM_LABEL = 1;
		protected static final int REPORT_ITEM_IN_GROUP = 2;
		
		String mCaption;
		String mValue;
		int mType;
		
		private ComboBoxItem(String caption, String value, int type) {
			mCaption = caption;
			mValue = value;
			mType = type;
		}
		
		private ComboBoxItem() {
			mCaption = "";
			mValue = "";
			mType = REPORT_ITEM_DEFAULT;
		}
		
		@Override
		public String toString() {
			// Label items are shown in upper case.
			if (mType == REPORT_ITEM_LABEL) {
				return mCaption.toUpperCase();
			}
			return mCaption;
		}
	}
	
	public static class ComboBoxAdapter extends ArrayAdapter<ComboBoxItem> {
		private static final int TYPE_COUNT = 3;
		
		private boolean mIsRtl;
		private boolean mIsMultiple;
		
		public ComboBoxAdapter(Context context, ArrayList<ComboBoxItem> itemsList, boolean isRtl, boolean isMultiple) {
			super(context, 0, itemsList);
			mIsRtl = isRtl;
			mIsMultiple = isMultiple;
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}
		
		@Override
		public int getItemViewType(int position) {
			ComboBoxItem item = getItem(position);
			return item.mType;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ComboBoxItem item = getItem(position);
			ViewHolder holder;
	        if (view == null) {
	        	int layoutId;
	        	// In-group items and any unknown type use the same row layout as default items.
	        	switch (item.mType) {
	        	case ComboBoxItem.REPORT_ITEM_LABEL: 
	        		layoutId = mIsRtl ? R.layout.report_page_control_list_label_item_rtl : R.layout.report_page_control_list_label_item;
	        		break;
	        	case ComboBoxItem.REPORT_ITEM_IN_GROUP:	
	        	case ComboBoxItem.REPORT_ITEM_DEFAULT: 
	        	default:
	        		layoutId = mIsRtl ? R.layout.report_page_control_list_item_rtl : R.layout.report_page_control_list_item;
	        		break;
	        	}
	        	
	            view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
	            holder = new ViewHolder();
	            holder.item = (TextView) view.findViewById(R.id.item);
	            holder.item.setTextColor(Color.TRANSPARENT);
	            holder.checkBox = (ViewGroup) view.findViewById(R.id.check_box);
	            
	            // Multiple choice shows checkbox images, and single choice shows radio-button
	            // images.
	            changeImage(holder.checkBox, mIsMultiple, R.id.check_box_empty, R.drawable.checkbox, R.drawable.radio_btn);
	            changeImage(holder.checkBox, mIsMultiple, R.id.check_box_mark, R.drawable.sel_combobox, R.drawable.sel_radio_button);
	            LayoutApplier.getInstance().applyColors(view);
	            view.setTag(VIEW_HOLDER_TAG, holder);
	        } else {
	            holder = (ViewHolder) view.getTag(VIEW_HOLDER_TAG);
	        }
	        // The text is set on every call, so a recycled row shows the caption of its new
	        // position.
	        holder.item.setText(item.toString());
	        
	        return view;
	    }
		
		/**
		 * Does nothing if the row has no check box or the id is not an ImageView. The image is
		 * made non-clickable so that it does not take the row's touches.
		 */
		private static void changeImage(View checkBox, boolean hasMultipleOptions, int imageId, int mulipleRes, int singleRes) {
			if (checkBox != null) {
				View view = checkBox.findViewById(imageId);
				if (view != null && view instanceof ImageView) {
					ImageView img = (ImageView) view;
					img.setClickable(false);
					img.setFocusableInTouchMode(false);
					if (hasMultipleOptions) {
						img.setImageResource(mulipleRes);
					} else {
						img.setImageResource(singleRes);
					}
				}
			}
		}
		
		@Override
		public boolean isEnabled(int position) {
	        ComboBoxItem item = getItem(position);
	        // Labels are disabled, so they act as unselectable headers in the list.
	        return item.mType != ComboBoxItem.REPORT_ITEM_LABEL;
	    }
		
		// This class caches the child views
		private static class ViewHolder {
			TextView item;
			ViewGroup checkBox;
			
		}
	}
	           	
	public class ComboboxDialog extends DialogFragment {
		ComboBoxAdapter mAdapter = null;
		
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			int layoutId;
			if (mIsRtl) {
				layoutId = R.layout.report_combobox_dialog_fragment_rtl;
			} else {
				layoutId = R.layout.report_combobox_dialog_fragment;
			}
	        View root = inflater.inflate(layoutId, container);
	        
	        TextView mTitle = (TextView) root.findViewById(R.id.title);
	        mTitle.setText(getControlCaption());
	        TextView okButton = ((TextView) root.findViewById(R.id.button_ok));
	        final ListView listView = (ListView) root.findViewById(R.id.list_view);
	        final TextView cancelButton = ((TextView) root.findViewById(R.id.button_cancel));
	        okButton.setTextColor(Color.TRANSPARENT);
	        cancelButton.setTextColor(Color.TRANSPARENT);
	        okButton.setText(getTranslatedString("ButtonOk", null));
	        okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The array keys are list positions. After an item is unchecked its entry can
					// hold false, which is why valueAt is tested below.
					SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
				    //save the state of the checked items
					String itemsString = null;
					ComboBoxItem itemAtPosition;
					// The answer is rebuilt from scratch; if OK is pressed with nothing checked,
					// it stays empty.
					ansArray = new JSONArray();
					if (checkedItems != null && checkedItems.size() > 0) {
						StringBuilder sb = new StringBuilder();
						for (int i=0; i<checkedItems.size(); i++) {
							if (checkedItems.valueAt(i)) {
								itemAtPosition = mAdapter.getItem(checkedItems.keyAt(i));
								ansArray.put(itemAtPosition.mValue);
								sb.append(itemAtPosition.mCaption).append(", ");
						    }
						}
						if (sb.length() > 0) {
							// Cuts the trailing ", ": "Red, Blue, " becomes "Red, Blue".
							itemsString = sb.substring(0, sb.length()-2);
						}
					}
					
					// If no caption was collected, the button shows the control caption again.
					if (!Utils.Strings.isBlankString(itemsString)) {
						((AQuery) mViewAq.id(R.id.report_control_combobox_button)).text(itemsString);
					} else {
						((AQuery) mViewAq.id(R.id.report_control_combobox_button)).text(getControlCaption());
					}
					getDialog().dismiss();
				}
			});
	        
	        cancelButton.setText(getTranslatedString("ButtonCancel", null));
	        cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					getDialog().dismiss();
				}
			});
	        
	 
	       
	        // A new adapter is built each time the view is created, over the shared item list,
	        // with the choice mode matching isMultiple.
	        mAdapter = new ComboBoxAdapter(mReportsFragment.getActivity(), mComboItems, mIsRtl, mControlData.isMultiple());
	       // Bind to our new adapter.
	        
	        listView.setAdapter(mAdapter);
	        if(mControlData.isMultiple()) {
	        	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        } else {
	        	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        }
	       
	        // Restores earlier picks by matching the stored values against item values. In single
	        // mode it stops at the first match, so only one row is checked.
	        if(ansArray.length() > 0) {
	        	int firstSelectedPosition = -1;
	        	List<String> selected = new ArrayList<String>();
	        	for(int i = 0, size = ansArray.length(); i < size; i++) {
	        		selected.add(ansArray.optString(i));
	        	}
	        	
	    		for(int i = 0, size = mComboItems.size(); i < size; i++) {
	    			if(selected.contains(mComboItems.get(i).mValue)) {
	    				if (firstSelectedPosition == -1) {
	    					firstSelectedPosition = i;
	    				}
	    				listView.setItemChecked(i, true);
	    				if(!mControlData.isMultiple()) break;
	    			}
	    		}
	    		// Scrolls to the first checked row. If no stored value matched any item, the
	    		// position is still -1.
	    		listView.setSelection(firstSelectedPosition);
	        }
	        listView.setDividerHeight(0);
	        // Removes the dialog window's title bar, so the layout's own title view is the only
	        // heading.
	        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        LayoutApplier.getInstance().applyColors(root);
	        return root;
	    }
	}
}
