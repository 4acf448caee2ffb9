/*
 * Runs a queue of loyalty-program service calls one at a time while an empty placeholder page is
 * shown, then tells the waiting listener whether loading succeeded. onCreateView starts the chain
 * through executeServices, which takes the first queued name and dispatches it to a profile fetch,
 * a customer fetch or a feed load. Each of these reports through a callback that calls
 * executeServices again, so the next call starts only after the previous one ends. A failure, an
 * unknown name or an empty queue ends the chain in finishLoading, which reports only while
 * onAttach/onDetach have left the fragment attached.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;

import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class LPLoadingFragment extends ConduitFragment {

  public static final String ACCESS_TOKEN_KEY = "accessToken";
  public static final String PROGRAM_PROFILE_ID_KEY = "programProfileId";
  public static final String POINTS_BALANCE_KEY = "pointsBalance";
  private static final String DATA_KEY = "data";
  /**
   * Set by onAttach and cleared by onDetach; finishLoading reports nothing while it is false, so a
   * detached fragment ends silently.
   */
  boolean isAttached = false;
  private final ILPController mController;
  private final ILoadingWait mListener;
  /**
   * Consumed from the front, one name per executeServices call; the caller's list object is the
   * one that shrinks.
   */
  private final List<String> mServiceNames;
  /**
   * Localization key passed to getTranslatedString for the title of the no-items view.
   */
  public final static String LMS_NO_ITEMS_TITLE = "{$HtmlTextNoItemsTitle}";

  public LPLoadingFragment(final ILPController controller, final List<String> serviceNames, final ILoadingWait listener) {
    mController = controller;
    mListener = listener;
    mServiceNames = serviceNames;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = null;
    JSONObject translation = null;
    // A non-empty queue shows the blank placeholder and starts the chain while the view is still
    // being created.
    if (mServiceNames != null && mServiceNames.size() > 0) {
      root = inflater.inflate(R.layout.page_empty_view, container, false);
      executeServices(true);
    }

    // Reached with a null root only when the name list is null or empty.
    if (root == null) {
      // No services to run, show the no-items view
      root = inflater.inflate(R.layout.event_no_results, container, false);
      final AQuery noResultsAq = new AQuery(root);
      noResultsAq.id(R.id.title).text(Injector.getInstance().inject(ILocalization.class).getTranslatedString(LMS_NO_ITEMS_TITLE, translation, null));
      noResultsAq.id(R.id.icon).gone();
    }

    // Colors are applied to whichever of the two layouts was inflated.
    LayoutApplier.getInstance().applyColors(root);

    return root;
  }

  /**
   * Example: for the queue [PROFILE_GET, CREDIT_HISTORY_GET], the first call runs
   * getProgramProfile, whose success re-enters here to run loadGiftCards, and the third entry
   * finds the queue empty and finishes with true. A false argument stops the chain at once, and
   * any names still queued never run.
   */
  private void executeServices(final boolean success) {
    // 0: profile, 1: customer, 2: gift cards, -1: unknown service
    int id = -1;
    if (!success) {
      finishLoading(false);
    } else if (mServiceNames.size() > 0) {
      final String serviceName = mServiceNames.get(0);
      // The name is removed before dispatch so that the re-entrant call from the callback sees the
      // next name.
      mServiceNames.remove(0);
      switch (serviceName) {
        case "LOYALTY_PROGRAM_CREDIT_HISTORY_GET":
          id = 2;
          break;
        case "LOYALTY_PROGRAM_CUSTOMER_GET":
          id = 1;
          break;
        case "LOYALTY_PROGRAM_PROFILE_GET":
          id = 0;
          break;
      }
      switch (id) {
        case 1:
          mController.getCustomer(getCallBack());
          break;
        case 0:
          getProgramProfile(getCallBack());
          break;
        case 2:
          loadGiftCards(getCallBack());
          break;
        // A name outside the three known ones ends the chain as a success, skipping any names
        // after it.
        default:
          finishLoading(success);
          break;
      }
    } else {
      finishLoading(success);
    }

  }

  /**
   * The listener always receives a null second argument here.
   */
  private void finishLoading(final boolean success) {
    final FragmentActivity activity = getActivity();
    if (isAttached && activity != null) {
      activity.getSupportFragmentManager().beginTransaction().remove(LPLoadingFragment.this);
      mListener.dataFinishedLoading(activity, null, success);
    }
  }

  /**
   * The callback ignores the result payload; only success or failure drives the chain.
   */
  private CallBack<JSONObject> getCallBack() {
    return new CallBack<JSONObject>() {

      @Override
      public void success(final JSONObject result) {
        executeServices(true);
      }

      @Override
      public void fail(final String errorMsg) {
        executeServices(false);
      }
    };
  }

  /**
   * Reads the loyalty program id from the first content item of the controller's page data and
   * requests that program's profile. Missing page data, or a first item that is not a feed, fails
   * the callback without any request.
   */
  public void getProgramProfile(final CallBack<JSONObject> callBack) {
    try {
      final ILPPageData lpPageData = mController.getIPageData();
      if (lpPageData != null) {
        final IPageData.IPageContent feed = lpPageData.getContent(0);
        if (feed != null && feed instanceof IPageData.IPageFeedData) {
          // The cast requires the feed item to also implement ILoyaltyProgramFeedData.
          final ILPPageData.ILoyaltyProgramFeedData loyaltyProgramFeedData = (ILPPageData.ILoyaltyProgramFeedData) feed;
          final String loyaltyProgramId = loyaltyProgramFeedData.getLoyaltyProgramId();
          final JSONObject params = new JSONObject();
          // putOpt adds nothing when the id is null, so the request then goes out without
          // programProfileId.
          params.putOpt(PROGRAM_PROFILE_ID_KEY, loyaltyProgramId);
          executeService("LOYALTY_PROGRAM_PROFILE_GET", null, params, true, new CallBack<JSONObject>() {

            @Override
            public void success(final JSONObject result) {
              final LPProfile programProfile = createProgramProfile(result);
              loadCardImage(programProfile);
              // The profile is kept by the page data, so the chain callback gets null rather than
              // the response.
              callBack.success(null);
            }

            @Override
            public void fail(final String errorMsg) {
              lpPageData.createProgramProfile(null);
              callBack.fail(errorMsg);
            }

            // The profile is built on the in-focus page controller's data when that is
            // loyalty-program data, then on this controller's data, whose result is returned.
            protected LPProfile createProgramProfile(final JSONObject result) {
              final IPageData iPageData = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs().getIPageData();
              if (iPageData instanceof ILPPageData) {
                ((ILPPageData) iPageData).createProgramProfile(result);
              }

              return lpPageData.createProgramProfile(result);
            }

          });
        } else {
          callBack.fail(null);
        }
      } else {
        callBack.fail(null);
      }
    } catch (final JSONException e) {
      Utils.Log.e(getClass().getName(), "Failed to send get profile from server. ", e);
      callBack.fail(null);
    }
  }

  /**
   * Prefetches the card image through an off-screen ImageView with AQuery memory and file caching
   * both requested. Nothing happens for a null profile, a blank URL or a missing activity.
   */
  private void loadCardImage(final LPProfile programProfile) {
    if (programProfile != null) {
      final String cardImageUrl = programProfile.getCardImageUrl();
      final Activity activity = getActivity();
      if (!Utils.Strings.isBlankString(cardImageUrl) && activity != null) {
        final AQuery mQuery = new AQuery(new ImageView(activity));
        // The placeholder drawable must be a BitmapDrawable for this cast.
        final Bitmap placeholder = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.card_placeholder)).getBitmap();
        mQuery.image(cardImageUrl, true, true, 399, R.drawable.card_placeholder, placeholder, AQuery.FADE_IN_NETWORK);
      }
    }
  }

  /**
   * Asks the first feed item to load its initial entries and continues the chain once they arrive.
   * Missing page data, or a first item that is not a feed, fails the callback.
   */
  public void loadGiftCards(final CallBack<JSONObject> callBack) {
    try {
      final ILPPageData lpPageData = mController.getIPageData();
      if (lpPageData != null) {
        final IPageData.IPageContent feed = lpPageData.getContent(0);
        if (feed != null && feed instanceof IPageData.IPageFeedData) {

          ((IPageData.IPageFeedData) feed).getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback() {

            @Override
            public void getFeedItemsResult(final Object pageFeedHeaderData, final List feedItemsList, final boolean hasMore, final boolean success) {
              // Both outcomes report success, so a failed feed load does not stop later queued
              // services.
              if (success) {
                callBack.success(null);
              } else {
                callBack.success(null);
              }
            }

          });
        } else {
          callBack.fail(null);
        }
      } else {
        callBack.fail(null);
      }
    } catch (Exception e) {
      Utils.Log.e(getClass().getName(), "Failed to send get profile from server. ", e);
      callBack.fail(null);
    }
  }

  /**
   * Adds the app id to the query parameters, then sends any body JSON as a UTF-8 entity under the
   * "%entity" key with a JSON content-type header. Results and errors are forwarded unchanged to
   * the given callback.
   */
  public void executeService(final String serviceName, final JSONObject postBodyParams, final JSONObject params, final boolean ignoreEmptyResponse, final CallBack<JSONObject> callBack) {
    try {
      JSONObject serviceParams;
      if (params == null) {
        serviceParams = new JSONObject();
      } else {
        serviceParams = params;
      }

      // This writes into the caller's params object when one is given.
      serviceParams.putOpt("globalAppId", AppEngine.getInstance().getAppId());

      HashMap<String, Object> postParams = new HashMap<String, Object>();

      if (postBodyParams != null) {
        StringEntity entity = new StringEntity(postBodyParams.toString(), HTTP.UTF_8);
        postParams.put("%entity", entity);
      }

      HashMap<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/json");

      Injector.getInstance().inject(IServices.class).executeService(serviceName, serviceParams, new CallBack<JSONObject>() {

        @Override
        public void success(JSONObject result) {
          callBack.success(result);
        }

        @Override
        public void fail(String errorMsg) {
          callBack.fail(errorMsg);
        }
      }, postParams, IServices.ExecType.HIT_ON_NETWORK_FAIL, null, headers, 30000, ignoreEmptyResponse);

    } catch (Exception e) {
      Utils.Log.e(getClass().getName(), "Failed to send number to server. ", e);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    // The flag is set before the superclass call, so it is already true by the time any later
    // lifecycle step runs.
    isAttached = true;
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    isAttached = false;
    super.onDetach();
  }
}
