/*
 * Holds one order while it is being built: its items, a running price from the items and the tip,
 * totals and display strings set from outside, and the chosen payment provider. addOrderItem
 * appends an item, raises the new-item flag, takes the currency sign from that item and
 * recalculates the price. getPrice recalculates on every call, so a tip changed later is still
 * counted. clear resets contents, tip, session, errors, take-away and payment choice. It leaves
 * the order number, currency sign, total price, delivery fee and new-item flag as they were.
 */
package com.zalnovio.app.pages.ordering.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;

public class Order implements Serializable
{
	/**
	 * Created on first read by getSessionId and nulled by clear, so each cleared order gets a
	 * fresh UUID on its next read.
	 */
	private String mSessionId;
	private String mComments;
	/**
	 * True until the first item is added; clear sets it back to true.
	 */
	private boolean mNewOrder = true;
	/**
	 * Cached sum of item prices plus tip, refreshed by calculatePrice.
	 */
	private double mPrice = 0.0;
	private ArrayList<IOrderingPageData.IOrderingFeedItemData> mOrderItems = new ArrayList<IOrderingPageData.IOrderingFeedItemData>();
	private String mErrorCode;
	private boolean mTakeAway = false;
	private double mTip = 0.0;
	private OrderDetails mOrderDetails;
	private String mOrderNumber;
	/**
	 * Overwritten by every added item, so it follows the most recently added one.
	 */
	private String mCurrencySign;
	private double mTotalPrice;
	private double mDeliveryFee;
	private boolean mNewItemAdded;
	private String mPaymentProviderId;
	/**
	 * -1 means no provider chosen; it matches none of the is...Payment checks.
	 */
	private int mPaymentProviderType = -1;

	public Order(){
		mOrderItems = new ArrayList<IOrderingPageData.IOrderingFeedItemData>();
	}
	
	public ArrayList<IOrderingPageData.IOrderingFeedItemData> getOrderItems(){
		return mOrderItems;
	}
	
	/**
	 * Recalculates first so a tip set after the last addOrderItem is included.
	 */
	public double getPrice() {
		calculatePrice();
		return mPrice;
	}
	
	public String getCurrencySign() {
		return mCurrencySign;
	}
	
	public boolean isEmpty() {
		return mOrderItems == null || mOrderItems.isEmpty();
	}
	
	public void addOrderItem(IOrderingPageData.IOrderingFeedItemData dishData){
		// A null item is ignored and leaves the flags unchanged.
		if(dishData == null) return;
		
		mNewItemAdded = true;
		mNewOrder = false;
		if(mOrderItems == null){
			mOrderItems = new ArrayList<IOrderingPageData.IOrderingFeedItemData>();
		}
		mOrderItems.add(dishData);
		mCurrencySign = dishData.getCurrencySign();
		calculatePrice();
	}
	
	/**
	 * Multiplies each item's quantity by its total pricing value and adds the tip. Example: items
	 * of 2 x 4.5 and 1 x 3 with a tip of 1 give 9 + 3 + 1 = 13.
	 */
	private void calculatePrice() {
		double price = 0;
		for (IOrderingPageData.IOrderingFeedItemData dishData : mOrderItems) {
			int quantity = dishData.getQuantity();
			double priceValue = dishData.getTotalPricingValue();
			price += (quantity*priceValue);
		}
		mPrice = mTip + price;
	}

	public boolean isNewItemAdded() {
		return mNewItemAdded;
	}

	public void setNewItemAdded(boolean newItemAdded) {
		this.mNewItemAdded = newItemAdded;
	}
	
	/**
	 * Each item adds its own selected-state JSON, in the order the items were added; no items give
	 * an empty array.
	 */
	public JSONArray convertOrderToJSONArray(){
		JSONArray order = new JSONArray();
		if(mOrderItems != null){
			for (IOrderingPageData.IOrderingFeedItemData item : mOrderItems) {
				order.put(item.convertSelectedToJSON());
			}
		}
		return order;
	}
	
