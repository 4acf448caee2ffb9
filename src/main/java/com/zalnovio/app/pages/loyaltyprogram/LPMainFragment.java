/*
 * Runs a loyalty-program main screen with a swipeable pager of gift cards inside a movable pocket
 * layout, a progress bar of the user's points toward the next card, and a gift button that claims
 * a card once enough points exist. onCreateView binds the views, builds the pager through
 * displayGiftCards, then calls loadPointsBalance. That method compares the server balance with one
 * stored in preferences under a per-page key, and either plays an additional-points sequence or
 * shows the normal action button. Animations chain through listeners: points badge, progress fill,
 * gift fade-in, then ripple. A successful claim unlocks a card, subtracts the card cost from the
 * balance, stores the result, and either keeps the ripple or fades back to the progress view.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimationListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.AnimatorListenerWrapper;
import com.zalnovio.app.pages.loyaltyprogram.animation.FixedSpeedScroller;
import com.zalnovio.app.pages.loyaltyprogram.animation.MotionLayout;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives card taps from the pager adapter and drives every screen action through the injected
 * controller, which also supplies page data, feeds and translations.
 */
public class LPMainFragment extends ConduitFragment implements LPGiftCardPagerAdapter.OnCardClickListener {

	/**
	 * Top margin for the pocket layout when only a locked card, or no card at all, is shown; it is
	 * smaller than the minimum margin, so the pocket sits higher.
	 */
	public static final int LOCKED_CARD_MARGIN_TOP_DP = 110;
	/**
	 * Default page-change scroll duration in milliseconds, restored on every scroll after a claim
	 * has set a slower one.
	 */
	public static final int PAGER_SCROLL_DURATION = 200;
	
	/**
	 * Override translations fetched once in onCreateView and passed to every translated string on
	 * this screen.
	 */
	private JSONObject mFeedOverrideTranslation;
	private final ILPController mController;
	
	/**
	 * Translation keys resolved by Utils.Strings; populateMessagesText picks one title/subtitle
	 * pair from them.
	 */
	private static final String LMS_FIRST_TIME_TITLE = "{$LoyaltyProgramMainTitle}";
	private static final String LMS_FIRST_TIME_SUB_TITLE = "{$LoyaltyProgramMainSubTitle}";
	private static final String LMS_GET_GIFT_CARD_TITLE = "{$LoyaltyProgramMainGetGiftCardTitle}";
	private static final String LMS_GET_GIFT_CARD_SUB_TITLE = "{$LoyaltyProgramMainGetGiftCardSubTitle}";
	private static final String LMS_LOW_BALANCE_TITLE = "{$LoyaltyProgramMainLowBalanceTitle}";
	private static final String LMS_LOW_BALANCE_SUB_TITLE = "{$LoyaltyProgramMainLowBalanceSubTitle}";
	private static final String LMS_MISSING_POINTS_TITLE = "{$LoyaltyProgramMainMissingPointsTitle}";
	private static final String LMS_MISSING_POINTS_SUB_TITLE = "{$LoyaltyProgramMainMissingPointsSubTitle}";
	private static final String LMS_TOTAL_POINTS = "{$LoyaltyProgramMainTotalPoints}";
	private static final String LMS_FAILED_TO_CLAIM_CARD = "{$LoyaltyProgramMainFailedToClaimCard}";
	
	public static final String LMS_POINTS_SIGN = "{$LoyaltyProgramPointsSign}";

	/**
	 * Tablets get a larger top margin; this value becomes the minimum margin when the navigation
	 * type is not 0.
	 */
	public static final int TOP_DP = DeviceSettings.isTablet() ? 236: 228;
	/**
	 * Evaluated once, when the class is loaded, through the injector, so the navigation provider
	 * must already be injectable by then.
	 */
	public static final int MINIMUM_MARGIN_TOP_DP = (Injector.getInstance().inject(INavigationProvider.class).getNavigationType() == 0)?
			195 : TOP_DP;
	
	/**
	 * False for the first onCreateView and set true at its end, so a later view creation also asks
	 * the controller to refresh customer data once the first animation ends.
	 */
	private boolean mReloadBalance = false;
	private FixedSpeedScroller mFixedSpeedScroller;
	private LPGiftCardPagerAdapter mCardPagerAdapter;
		
