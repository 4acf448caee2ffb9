/*
 * Holds a wishlist entry's id and meta string; two items are equal when they share a runtime class
 * and id.
 */
package com.zalnovio.app.pages.store;

public class WishlistItem implements IWishlistItem {

    private String mId;
    private String mMeta;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public String getMeta() {
        return mMeta;
    }

    @Override
    public void setMeta(String meta) {
        mMeta = meta;
    }

    /**
     * Compares ids only, ignoring meta; two null ids count as equal, and an object of another
     * class, a subclass included, never does.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && getClass() == obj.getClass()) {
            IWishlistItem temp = (IWishlistItem) obj;
            equal = mId == null ? temp.getId() == null : mId.equals(temp.getId());
        }
        return equal;
    }
}
