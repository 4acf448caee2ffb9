/*
 * Defines a scratch card page: a feed of cards, plus prize list methods that take a Context
 * because the prizes are stored on the device. A feed item carries the card's basic texts, and its
 * card details are set later from JSON through setScratchCardDetails and read back through
 * getScratchCardDetails.
 */
package com.zalnovio.app.pages.scratch.data;

import android.content.Context;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.scratch.WinPrizeObject;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A scratch card page: a feed of scratch cards, and the prizes won and saved on this device.
 */
public interface IScratchPageData extends IPageData<IScratchPageData.IScratchFeedData> {

	interface IScratchFeedData extends IPageData.IPageFeedData<Void, IScratchFeedItemData> {
		ArrayList<WinPrizeObject> getPrizeList(Context ctx);

		void setPrizeList(ArrayList<WinPrizeObject> prizeList, Context ctx);

		/**
		 * This returns a boxed Boolean rather than a primitive.
		 */
		Boolean hasPrizes(Context ctx);

		int getPrizeCount(Context ctx);
	}

	interface IScratchFeedItemData {

		interface IScratchCardDetails {
			String getId();

			String getTitle();

			String getInstructions();

			String getImageUrl();

			String getSubTitle();

			boolean isWinning();

			String getInfo();

			String getShareText();

			String getmDominantColor();
		}

		String getId();

		String getTitle();

		String getMotivation();

		int getLockType();

		/**
		 * Fills the details that getScratchCardDetails returns. The item itself is built without
		 * them.
		 */
		void setScratchCardDetails(JSONObject scratchCardDetails);

		String getInstructions();

		String getInfo();

		String getCardTerms();

		IScratchCardDetails getScratchCardDetails();
	}
}