	private MotionLayout mPocketLayout;
	private View mPointsLayout;
	private View mGiftButtonLayout;
	private View mEmptyCircleView;
	private TextView mTitleView;
	private TextView mSubTitleView;
	private TextView mPointsValue;
	private TextView mAdditionalPointsView;
	private ProgressBar mProgressBar;
	private ImageView mGiftCircleView;
	private ImageView mGiftButtonView;
	/**
	 * Points a gift card costs, taken from the program profile; used as the progress bar's max and
	 * subtracted on each claim. Stays 0 without a profile.
	 */
	private int mTotalPointsBalance;
	/**
	 * User's current points from page data, lowered locally on each successful claim.
	 */
	private int mPointsBalance; 
	private ViewPager mCardsViewPager;
	private String mUsername;

	private static final String DATA_KEY = "data";

	public LPMainFragment(ILPController controller) {
		super();
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// RTL apps inflate a mirrored layout; both layouts must contain the same view ids.
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		final View root = inflater.inflate(rtl? R.layout.loyalty_program_main_rtl : R.layout.loyalty_program_main, container, false);
		
		mFeedOverrideTranslation = mController.getFeedOverrideTranslation();

		ILPPageData pageData = mController.getIPageData();
		LPProfile programProfile = pageData.getProgramProfile();
				
		LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
		// Without registration details mUsername stays null and is passed as the "name"
		// translation parameter.
		if(registrationDetails != null) {
			mUsername = registrationDetails.getName();
		}
		mPocketLayout = (MotionLayout) root.findViewById(R.id.pocket_layout);
		
		View contentLayout = root.findViewById(R.id.content_layout);
		// The pocket layout moves this content view while the user drags it.
		mPocketLayout.setContentLayout(contentLayout);
		
		mTitleView = (TextView) root.findViewById(R.id.title);
		mSubTitleView = (TextView) root.findViewById(R.id.sub_title);
		mPointsLayout = root.findViewById(R.id.points_layout);
		mPointsValue = (TextView) root.findViewById(R.id.points_value);
		mAdditionalPointsView = (TextView) root.findViewById(R.id.additional_points);
		
		TextView pointsSignView = (TextView) root.findViewById(R.id.points_sign);
		TextView totalPointsValue = (TextView) root.findViewById(R.id.total_points_value);
		TextView totalPointsSignView = (TextView) root.findViewById(R.id.total_points_sign);
		mProgressBar = (ProgressBar) root.findViewById(R.id.card_points_progress_bar);
		mGiftButtonLayout = root.findViewById(R.id.gift_button_layout);
		mEmptyCircleView = root.findViewById(R.id.empty_circle);
		mGiftCircleView = (ImageView) root.findViewById(R.id.gift_circle);
		mGiftButtonView = (ImageView) root.findViewById(R.id.gift_button);
		LPFooterLayout footerLayout = (LPFooterLayout) root.findViewById(R.id.loyalty_program_footer_layout);
				
		// Must run after mPocketLayout is bound, because displayGiftCards sets the pocket's top
		// margin and motion mode.
		displayGiftCards(root); //feed items

		// Starting state: progress bar and points visible, gift circle and button hidden and
		// disabled, until loadPointsBalance picks an animation.
		mProgressBar.setVisibility(View.VISIBLE);
		mPointsLayout.setVisibility(View.VISIBLE);
		mGiftCircleView.setVisibility(View.INVISIBLE);
		mGiftButtonLayout.setVisibility(View.INVISIBLE);
		mGiftButtonView.setVisibility(View.INVISIBLE);
		enableClaimCardButton(false);

		Utils.Strings.setTranslatedString(pointsSignView, LMS_POINTS_SIGN, mFeedOverrideTranslation);
    	
		// Without a profile mTotalPointsBalance stays 0, which gives a progress max of 0 and makes
		// createProgressAnimation return null.
		if(programProfile != null) {
			mTotalPointsBalance = programProfile.getPointsValue();
			Utils.Strings.setFormattedNumberToTextView(totalPointsValue, mTotalPointsBalance);
			
		}
    	Utils.Strings.setTranslatedString(totalPointsSignView, LMS_TOTAL_POINTS, mFeedOverrideTranslation);
    	
		// Card cost is the max, so the bar shows the fraction of a card earned; for example 300
		// points of a 500-point card fills 60%.
		mProgressBar.setMax(mTotalPointsBalance);
    	// MULTIPLY tints the progress drawable with the theme color for this tag.
    	int colorForProgressTag = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_hdlIcn", "default");
    	mProgressBar.getProgressDrawable().setColorFilter(colorForProgressTag, PorterDuff.Mode.MULTIPLY);

    	int colorForCircleTag = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_contentSession_bg", "default");
    	mGiftCircleView.setColorFilter(colorForCircleTag, PorterDuff.Mode.MULTIPLY);
		      
    	mGiftButtonView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				claimGiftCard();
			}
		});
    	// On the first creation this passes false, so no customer refresh follows the animation.
    	loadPointsBalance(mReloadBalance);

    	footerLayout.setFragmentType(ILPController.FragmentType.MAIN);
    	footerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.Usages.sendAnalytics("frequentbuyer.main.scanreciept_click", "frequentbuyer.main", null, false);
				// Passes -1 as the request code to the receipt scan.
				mController.startRecipeScan(LPMainFragment.this, -1);
			}
		});
    	mReloadBalance = true;
		LayoutApplier.getInstance().applyColors(root);

    	return root;
	}
	
	/**
	 * Reads the stored balance before overwriting it with the server balance, so the comparison
	 * sees the previous value. For example, stored 200 and server 350 plays a "+150" animation;
	 * stored 350 or more goes straight to the action button.
	 */
	private void loadPointsBalance(boolean reloadBalance) {
		ILPPageData pageData = mController.getIPageData();
		mPointsBalance = pageData.getUserPointsBalance();

		String balanceKeyName = getPointsBalanceKeyName();
		int localBalance = PreferencesWrapper.getIntValue(balanceKeyName, 0);
		// Saving now means the next call, including the recheck after a customer refresh, compares
		// against this balance.
		PreferencesWrapper.saveInt(balanceKeyName, mPointsBalance, true);

		// A balance that fell, such as after a claim, takes the else branch with no gain
		// animation.
		if(localBalance < mPointsBalance) { //current balance is bigger than local balance
			
			startAdditionalPointsAnimation(localBalance);
		} 
		else {

			displayActionButton(reloadBalance);			
		}

		Utils.Strings.setFormattedNumberToTextView(mPointsValue, mPointsBalance);
	}
	
	/**
	 * Disables the button and stops the ripple first, so a second tap cannot start another claim
	 * while the request is pending.
	 */
	protected void claimGiftCard() {
		mGiftButtonView.setEnabled(false);
		mGiftCircleView.clearAnimation();

		// Click type 18 is recorded through sendClickUsage along with the named analytics event.
		sendClickUsage(18);
		Utils.Usages.sendAnalytics("frequentbuyer.main.getagiftcard_click", "frequentbuyer.main", null, false);
		
		mController.claimGiftCard(new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject dataJson) {
				// A success with no JSON or no "data" object changes nothing, so the button stays
				// disabled and the ripple stays stopped.
				if(dataJson != null) {
					JSONObject resultJson = dataJson.optJSONObject(DATA_KEY);
					if(resultJson != null) {
						// getStringValueNotNull is used for both token and expiry before they are
						// handed to the adapter.
						String cardToken = ParseUtils.getStringValueNotNull(resultJson, "token");
						String expirationDate = ParseUtils.getStringValueNotNull(resultJson, "expirationDate");
						
						startClaimedCardAnimation(cardToken, expirationDate);
						// Asks the controller to refresh customer data; both callbacks ignore the
						// outcome.
						mController.getCustomer(new CallBack<JSONObject>() {

							@Override
							public void success(JSONObject dataJson) {}

							@Override
							public void fail(String errorMsg) {}
						});
					}
				}
			}
			
			@Override
			public void fail(String errorMsg) {
				// The toast is shown only when the failure key translates to non-blank text; the
				// ripple restarts either way, which re-enables the button.
				String translatedText = Utils.Strings.getTranslatedText(LMS_FAILED_TO_CLAIM_CARD, mController.getFeedOverrideTranslation());
				if(!Utils.Strings.isBlankString(translatedText)) {
					Toast toast = Toast.makeText(getActivity(), translatedText, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				startRippleAnimation();
			}
		});
		
	}

	/**
	 * Raises the pocket to its minimum margin, unlocks the card on the current page, moves the
	 * pager, and updates the stored balance. It then keeps the gift state if another card is still
	 * affordable.
	 */
	private void startClaimedCardAnimation(String cardToken, String expirationDate) {
		
		startPocketLayoutMarginAnimation(1500);
		int currentItemPosition = mCardsViewPager.getCurrentItem();
		View currentPage = mCardsViewPager.getChildAt(currentItemPosition);
		// The adapter returns the position of the unlocked card, which decides whether the pager
		// scrolls back to the start.
		int unlockedItemPosition = mCardPagerAdapter.unlockCard(currentPage, cardToken, expirationDate, currentItemPosition);
		// Jumps without animation to the next item; when the unlocked card lies after the current
		// one, it then scrolls smoothly to item 0 over 500 ms.
		mCardsViewPager.setCurrentItem(currentItemPosition + 1, false);
		
		if(unlockedItemPosition > currentItemPosition) {
			setPagerScrollDuration(500); // duration in ms
			mCardsViewPager.setCurrentItem(0, true);
		}
		// For example, 1200 points with a 500-point card leaves 700, which still affords a card,
		// so the button is re-enabled; the next claim leaves 200 and the ripple fades out.
		mPointsBalance -= mTotalPointsBalance;
		
		// Storing the reduced balance keeps a later loadPointsBalance from counting the same
		// points as newly earned.
		PreferencesWrapper.saveInt(getPointsBalanceKeyName(), mPointsBalance, true);
		
		if(mPointsBalance < mTotalPointsBalance) {
			stopGiftRippleAnimation();
		}
		else {
			mGiftButtonView.setEnabled(true);
			startRippleAnimation();
		}
		
		MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.claim_gift_card);
	}
	
	/**
	 * No-op when the scroller could not be installed by reflection in displayGiftCards.
	 */
	private void setPagerScrollDuration(int duration) {
		if(mFixedSpeedScroller != null) {
			mFixedSpeedScroller.setDuration(duration);
		}	
	}

	/**
	 * Animates the pocket's top margin from its current value to the minimum margin, and does
	 * nothing when it is already there.
	 */
	protected void startPocketLayoutMarginAnimation(int duration) {
		final int newTopMargin = Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
		if(layoutParams.topMargin != Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP)) {

			ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.topMargin, newTopMargin);
			valueAnimator.setDuration(duration);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each frame reassigns the layout params so the new margin triggers a
					// relayout.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
					lp.topMargin = (Integer) animation.getAnimatedValue();
					mPocketLayout.setLayoutParams(lp);
				}
			});
			valueAnimator.start();
		}
	}
	
	/**
	 * The page id is part of the key, so each program page keeps its own stored balance.
	 */
	private String getPointsBalanceKeyName() {
		return "loyaltyProgramUserPointsBalance_" + mController.getIPageData().getId();
	}

	/**
	 * Shows the gained points as a "+N" badge on the gift layout, then plays a sequence. A
	 * scale-in starts after 400 ms, followed by a sound and the additional_points animation, then
	 * the progress fill. Last comes startGiftAnimation, which acts only if the threshold is
	 * reached.
	 */
	private void startAdditionalPointsAnimation(final int localBalance) {
		populateMessagesText();
		
		// For example, stored 200 and current 350 gives 150, formatted by the localization service
		// and shown as "+150".
		int additionalPoints = mPointsBalance - localBalance;

		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		String formattedNumber = localization.formatNumber(additionalPoints);
		
		String additionalPointsString = "+" + formattedNumber;

		mAdditionalPointsView.setVisibility(View.VISIBLE);
		mAdditionalPointsView.setText(additionalPointsString);

		int startOffset = 400;
		
		final Animation additionalPointsAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.additional_points);
		
		additionalPointsAnimation.setAnimationListener(new AnimationListenerWrapper() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs once the badge animation ends and chains the progress fill into the gift
				// animation.
				AnimationListenerWrapper animationListener = new AnimationListenerWrapper() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// A longer sound plays when the fill is going to reach the card cost.
						if(mPointsBalance >= mTotalPointsBalance) {
							MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.additional_points_long);
						}
						else {
							MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.additional_points);
						}
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						startGiftAnimation(null, true);
					}
				};

				// Returns null when the card cost is 0; the gift animation then runs directly, and
				// since any non-negative balance meets a 0 cost, the gift button is shown.
				ObjectAnimator progressAnimation = createProgressAnimation(animationListener);
				if(progressAnimation != null) {
					progressAnimation.start();
				}
				else {
					startGiftAnimation(null, true);
				}
			}		
		});
		
		Animation additionalPointsScaleInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.additional_points_scale_in);
		additionalPointsScaleInAnimation.setAnimationListener(new AnimationListenerWrapper() {
		
			@Override
			public void onAnimationEnd(Animation animation) {
				MediaPlayerHandler.getInstance().playSound(getActivity(), R.raw.lp_receipt_accepted);
				// The badge animation starts only after the scale-in ends, reusing the same gift
				// button layout.
				mGiftButtonLayout.startAnimation(additionalPointsAnimation);
			}
		});
		
		additionalPointsScaleInAnimation.setStartOffset(startOffset);
		mGiftButtonLayout.startAnimation(additionalPointsScaleInAnimation);
		
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_in_from_center);
		fadeInAnimation.setStartOffset(startOffset);
		fadeInAnimation.setDuration(700);
		mEmptyCircleView.startAnimation(fadeInAnimation);
		
		// These visibility changes take effect at once, before the delayed animations begin.
		mProgressBar.setVisibility(View.INVISIBLE);
		mPointsLayout.setVisibility(View.INVISIBLE);
		mGiftCircleView.setVisibility(View.INVISIBLE);
		mGiftButtonLayout.setVisibility(View.VISIBLE);
		mGiftButtonView.setVisibility(View.INVISIBLE);
		enableClaimCardButton(false);
	}

	/**
	 * Disabling leaves visibility and animations unchanged; enabling also clears any animation and
	 * shows the button.
	 */
	private void enableClaimCardButton(boolean enabled) {
		mGiftButtonView.setEnabled(enabled);
		
		if(enabled) {
			mGiftButtonView.clearAnimation();
			mGiftButtonView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks the title and subtitle keys. A new user gets the welcome pair once, because the flag
	 * is cleared and saved right away. Otherwise the pair depends on whether the balance reaches
	 * the card cost and how close it is.
	 */
	private void populateMessagesText() {		
		String lmsKey = null;
		String subTitleLmsKey = null;
		HashMap<String, String> translationParams = new HashMap<String, String>();
		
		LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
		if(registrationDetails.isNewUser()) {
			registrationDetails.setNewUser(false);
			mController.saveRegistrationDetails();
			
			translationParams.put("name", mUsername);
			// Welcome text receives the name and the raw, unformatted balance.
			translationParams.put("number", String.valueOf(mPointsBalance));
			lmsKey = LMS_FIRST_TIME_TITLE;
			subTitleLmsKey = LMS_FIRST_TIME_SUB_TITLE;
		}
		else if(mPointsBalance < mTotalPointsBalance) {

			// Float division avoids integer truncation. For example, 400/500 = 0.8 shows the
			// missing-points text with "100", while 300/500 = 0.6 shows the low-balance text with
			// the name.
			boolean moreThanTwoThirds = ((float)mPointsBalance/mTotalPointsBalance) > 0.6666667f;
			if(moreThanTwoThirds) { //How many points are missing to get the next gift card
				translationParams.put("number", String.valueOf(mTotalPointsBalance - mPointsBalance));
				
				lmsKey = LMS_MISSING_POINTS_TITLE;
				subTitleLmsKey = LMS_MISSING_POINTS_SUB_TITLE;
			}
			else {
				translationParams.put("name", mUsername);

				lmsKey = LMS_LOW_BALANCE_TITLE;
				subTitleLmsKey = LMS_LOW_BALANCE_SUB_TITLE;
			}
				
		}
		else if(mPointsBalance >= mTotalPointsBalance) {
			lmsKey = LMS_GET_GIFT_CARD_TITLE;
			subTitleLmsKey = LMS_GET_GIFT_CARD_SUB_TITLE;
		}
		
		Utils.Strings.setTranslatedString(mTitleView, lmsKey, mFeedOverrideTranslation, translationParams);
		Utils.Strings.setTranslatedString(mSubTitleView, subTitleLmsKey, mFeedOverrideTranslation, translationParams);
	}
	
	/**
	 * Builds the adapter from the controller's active feed and sets the pocket position from the
	 * number and type of cards. It also configures pager paging, touch forwarding, spacing and
	 * background.
	 */
	private void displayGiftCards(View root) {
		mCardPagerAdapter = new LPGiftCardPagerAdapter(mController, this);
		mCardsViewPager = (ViewPager) root.findViewById(R.id.cards_list_pager);
		mCardsViewPager.setAdapter(mCardPagerAdapter);
		// Replaces ViewPager's private scroller through reflection so scroll durations can be set;
		// on failure mFixedSpeedScroller stays null and durations stay at the pager default.
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			mFixedSpeedScroller = new FixedSpeedScroller(getActivity(), new DecelerateInterpolator());
			scroller.set(mCardsViewPager, mFixedSpeedScroller);
		} catch (Exception e) {
			Utils.Log.e(getClass().getName(), "Failed to set the cards pager's scroller", e);
		}

		mCardsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// True while a next-page request is pending; it blocks duplicate requests and is
			// cleared whether or not the request succeeds.
			private boolean paging = false;
			
			@Override
			public void onPageSelected(int position) {
				final ILPPageData.ILoyaltyProgramFeedData activeFeed = mController.getActiveFeed();

				// Prefetches when the selected page is within the last three; for example, with 10
				// cards, selecting position 7 loads more.
				if(position >= mCardPagerAdapter.getCount() - 3 && !paging) {
					if(activeFeed.hasMoreItems()) { //load more items 
						paging = true;
						activeFeed.getFeedNextItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, ILPPageData.ILoyaltyProgramFeedItemData>() {
							
							@Override
							public void getFeedItemsResult(Void pageFeedHeaderData, List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList, boolean hasMore, boolean success) {
								if(success) {
									mCardPagerAdapter.addFeedItemsList(feedItemsList);
									mCardPagerAdapter.notifyDataSetChanged();
								}
								paging = false;
							}
						});
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Every scroll flips the shown card back to its front and restores the default
				// scroll duration.
				mCardPagerAdapter.flipCardToFront();
				setPagerScrollDuration(PAGER_SCROLL_DURATION);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		mCardsViewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the pager still handles swipes after the adapter's tap detector
				// sees the event.
				mCardPagerAdapter.setCurrentViewTouched(v);
				mCardPagerAdapter.getTapGestureDetector().onTouchEvent(event);
				return false;
			}
		});
		
		ILPPageData.ILoyaltyProgramFeedData activeFeed = mController.getActiveFeed();
				
		if(activeFeed != null) {
			// Copies every item the feed currently holds into a new list for the adapter.
			List<ILPPageData.ILoyaltyProgramFeedItemData> feedItemsList = new ArrayList<ILPPageData.ILoyaltyProgramFeedItemData>();
			int feedItemsCount = activeFeed.getFeedItemsCount();
			for(int i = 0; i < feedItemsCount; i++) {
				ILPPageData.ILoyaltyProgramFeedItemData feedItem = activeFeed.getFeedItem(i);
				
				feedItemsList.add(feedItem);
			}
			
			mCardPagerAdapter.setFeedItemsList(feedItemsList);
		
			// With no items, a locked placeholder card is appended and the pocket is raised to the
			// locked-card margin.
			if(feedItemsList.size() == 0) {
				ILPPageData.ILoyaltyProgramCardItemData cardItemData = new LPPageData.LoyaltyProgramCardItemData(null);
				cardItemData.setCardType(ILPPageData.ILoyaltyProgramCardItemData.CardType.LOCKED);
				
				feedItemsList.add(cardItemData);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
				layoutParams.topMargin = Utils.UI.convertDpToPx(LOCKED_CARD_MARGIN_TOP_DP);

				mPocketLayout.setMotionEnabled(true, true);
			}
			else if(feedItemsList.size() == 1) {
				// A single item is cast to a card item to read its type; only an OPEN card lowers
				// the pocket.
				ILPPageData.ILoyaltyProgramCardItemData feedItemData = (ILPPageData.ILoyaltyProgramCardItemData) feedItemsList.get(0);
				
				if(ILPPageData.ILoyaltyProgramCardItemData.CardType.OPEN.equals(feedItemData.getCardType())) {
					lowerThePocketLayout();
				}
				else {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
					layoutParams.topMargin = Utils.UI.convertDpToPx(LOCKED_CARD_MARGIN_TOP_DP);
	
					mPocketLayout.setMotionEnabled(true, true);
				}
			}
			else {
				lowerThePocketLayout();
			}
		}
	
		mCardPagerAdapter.notifyDataSetChanged();				
				
		// Side padding with a negative page margin and no padding clipping lets neighboring cards
		// peek in and overlap slightly.
		int padding = Utils.UI.convertDpToPx(15);
		int margin = -Utils.UI.convertDpToPx(5);
		
		mCardsViewPager.setPadding(padding, 0, padding, 0);
		mCardsViewPager.setPageMargin(margin);
		mCardsViewPager.setClipToPadding(false);
		
		int colorForViewPager = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subBg", "default");
		mCardsViewPager.setBackgroundColor(colorForViewPager);
		mPocketLayout.setViewPager(mCardsViewPager);
	}

	/**
	 * Sets the pocket to the minimum margin directly, without animation.
	 */
	private void lowerThePocketLayout() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPocketLayout.getLayoutParams();
		layoutParams.topMargin = Utils.UI.convertDpToPx(MINIMUM_MARGIN_TOP_DP);

		mPocketLayout.setMotionEnabled(true, false);
	}

	/**
	 * Shows the gift state when the balance covers a non-zero card cost, otherwise the progress
	 * fill. With reloadBalance, customer data is refreshed after the animation, and
	 * loadPointsBalance reruns if the server balance differs from the stored one.
	 */
	private void displayActionButton(boolean reloadBalance) {		
		populateMessagesText();

		AnimationListenerWrapper animationListener = null;
		
		if(reloadBalance) {
			animationListener = new AnimationListenerWrapper() {
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mController.getCustomer(new CallBack<JSONObject>() {

						@Override
						public void success(JSONObject result) {
							ILPPageData pageData = mController.getIPageData();
							int newBalance = pageData.getUserPointsBalance();
							int localBalance = PreferencesWrapper.getIntValue(getPointsBalanceKeyName(), 0);
							if(localBalance != newBalance) {
								// Passing false prevents the rerun from scheduling yet another
								// refresh.
								loadPointsBalance(false);
							}
						}
						
						@Override
						public void fail(String errorMsg) {
							
						}
					});
				}
			};
		}
		
		if(mPointsBalance >= mTotalPointsBalance && mTotalPointsBalance > 0) {
			startGiftAnimation(animationListener, false);
		}
		else {
			startProgressAnimation(animationListener);
		}
	}

	/**
	 * Does nothing unless the balance reaches the card cost and the fragment is still added, which
	 * guards calls arriving from animation or network callbacks. A fresh gift cross-fades the
	 * points out and the button in over 500 ms after a 500 ms delay; otherwise the switch is
	 * immediate.
	 */
	private void startGiftAnimation(AnimationListenerWrapper animationListener, boolean justGotAGift) {

		if(mPointsBalance >= mTotalPointsBalance && isAdded()) {

			populateMessagesText();
			mGiftButtonLayout.clearAnimation();

			if(justGotAGift) {
				mAdditionalPointsView.setVisibility(View.INVISIBLE);
					
				mGiftButtonLayout.setVisibility(View.VISIBLE);
				mGiftButtonView.setVisibility(View.VISIBLE);

				Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				fadeInAnimation.setDuration(500);
				fadeInAnimation.setStartOffset(500);
				fadeInAnimation.setAnimationListener(new AnimationListenerWrapper() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mProgressBar.setVisibility(View.INVISIBLE);
						startRippleAnimation();
						
						if(animationListener != null) {
							// Listeners are forwarded a null animation, so they must not use that
							// argument.
							animationListener.onAnimationEnd(null);
						}
					}
				});
				mGiftButtonLayout.startAnimation(fadeInAnimation);
				
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
				fadeOutAnimation.setDuration(500);
				fadeOutAnimation.setStartOffset(500);
				
				mPointsLayout.startAnimation(fadeOutAnimation);
			}
			else {
				mProgressBar.setVisibility(View.INVISIBLE);
				mPointsLayout.setVisibility(View.INVISIBLE);
				mAdditionalPointsView.setVisibility(View.INVISIBLE);
			
				mGiftButtonLayout.setVisibility(View.VISIBLE);
				mGiftButtonView.setVisibility(View.VISIBLE);

				startRippleAnimation();
				
				if(animationListener != null) {
					animationListener.onAnimationEnd(null);
				}
			}
		}
	}
	
	/**
	 * Shows the gift circle, enables the claim button and plays the ripple on the circle.
	 */
	private void startRippleAnimation() {
		mGiftCircleView.setVisibility(View.VISIBLE);

		enableClaimCardButton(true);
		Animation rippleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ripple_big);
		mGiftCircleView.startAnimation(rippleAnimation);
	}
	
	/**
	 * Fades the gift layout out over 400 ms, then rebuilds the messages and progress view through
	 * displayActionButton without a customer refresh.
	 */
	private void stopGiftRippleAnimation() {

		mGiftCircleView.clearAnimation();
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		
		fadeOutAnimation.setDuration(400);
		fadeOutAnimation.setAnimationListener(new AnimationListenerWrapper() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				displayActionButton(false);
			}
		});
		
		mGiftButtonLayout.startAnimation(fadeOutAnimation);
	}

	private void startProgressAnimation(AnimationListenerWrapper animationListener) {
		ObjectAnimator progressAnimation = createProgressAnimation(animationListener);
		
		if(progressAnimation != null) {
			progressAnimation.start();
		}
	}

	/**
	 * Returns null when the card cost is not positive, and the caller's listener then never fires.
	 * Otherwise it resets the bar and text to 0 and animates the bar's progress up to the balance
	 * over 1000 ms after 300 ms, updating the text on every frame.
	 */
	private ObjectAnimator createProgressAnimation(AnimationListenerWrapper animationListener) {
		ObjectAnimator progressAnimation = null;
		
		if(mTotalPointsBalance > 0) {
			mProgressBar.setVisibility(View.VISIBLE);
			mPointsLayout.setVisibility(View.VISIBLE);
			mPointsLayout.clearAnimation();
			
			mGiftCircleView.setVisibility(View.INVISIBLE);
			mGiftButtonLayout.setVisibility(View.INVISIBLE);
			mGiftButtonLayout.clearAnimation();
			mGiftButtonView.setVisibility(View.INVISIBLE);
			enableClaimCardButton(false);

			mPointsValue.setText("0");
			mProgressBar.setProgress(0);
			// ProgressBar clamps progress to its max, so a 700 balance with a 500-point card stops
			// at 500 and the text shows 500.
			progressAnimation = ObjectAnimator.ofInt(mProgressBar, "progress", mPointsBalance);
			
			progressAnimation.setDuration(1000);
			progressAnimation.setStartDelay(300);
			progressAnimation.setInterpolator(new AccelerateInterpolator());

			progressAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int progress = mProgressBar.getProgress();
					Utils.Log.d(this.getClass().getName(), "progress:" + progress);
					Utils.Strings.setFormattedNumberToTextView(mPointsValue, progress);
				}
			});
			
			progressAnimation.addListener(new AnimatorListenerWrapper() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					if(animationListener != null) {
						animationListener.onAnimationStart(null);
					}
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// Rewrites the text from the final progress so the last frame is always shown.
					int progress = mProgressBar.getProgress();
					Utils.Log.d(this.getClass().getName(), "progress:" + progress);
					Utils.Strings.setFormattedNumberToTextView(mPointsValue, progress);
					
					if(animationListener != null) {
						animationListener.onAnimationEnd(null);
					}			
				}
			});
		}
		
		return progressAnimation;
	}

	@Override
	public void onCardItemSelected(ILPPageData.ILoyaltyProgramCardItemData feedItemData, int position) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 with RESULT_OK opens the rewards screen.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Utils.Usages.sendAnalytics("frequentbuyer.main.myrewards_click", "frequentbuyer.main", null, false);
			
			mController.openNextFragment(getActivity(), ILPController.FragmentType.MY_REWARDS, false, true);
		}
	};
	
    @Override
    protected void buildActions(IPageEnvironment pageEnvironment) {
    	super.buildActions(pageEnvironment);

    	// Adds a page action, id 15 with the credit-history icon, that opens the rewards screen.
    	IPageEnvironment.Action.Builder actionBuilder = new IPageEnvironment.Action.Builder()
                .setActionResponder(new IPageEnvironment.Action.ActionResponder() {
                    @Override
                    public void onActionPressed(IPageEnvironment.Action action) {
                		mController.openNextFragment(getActivity(), ILPController.FragmentType.MY_REWARDS, false, true);
                    }
                })
                .setActionId(15)
                .setActionIcon(R.drawable.credithistory)
                .setActionPriority(1);

    	pageEnvironment.addAction(actionBuilder.build());
	}

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Pause, resume and view destruction all flip the shown card back to its front.
    	if(mCardPagerAdapter != null) {
    		mCardPagerAdapter.flipCardToFront();
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if(mCardPagerAdapter != null) {
    		mCardPagerAdapter.flipCardToFront();
    	}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		if(mCardPagerAdapter != null) {
    		mCardPagerAdapter.flipCardToFront();
    	}
	
		Utils.Usages.sendScreenAnalytics("frequentbuyer.main_screen");
	}
	
	/**
	 * Records a global analytics click with category 0, action 21, and the click type as the
	 * scheme type string.
	 */
	private void sendClickUsage(int clickType) {
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
		AnalyticsBuilderObject.Builder builder =
				new AnalyticsBuilderObject.Builder().
						category(0).
						action(21).
						schemeType(String.valueOf(clickType));
		
		analytics.addGlobalAnalyticsRecord(builder.build());
	}
}
