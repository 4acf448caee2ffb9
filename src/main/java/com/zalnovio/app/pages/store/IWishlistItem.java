package com.zalnovio.app.pages.store;

import java.io.Serializable;

/**
 * A product on the wishlist, kept in the wishlist file: its id and its meta.
 */
public interface IWishlistItem extends Serializable {

	/**
	 * Implementations are written to the wishlist file, so their serialized form has to stay
	 * readable.
	 */
	String getId();

	void setId(String id);

	String getMeta();

	void setMeta(String meta);
}
