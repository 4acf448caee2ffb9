/*
 * Holds one cart entry as a plain set of properties: the store item, variant and collection ids,
 * display name, image URL, variant meta and variant text, unit price, quantity, shipping, tax and
 * the chosen option indexes. Every getter and setter reads or writes one field directly, with no
 * checks or derived values. Equality depends on the id and the variant meta only.
 */
package com.zalnovio.app.pages.cart;

import java.util.List;

public class CartItem implements ICartItem {
	private String mId;
	private String mVariantId;
	private String mCollectionId;
	private String mName;
	private String mImageUrl;
	private String mVariantMeta;
	private String mVariantsText;
	private double mPrice;
	private int mQuantity;
	private double mShipping;
	private double mTax;
	private List<Integer> mOptionSelection;
	
	@Override
	public String getId() {
		return mId;
	}

	@Override
	public void setId(String id) {
		mId = id;
	}
	
	@Override
	public String getVariantMeta() {
		return mVariantMeta;
	}
	
	@Override
	public void setVariantMeta(String variantMeta) {
		mVariantMeta = variantMeta;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}

	@Override
	public double getPrice() {
		return mPrice;
	}

	@Override
	public void setPrice(double price) {
		mPrice = price;
	}

	@Override
	public String getImageUrl() {
		return mImageUrl;
	}

	@Override
	public void setImageUrl(String url) {
		mImageUrl = url;
	}

	@Override
	public int getQuantity() {
		return mQuantity;
	}

	@Override
	public void setQuantity(int quantity) {
		this.mQuantity = quantity;
	}

	@Override
	public String getVariants() {
		return mVariantsText;
	}

	@Override
	public void setVariants(String variants) {
		mVariantsText = variants;
	}

	@Override
	public double getShipping() {
		return mShipping;
	}

	@Override
	public void setShipping(double shipping) {
		mShipping = shipping;		
	}

	@Override
	public double getTax() {
		return mTax;
	}

	@Override
	public void setTax(double tax) {
		mTax = tax;
	}

	@Override
	public void setVariantId(String variantId) {
		mVariantId = variantId;
		
	}

	@Override
	public String getVariantId() {
		return mVariantId;
	}
	
	/**
	 * Two items are equal only when both are exactly CartItem (a subclass or another ICartItem
	 * implementation never matches) and their id and variant meta are equal, with null equal to
	 * null. Price, quantity, ids of variant and collection and the option list are ignored, so id
	 * "A" with meta "red" and quantity 1 equals id "A" with meta "red" and quantity 5.
	 */
	@Override	    
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass() && ((mId == null ? ((ICartItem) o).getId() == null : mId.equals(((ICartItem) o).getId())) && (mVariantMeta == null ? ((ICartItem) o).getVariantMeta() == null : mVariantMeta.equals(((ICartItem) o).getVariantMeta())));
    }
	
	@Override
	public String getCollectionId() {
		return mCollectionId;
	}

	@Override
	public void setCollectionId(String collectionId) {
		mCollectionId = collectionId;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show through
	 * getOptionSelection.
	 */
	@Override
	public void setOptionSelection(List<Integer> optionSelection) {
		mOptionSelection = optionSelection;
	}
	
	@Override
	public List<Integer> getOptionSelection() {
		return mOptionSelection;
	}

}
