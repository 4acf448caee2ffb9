package com.zalnovio.app.pages.cart;

import java.io.Serializable;
import java.util.List;

/**
 * Implementations are Serializable, so every non-transient field they add must also be
 * serializable, or writing the object fails.
 */
public interface ICartItem extends Serializable {
	
	 /**
     * Gets store item id.
     *
     * @return the id
     */
   String getId();

   /**
    * Sets store item id.
    *
    * @param id the id
    */
   void setId(String id);
   
   /**
    * Gets variant meta.
    *
    * @return the variant meta
    */
  String getVariantMeta();

  /**
   * Sets variant meta.
   *
   * @param variantMeta the variant meta
   */
  void setVariantMeta(String variantMeta);

   /**
    * Gets store item name.
    *
    * @return the name
    */
   String getName();

   /**
    * Sets store item name.
    *
    * @param name the item name
    */
   void setName(String name);

   /**
    * Gets the item price.
    *
    * @return the item price
    */
   double getPrice();

   /**
    * Sets the item price.
    *
    * @param price the new price
    */
   void setPrice(double price);

   /**
    * Gets the item image url.
    *
    * @return the image url
    */
   String getImageUrl();

   /**
    * Sets the item image url.
    *
    * @param url the new image url
    */
   void setImageUrl(String url);

   /**
    * Gets the quantity.
    *
    * @return the quantity
    */
   int getQuantity();

   /**
    * Sets the quantity.
    *
    * @param quantity the new quantity
    */
   void setQuantity(int quantity);

   /**
    * Gets the variants.
    *
    * @return the variants text to show in the store cart
    */
   String getVariants();

   /**
    * Sets the variants.
    *
    * @param variants the variants text to show in the store cart
    */
   void setVariants(String variants);
   
   /**
    * Gets the shipping.
    *
    * @return the shipping
    */
   double getShipping();

   /**
    * Sets the shipping.
    *
    * @param shipping the shipping
    */
   void setShipping(double shipping);
   
   /**
    * Gets the tax.
    *
    * @return the tax
    */
   double getTax();

   /**
    * Sets the tax.
    *
    * @param tax the tax
    */
   void setTax(double tax);
   
   /**
    * Sets the variant Id.
    *
    * @param variantId the variant Id
    */
   void setVariantId(String variantId);
   
   /**
    * Gets the variant Id.
    *
    * @return the variant Id
    */
   String getVariantId();
   
   
   /**
    * Gets collection id
    *
    * @return the collection id
    */
   String getCollectionId();
   
   /**
    * Sets collection id
    * 
    * @param collectionId The collection id 
    */
   void setCollectionId(String collectionId);
   
   /**
    * The list is serialized along with the item, so pass a serializable List implementation.
    * CartItem stores it without copying.
    */
   void setOptionSelection(List<Integer> optionSelection);
   
   /**
    * Returns whatever list was last set. CartItem returns null until a list is set.
    */
   List<Integer> getOptionSelection();
}
