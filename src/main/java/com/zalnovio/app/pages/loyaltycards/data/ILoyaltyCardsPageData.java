package com.zalnovio.app.pages.loyaltycards.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * A punch cards page: each card has slots that a staff code stamps, one at a time.
 */
public interface ILoyaltyCardsPageData extends IPageData<ILoyaltyCardsPageData.ILoyaltyCardsFeedData> {

	interface ILoyaltyCardsFeedData extends IPageData.IPageFeedData<Void, ILoyaltyCardsFeedItemData> {
	}

	interface ILoyaltyCardsFeedItemSlot {
		/** "punch", "mid-freebie" or "freebie" */
		String getSlotType();

		/** from 1 */
		int getSlotIndex();

		boolean isSlotPunched();

		void setSlotPunched(boolean punched);

		/** "$auto" shows the slot's number */
		String getPunchText();

		String getAfterPunchText();

		/** the stamp screen's title (a translation key) */
		String getPunchLayout();

		/** the success screen's title (a translation key) */
		String getAfterPunchLayout();

		String getFreebieName();
	}

	interface ILoyaltyCardsFeedItemData {
		String getId();

		String getOfferTitle();

		String getTitle();

		String getDescription();

		String getDisclaimer();

		String getHeaderImage();

		/** past validUntil, or every slot stamped: the card takes no more stamps */
		boolean isExpired();

		long getValidFrom();

		long getValidUntil();

		List<ILoyaltyCardsFeedItemSlot> getSlotsArray();

		int getTotalSlots();

		int getNumberOfSlotsPunched();

		/**
		 * @param which 0 the slot's background, 1 its overlay
		 */
		String getImageForKey(ILoyaltyCardsFeedItemSlot slot, int which);

		ILoyaltyCardsFeedItemSlot getNextSlotToProcess();

		void setNextSlotToProcess(ILoyaltyCardsFeedItemSlot slot);

		LoyaltyCardsPageDataImpl.LoyaltyCardFeedItemDataImpl.LoyaltyCardsFeedItemLimits getFeedItemLimits();

		/** dd/MM/yyyy */
		String getLastPunchDate();

		void setLastPunchDate(String date);

		int getPunchesPerCurrentDay();

		void setPunchesPerCurrentDay(int punches);

		/** ms since the epoch before which no code is taken */
		long getBlockUntil();

		void setLoyaltyCardFeedItemBlockUntilTime(long blockUntil);

		/** keeps the slots' stamps on the device */
		void setLoyaltyCardFeedItemSlots();

		void updateLoyaltyCardFeedItemFromCache();
	}
}
