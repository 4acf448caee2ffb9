/*
 * Shows the editable options of one ordering item as a vertical list of rows: a quantity stepper
 * first, then one tappable row per sub-option, then an optional comments field. populateSubOptions
 * stores the item, the translations and the listener, and it must run before any other method;
 * buildLayout then inflates the rows in that order. Tapping a sub-option row opens a single- or
 * multi-choice dialog that writes choices straight into the item's ISubOptionItem objects. The
 * dialog's Done and Clear buttons refresh that row's summary text. Each quantity change, dialog
 * choice and Clear is reported to the IItemChangeListener.
 */
package com.zalnovio.app.pages.ordering;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedItemData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.ISubOption;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.ISubOptionItem;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.ISubOptionItem.UserSelection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubOptionsLayout extends LinearLayout implements View.OnClickListener
{
	public static final String LMS_QUANTITY_KEY = "{$OrderingQuantity}";
	public static final String LMS_COMMENTS_KEY = "{$OrderingComments}";
	private static final String LMS_ITEM_COMMENTS_HINT = "{$OrderingItemCommentsHint}";
	public static final String LMS_CLEAR_KEY = "{$OrderingSelectionClear}";
	public static final String LMS_DONE_KEY = "{$OrderingSelectionDone}";
	public static final String LMS_SELECT_DEFAULT_VALUE = "{$OrderingSelectionDefaultValue}";
	
	public static final String LMS_BUTTON_OK = "{$ButtonOk}";
	
	private ArrayList<ArrayAdapter<ISubOptionItem>> mAdapters;
	private List<RelativeLayout> mSubOptionLayouts;
	/**
	 * Kept in the same order as mSubOptionLayouts, so a row's tag is also its index into this
	 * list.
	 */
	ArrayList<ISubOption> mSubOptions;
	private IItemChangeListener mItemChangeListener;
	private Context mContext;
	private JSONObject mOverrideTranslation;
	/**
	 * A pixel size read from a dimension resource and passed to the price spans, so the "(+price)"
	 * part is drawn at this absolute size.
	 */
	private int mSubOptionItemPriceTextSize;
	private boolean mAddComments;
	private IOrderingFeedItemData mFeedItemData;
	/**
	 * Set only when comments are enabled, and null otherwise.
	 */
	private EditText mCommentsEditText;


	/**
	 * Notified after each quantity change, dialog choice and Clear. The stored listener may be
	 * null, and then changes are not reported.
	 */
	public interface IItemChangeListener
	{
		public abstract void onSelectionChanged();
	}

	public interface IQuantityChangeListener
	{
		public abstract void onSelectionChanged();
	}

	public SubOptionsLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public SubOptionsLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SubOptionsLayout(Context context)
	{
		super(context);
	}

	/**
	 * Copies its arguments into fields before buildLayout runs, because the row builders and the
	 * later click handlers read them from there. itemData supplies the quantity, comments,
	 * currency sign and sub-options that are shown.
	 */
	public void populateSubOptions(IOrderingFeedItemData itemData, Context context, JSONObject overrideTranslation, boolean addComments, IItemChangeListener itemChangeListener)
	{
		mItemChangeListener = itemChangeListener;
		mFeedItemData = itemData;
		mSubOptions = itemData.getSubOptions();
		mContext = context;
		mOverrideTranslation = overrideTranslation;
		mAddComments = addComments;
		mSubOptionItemPriceTextSize = (int)mContext.getResources().getDimensionPixelSize(R.dimen.text_size_0);
		buildLayout();
	}

	/**
	 * Rows are added in a fixed order: quantity, then the sub-options in list order, then
	 * comments. Colours are then applied to the whole layout.
	 */
	private void buildLayout()
	{
		mSubOptionLayouts = new ArrayList<RelativeLayout>();
		mAdapters = new ArrayList<ArrayAdapter<ISubOptionItem>>();
		addQuantity();
		for (ISubOption subOption : mSubOptions)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ?  R.layout.ordering_sub_options_layout_rtl : R.layout.ordering_sub_options_layout, null, false);
														
			TextView name = (TextView)v.findViewById(R.id.name);
			RelativeLayout subOptionSelectionLayout = (RelativeLayout)v.findViewById(R.id.selection_layout);
			TextView selectionTextView = (TextView)v.findViewById(R.id.selection);
			// The row is added to the list before its tag is set, so indexOf returns its new
			// position, which matches this sub-option's index in mSubOptions.
			mSubOptionLayouts.add(subOptionSelectionLayout);
			// the tag holds the sub option index used by onClick
			subOptionSelectionLayout.setTag(mSubOptionLayouts.indexOf(subOptionSelectionLayout));
			subOptionSelectionLayout.setOnClickListener(this);
			
			
			int layoutResourceIdDialog_item = Injector.getInstance().inject(IAppData.class).isRtl()  ? R.layout.ordering_checked_text_view_rtl : R.layout.ordering_checked_text_view;

			ArrayList<ISubOptionItem> subOptionItems = subOption.getItems();
			ArrayList<ISubOptionItem> stringArray = new ArrayList<ISubOptionItem>();
			
			for(ISubOptionItem s : subOptionItems)
			{
				stringArray.add(s);
			}

			ArrayAdapter<ISubOptionItem> arrayAdapter = new ArrayAdapter<ISubOptionItem>(mContext, layoutResourceIdDialog_item, stringArray);
			mAdapters.add(arrayAdapter);

			name.setText(subOption.getName());
			
			addView(v);
			
			// Fills in the row's summary at once from the current user selections or the defaults.
			markSelected(selectionTextView, subOption);
		}
		
		addComments();
	
		LayoutApplier.getInstance().applyColors(SubOptionsLayout.this);
	}

	
	/**
	 * The number in the text view is the running quantity. Each click parses it, changes it by one
	 * within 1 to 20, writes it back to the view and to mFeedItemData, and notifies the listener.
	 * Example: at 20, increase computes 21, skips the update, and enableIncreaseButton(21)
	 * disables the button.
	 */
	private void addQuantity()
	{
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_quantity_layout_rtl : R.layout.ordering_quantity_layout, null, false);
		
		TextView name = (TextView)layout.findViewById(R.id.name);
		String title = Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_QUANTITY_KEY, mOverrideTranslation, null);
		name.setText(title);
		
		final TextView selectionTextView = (TextView)layout.findViewById(R.id.selection);
		int selectedQuantity = mFeedItemData.getQuantity();
		selectionTextView.setText(String.valueOf(selectedQuantity));
		
		final ImageView decreaseView = (ImageView)layout.findViewById(R.id.decrease);
		final ImageView increaseView = (ImageView)layout.findViewById(R.id.increase);
		enableDecreaseButton(selectedQuantity, decreaseView);
		enableIncreaseButton(selectedQuantity, increaseView);
		
		decreaseView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String numberStr = selectionTextView.getText().toString();
				int number = Integer.parseInt(numberStr);
				int selectedQuantity = number - 1;
				// Only quantities above 1 are lowered. At 1 nothing changes, and
				// enableIncreaseButton(0) leaves increase enabled.
				if(number > 1){
					selectionTextView.setText(String.valueOf(selectedQuantity));
					mFeedItemData.setQuantity(selectedQuantity);
					fireItemChangedEvent();
					enableDecreaseButton(selectedQuantity, decreaseView);
				}
				
				enableIncreaseButton(selectedQuantity, increaseView);
			}
		});
		

		increaseView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String numberStr = selectionTextView.getText().toString();
				int number = Integer.parseInt(numberStr);
				int selectedQuantity = number + 1;
				if(number < 20){
					selectionTextView.setText(String.valueOf(selectedQuantity));
					mFeedItemData.setQuantity(selectedQuantity);
					fireItemChangedEvent();
					// A successful increase always leaves the quantity at 2 or more, so decrease
					// becomes available.
					decreaseView.setEnabled(true);
				}
				
				enableIncreaseButton(selectedQuantity, increaseView);
			}
		});
		

		LayoutApplier.getInstance().applyColors(layout);
		addView(layout);
	}
	
	/**
	 * The range rule shared by both buttons: decrease only above 1, increase only below 20.
	 */
	private void enableDecreaseButton(int selectedQuantity, ImageView decreaseView){
		decreaseView.setEnabled(selectedQuantity > 1);
	}
	
	private void enableIncreaseButton(int selectedQuantity, ImageView increaseView){
		increaseView.setEnabled(selectedQuantity < 20);
	}
	
	
	/**
	 * Does nothing when comments are off. Otherwise it sets a translated title and hint and
	 * prefills the field with the item's stored comments.
	 */
	private void addComments()
	{
		if(mAddComments)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View layout = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_sub_options_comments_layout_rtl : R.layout.ordering_sub_options_comments_layout, null, false);
			
			TextView name = (TextView)layout.findViewById(R.id.comments_title);
			ILocalization localization = Injector.getInstance().inject(ILocalization.class);
			name.setText(localization.getTranslatedString(LMS_COMMENTS_KEY, mOverrideTranslation, null));
			
			mCommentsEditText = (EditText)layout.findViewById(R.id.comments_edit_text);
			mCommentsEditText.setHint(localization.getTranslatedString(LMS_ITEM_COMMENTS_HINT, mOverrideTranslation, null));
			String comments = mFeedItemData.getComments();
			mCommentsEditText.setText(comments);
			
			addView(layout);
		}
	}
	
	

	/**
	 * view is the tapped selection row, and its tag is the sub-option index. Dialog choices are
	 * written to the items as they are tapped, but the row's summary text changes only on Done or
	 * Clear.
	 */
	@Override
	public void onClick(final View view)
	{
		int index=(Integer)view.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		
		final ISubOption subOption = mSubOptions.get(index);
		
		
		builder.setTitle(subOption.getName());
		final ArrayList<ISubOptionItem> subOptionItems = subOption.getItems();

		
		if(subOption.isSingleSelection())
		{
			
			// The first item found checked becomes the preselected entry. An item the user has
			// changed counts when it is marked SELECTED; an untouched item counts when it is
			// selected by default. -1 leaves no entry checked.
			int selectedIndex = -1;
			
			for(int i=0; i<subOptionItems.size() ; i++)
			{
				ISubOptionItem subOptionItem = subOptionItems.get(i);
				
				if(subOptionItem.isChangeBuyUser()){
					if(subOptionItem.getUserSelection() == UserSelection.SELECTED){
						selectedIndex = i;
						break;
					}
				}else{
					if(subOptionItem.isSelectedByDefault()){
						selectedIndex = i;
						break;
					}
				}
			}
			
			
			SpannableString[] namesWithPricesArr = OrderingUtils.getNamesWithPricesArray(mSubOptionItemPriceTextSize, subOption.getItems(), mFeedItemData.getCurrencySign());
			
			builder.setSingleChoiceItems(namesWithPricesArr, selectedIndex, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Every item is set to DESELECTED first, so at most one ends up SELECTED.
					if(subOption.isSingleSelection())
					{
						for(ISubOptionItem c : subOptionItems)
						{
							c.setUserSelection(UserSelection.DESELECTED);
						}
						
						ISubOptionItem subOptionItem = subOptionItems.get(item);
						subOptionItem.setUserSelection(UserSelection.SELECTED);
						
						fireItemChangedEvent();
					}
				}
			});
		
		}else{

			// Uses the same rule as the single-choice case, but checks every matching item rather
			// than stopping at the first.
			boolean[] selectedItems =  new boolean[subOptionItems.size()];
			for(int i=0; i<subOptionItems.size() ; i++)
			{
				selectedItems[i] = false;
				
				ISubOptionItem subOptionItem = subOptionItems.get(i);
				
				if(subOptionItem.isChangeBuyUser()){
					if(subOptionItem.getUserSelection() == UserSelection.SELECTED){
						selectedItems[i] = true;
					}
				}else{
					if(subOptionItem.isSelectedByDefault()){
						selectedItems[i] = true;
					}
				}
			}
			
			SpannableString[] namesWithPricesArr = OrderingUtils.getNamesWithPricesArray(mSubOptionItemPriceTextSize, subOption.getItems(), mFeedItemData.getCurrencySign());
			
			builder.setMultiChoiceItems(namesWithPricesArr, selectedItems, new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					// Each toggle is stored and reported at once, without waiting for Done.
					ISubOptionItem subOptionItem = subOptionItems.get(which);
					subOptionItem.setUserSelection(isChecked ? UserSelection.SELECTED : UserSelection.DESELECTED);
					fireItemChangedEvent();
				}
			});
		}

		final AlertDialog alertDialog=builder.create();
		
		String clearText = Utils.Strings.getTranslatedText(LMS_CLEAR_KEY, mOverrideTranslation, null);
		String doneText = Utils.Strings.getTranslatedText(LMS_DONE_KEY, mOverrideTranslation, null);
		
		// Done only redraws the summary, because the selections were already stored while tapping.
		// The selection TextView is found inside the tapped row.
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TextView selectionView = (TextView)view.findViewById(R.id.selection);
				markSelected(selectionView, subOption);
			}
		});

		
		// Clear deselects every item through the sub-option, resets the summary to the translated
		// placeholder and reports the change.
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, clearText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				subOption.deselectAllItems();
				
				
				TextView selectionView = (TextView)view.findViewById(R.id.selection);
				Utils.Strings.setTranslatedString(selectionView, SubOptionsLayout.LMS_SELECT_DEFAULT_VALUE, mOverrideTranslation);
				
				fireItemChangedEvent();
			}
		});
		
		
		
		
		
		alertDialog.show();
	}
	
	
	private void fireItemChangedEvent()
	{
		if(mItemChangeListener != null)
		{
			mItemChangeListener.onSelectionChanged();
		}
	}
	

	/**
	 * An empty selection shows the translated placeholder. A single-selection option shows one
	 * styled name with its price. A multi-selection option shows the selected names joined by ",
	 * ".
	 */
	private void markSelected(TextView selectionView, ISubOption subOption)
	{
		if(subOption.isEmptySelection()){
			Utils.Strings.setTranslatedString(selectionView, SubOptionsLayout.LMS_SELECT_DEFAULT_VALUE, mOverrideTranslation);
		}else{
			
			if(subOption.isSingleSelection()){
				ISubOptionItem item = subOption.getSelectedItem();
				SpannableString oneName = OrderingUtils.getNameWithPrice(mSubOptionItemPriceTextSize, item, mFeedItemData.getCurrencySign());
				selectionView.setText(oneName);
			}else{
				
				ArrayList<ISubOptionItem> itemsForPrice = subOption.getSelectedItems();
				CharSequence namesWithPrices = OrderingUtils.getNamesWithPrices(mSubOptionItemPriceTextSize, itemsForPrice, mFeedItemData.getCurrencySign());
				selectionView.setText(namesWithPrices);
			}
		}
	}
	
 	/**
 	 * Works only if comments were enabled in populateSubOptions; otherwise mCommentsEditText was
 	 * never set.
 	 */
 	public String getComments()
	{
		return mCommentsEditText.getText().toString();
	}
}
