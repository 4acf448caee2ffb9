/*
 * Helpers for the ordering pages. They fill up to four fixed related-item slots in an item-details
 * view and send their clicks back to the controller. They also build styled "name (+price)" text
 * for sub-option items, as a single string, a joined string or an array, and they build the
 * delivery-areas dialog. Related items go through populateRelatedItemsView, then
 * populateRelatedItemView, then setValueIfNotEmpty. Price text goes through getNamesWithPrices or
 * getNamesWithPricesArray, which both call getNameWithPrice. Every method is static and holds no
 * state; text, colours and images come from the injected localization, layout and image-loader
 * services.
 */
package com.zalnovio.app.pages.ordering;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.IOrderingFeedItemData;
import com.zalnovio.app.pages.ordering.data.IOrderingPageData.ISubOptionItem;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderingUtils
{


	/**
	 * All four slots are hidden first, then one slot per related item is shown and filled in list
	 * order. This way a slot left over from an earlier call with more items does not stay visible.
	 * Each click handler looks up the item's index in whichever feed the controller holds as
	 * active at click time, and casts that feed to IOrderingFeedData.
	 */
	public static void populateRelatedItemsView(View relatedItemsView, final ArrayList<IOrderingPageData.IOrderingFeedItemData> relatedItems, final IOrderingController controller, final FragmentActivity activity)
	{
		View relatedItem1Layout = relatedItemsView.findViewById(R.id.ordering_item_details_related_item1);
		View relatedItem2Layout = relatedItemsView.findViewById(R.id.ordering_item_details_related_item2);
		View relatedItem3Layout = relatedItemsView.findViewById(R.id.ordering_item_details_related_item3);
		View relatedItem4Layout = relatedItemsView.findViewById(R.id.ordering_item_details_related_item4);
		
		relatedItem1Layout.setVisibility(View.GONE);
		relatedItem2Layout.setVisibility(View.GONE);
		relatedItem3Layout.setVisibility(View.GONE);
		relatedItem4Layout.setVisibility(View.GONE);
		
		// Only counts 1 to 4 match a case. With 0 items, or with more than 4, no case runs and all
		// four slots stay hidden. For 3 items, entry at case 3 fills slots 3, 2 and 1 and leaves
		// slot 4 hidden.
		int relatedItemsCount = relatedItems.size();
		
		// cases fall through so every related item up to the count is shown
		switch (relatedItemsCount)
		{
			case 4:
				populateRelatedItemView(relatedItem4Layout, relatedItems.get(3));
				relatedItem4Layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						//go to the clicked related item
						controller.onItemClicked(activity, ((IOrderingFeedData)controller.getActiveFeed()).getItemIndex(relatedItems.get(3)), false);
					}
				});
			case 3:
				populateRelatedItemView(relatedItem3Layout, relatedItems.get(2));
				relatedItem3Layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						//go to the clicked related item
						controller.onItemClicked(activity, ((IOrderingFeedData)controller.getActiveFeed()).getItemIndex(relatedItems.get(2)), false);
					}
				});
			case 2:
				populateRelatedItemView(relatedItem2Layout, relatedItems.get(1));
				relatedItem2Layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						//go to the clicked related item
						controller.onItemClicked(activity, ((IOrderingFeedData)controller.getActiveFeed()).getItemIndex(relatedItems.get(1)), false);
					}
				});
			case 1:
				populateRelatedItemView(relatedItem1Layout, relatedItems.get(0));
				relatedItem1Layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						//go to the clicked related item
						controller.onItemClicked(activity, ((IOrderingFeedData)controller.getActiveFeed()).getItemIndex(relatedItems.get(0)), false);
					}
				});
		}
	}
	
	
	/**
	 * Makes the slot visible, then fills the name, price, description and image. A blank name or
	 * description, or a price of zero or NaN, hides its own view instead of showing empty text.
	 */
	private static void populateRelatedItemView(View relatedItemView, IOrderingFeedItemData relatedItem)
	{
		relatedItemView.setVisibility(View.VISIBLE);
		
		EllipsizingTextView relatedItemName = (EllipsizingTextView)relatedItemView.findViewById(R.id.name);
		ImageView relatedItemImage = (ImageView)relatedItemView.findViewById(R.id.image);
		ImageView defaultImage = (ImageView)relatedItemView.findViewById(R.id.default_image);
		setValueIfNotEmpty(relatedItemName, relatedItem.getName());
		
		TextView relatedItemPrice = (TextView)relatedItemView.findViewById(R.id.price);
		// The currency sign goes in front of the localized number, and the price is cast to float
		// before formatting.
		if(relatedItem.getPriceValue() != 0.0 && !Double.isNaN(relatedItem.getPriceValue())){
			relatedItemPrice.setVisibility(View.VISIBLE);
			String price = relatedItem.getCurrencySign() + Injector.getInstance().inject(ILocalization.class).formatNumber((float)relatedItem.getPriceValue());
			setValueIfNotEmpty(relatedItemPrice, price);
		}else{
			relatedItemPrice.setVisibility(View.GONE);
		}
	
		TextView relatedItemDescription = (TextView)relatedItemView.findViewById(R.id.description);
		// Hidden first so that a slot reused from an earlier item does not keep the old
		// description when the new one is blank.
		relatedItemDescription.setVisibility(View.GONE);
		String description = relatedItem.getDescription();
		if(!Utils.Strings.isBlankString(description)){
			relatedItemDescription.setText(description);
			relatedItemDescription.setVisibility(View.VISIBLE);
		}
		
		// With no thumbnail the placeholder image is shown; otherwise the image loader fills the
		// image view and the placeholder is hidden.
		if(Utils.Strings.isBlankString(relatedItem.getThumbnailImage())){
			defaultImage.setVisibility(View.VISIBLE);
		}else{
			ImageLoader.getInstance().loadImage(relatedItemImage, relatedItem.getThumbnailImage());
			defaultImage.setVisibility(View.GONE);
		}
	}
	
	
	
	/**
	 * Returns the view when it was filled and shown. Returns null when the view is null or the
	 * value is blank, and a blank value also hides the view. A view that is not a TextView only
	 * has its visibility changed.
	 */
	private static View setValueIfNotEmpty(View view, String value)
	{
		View result = null;
		
		if (view != null)
		{
			if (Utils.Strings.isBlankString(value))
			{
				view.setVisibility(View.GONE);
			}else{
				view.setVisibility(View.VISIBLE);
				
				if (view instanceof TextView)
				{
					((TextView) view).setText(value);
				}
				
				result = view;
			}
		}

		return result;
	}

	
	/**
	 * Example: name "Cheese", price 1.5 and sign "$" give "Cheese (+$1.50)". The spans run from 6
	 * + 1 = 7, which is the "(", to the full length of 15, so only "(+$1.50)" gets the colour and
	 * the textSize in pixels. A price of zero, below zero or NaN fails the > 0 test, and the plain
	 * name is returned with no spans.
	 */
	public static SpannableString getNameWithPrice(int textSize, ISubOptionItem item, String currencySign)
	{
		String displayItemName = item.getName();
		SpannableString nameWithSign = new SpannableString(displayItemName);
		
		double priceOfItem = item.getPriceValue();
		if(priceOfItem > 0){
			// The two-decimal format follows the device's default locale, so the decimal separator
			// may not be a dot.
			String price = String.format("%.2f", priceOfItem);
			price = " (+"+currencySign+price+")";
			nameWithSign = new SpannableString(displayItemName + price);
			
			int displayItemNameLength = displayItemName.length() + 1;//1 for the space
			int priceLength = nameWithSign.length();
			
			int someOtherColor=LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subTxt", "default");
	        ForegroundColorSpan fcsGold = new ForegroundColorSpan(someOtherColor);
	        nameWithSign.setSpan( fcsGold, displayItemNameLength, priceLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        
	        AbsoluteSizeSpan fcsAbs = new AbsoluteSizeSpan(textSize);
	        nameWithSign.setSpan( fcsAbs, displayItemNameLength, priceLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		}
		
		return nameWithSign;
	}
	
	
	/**
	 * Joins each item's styled text with ", " through TextUtils.concat, which keeps the spans of
	 * each part. Returns null, not an empty string, when the list is null or empty.
	 */
	public static CharSequence getNamesWithPrices(int textSize, ArrayList<ISubOptionItem> itemsForPrice, String currencySign)
	{
		CharSequence textForItems = null;
		
		if(itemsForPrice != null)
		{
			for(ISubOptionItem item : itemsForPrice)
			{
				SpannableString displayItemName = getNameWithPrice(textSize , item, currencySign);
				
				if(textForItems != null)
				{
					textForItems = TextUtils.concat(textForItems, ", ", displayItemName);
				}else{
					textForItems = displayItemName;
				}
			}
		}
		
		return textForItems;
	}
	
	/**
	 * Builds one styled entry per item in list order, so array index i matches list index i, as
	 * the dialog choice lists expect. itemsForPrice must not be null, and an empty list gives an
	 * empty array.
	 */
	public static SpannableString[] getNamesWithPricesArray(int textSize, ArrayList<ISubOptionItem> itemsForPrice, String currencySign)
	{
		SpannableString[] namesArray = new SpannableString[itemsForPrice.size()];
		for(int i=0;i<itemsForPrice.size();i++)
		{
			namesArray[i] = getNameWithPrice(textSize, itemsForPrice.get(i), currencySign);
		}
		
		return namesArray;
	}


	/**
	 * Builds the dialog and wires it but does not show it; the caller must call show(). The RTL or
	 * LTR layout is picked from app data. Colours are applied to the root before any text is set.
	 * Both titles come from translation keys, with customTranslation as the override. The close
	 * image or a touch outside the dialog dismisses it.
	 */
	@NonNull
	public static Dialog displayDeliveryAreaDialog(Context context, JSONObject customTranslation, String deliveryAreas, String deliveryHours)
	{

		final Dialog dialog = new Dialog(context,R.style.verificationDialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_delivery_areas_dialog_rtl : R.layout.ordering_delivery_areas_dialog);
		dialog.setCanceledOnTouchOutside(true);
		
		View rootDialog = dialog.findViewById(R.id.main_layout);
		LayoutApplier.getInstance().applyColors(rootDialog);
		
		TextView titleTextView = (TextView)dialog.findViewById(R.id.delivery_areas_title);
		Utils.Strings.setTranslatedString(titleTextView, "{$OrderingDeliveryAreaTitle}", customTranslation);

		TextView descriptionTextView = (TextView)dialog.findViewById(R.id.delivery_areas_description);
		Utils.Strings.setTextToTextView(deliveryAreas,descriptionTextView);
		
		TextView deliveryHoursTextView = (TextView)dialog.findViewById(R.id.delivery_hours_title);
		Utils.Strings.setTranslatedString(deliveryHoursTextView, "{$OrderingDeliveryHoursTitle}",customTranslation);
		
		TextView deliveryHoursDescription = (TextView)dialog.findViewById(R.id.delivery_hours_description);
		Utils.Strings.setTextToTextView(deliveryHours, deliveryHoursDescription);
		ImageView cancelButton = (ImageView)dialog.findViewById(R.id.close);
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
		
			@Override
			public void onClick(View v)
			{

				dialog.dismiss();
			
			}
		});

		return dialog;
	}
	
}