	public void clear(){
		mTip = 0.0;
		mComments = null;
		mOrderItems.clear();
		mPrice = 0.0;
		mSessionId = null;
		mNewOrder = true;
		this.mErrorCode = null;
		mTakeAway = false;
		mOrderDetails = null;
		mPaymentProviderType = -1;
		mPaymentProviderId = null;
	}

	public void serOrderNumber(String result) {
		this.mOrderNumber = result;
	}

	public String getOrderNumber() {
		return mOrderNumber;
	}
	
	public String getComments() {
		return mComments;
	}
	
	public double getTip(){
		return mTip;
	}
	
	public void setTip(double tip){
		this.mTip = tip;
	}
	
	public void setComments(String trim) {
		this.mComments = trim;
	}

	public void setTotalPrice(double totalPriceDoubleValue){
		this.mTotalPrice = totalPriceDoubleValue;
	}
	
	public double getTotalPrice(){
		// For take-away the delivery fee is subtracted from the stored total. Example: total 30,
		// fee 5, take-away gives 25, delivery gives 30.
		return mTakeAway ? this.mTotalPrice - mDeliveryFee : this.mTotalPrice;
	}

	public void setDeliveryFee(double deliveryFee) {
		this.mDeliveryFee = deliveryFee;
	}
	
	public String getSessionId(){
		if(mSessionId == null){
			mSessionId = UUID.randomUUID().toString();
		}
		return mSessionId;
	}
	
	public boolean isNewOrder(){
		return mNewOrder;
	}

	public String getPaymentProviderId() {
		return mPaymentProviderId;
	}
	
	public void setErrorCode(String errorCode) {
		this.mErrorCode = errorCode;
	}

	public String getErrorCode() {
		return this.mErrorCode;
	}

	public void setTakeAway(boolean allowPickup) {
		this.mTakeAway  = allowPickup;
	}

	public boolean isTakeAway() {
		return mTakeAway;
	}

	public void setOrderDetailsForDisplay(String subTotal, String deliveryFee, String tax, String tip, String totalPrice, String totalWithoutDeliveryFee) {
		mOrderDetails = new OrderDetails( subTotal,  deliveryFee,  tax,  tip,  totalPrice,  totalWithoutDeliveryFee);
	}
	
	public OrderDetails getOrderDetails(){
		return mOrderDetails;
	}
	
	public void setPaymentProviderType(int paymentType) {
		this.mPaymentProviderType = paymentType;
	}
	
	public void setPaymentProviderId(String providerId){
		this.mPaymentProviderId = providerId;
	}
	
	public boolean isCashPayment(){
		// The payment checks compare the stored type with 3, 0 and 1; any other value, including
		// -1, makes all three false.
		return 3 == mPaymentProviderType;
	}
	
	public boolean isPaypalPayment(){
		return mPaymentProviderType == 0;
	}

	public boolean isStripePayment() {
		return 1 == mPaymentProviderType;
	}
	
	public void clearPaymentProvider(){
		// Same payment reset that clear performs, without touching the items.
		mPaymentProviderType = -1;
		mPaymentProviderId = null;
	}
	
	public int getPaymentProviderType() {
		return mPaymentProviderType;
	}
	
	public class OrderDetails implements Serializable{

		private String mSubTotal;
		private String mDeliveryFee;
		private String mTax;
		private String mTipValue;
		private String mTotal;
		private String mTotalWithoutDeliveryFee;

		public OrderDetails(String subTotal, String deliveryFee, String tax,
				String tip, String total, String totalWithoutDeliveryFee) {
			mSubTotal = subTotal;
			mDeliveryFee = deliveryFee;
			mTax = tax;
			mTipValue = tip;
			mTotal = total;
			mTotalWithoutDeliveryFee = totalWithoutDeliveryFee;
		}
		
		public String getSubTotal() {
			return mSubTotal;
		}
		
		public String getDeliveryFee() {
			return mDeliveryFee;
		}
		
		public String getTax() {
			return mTax;
		}

		public String getTipValue(){
			return mTipValue;
		}
		
		public String getTotal(boolean asTakeAway) {
			// Returns the stored string chosen by the flag; no arithmetic is done on these display
			// values.
			return asTakeAway ? mTotalWithoutDeliveryFee : mTotal;
		}
	}
}
