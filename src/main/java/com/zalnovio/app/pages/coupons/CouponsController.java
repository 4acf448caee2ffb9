/*
 * Chooses which fragment the coupons page shows (the coupon list, a loading placeholder or one
 * coupon's details) and builds the share payload for a coupon. getPageFragment makes the first
 * choice; when the first content feed has no items yet it returns a LoadingFragment that gets this
 * controller as its ILoadingWait. dataFinishedLoading then runs the same one-item-or-list decision
 * through getDisplayFragment and swaps in the result with doFragmentTransition. The four
 * placeholder keys are public because the list fragment imports them statically for its validity
 * labels.
 */
package com.zalnovio.app.pages.coupons;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.coupons.data.ICouponsPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.ILoadingWait;
import com.zalnovio.app.pages.generic.LoadingFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class CouponsController extends BaseCmsPageController<ICouponsPageData,ICouponsPageData.ICouponsFeedData> implements ICouponsController  , ILoadingWait{
    public static final String DATE_SHORT_YEAR_KEY = "{$_shortDate1UNI}";
    public static final String HTML_TEXT_COUPONS_VALIDITY = "{$CouponsTitleValid}";
    public static final String HTML_TEXT_COUPONS_VALID_UNTIL = "{$ValidUntil}";
    public static final String HTML_TEXT_COUPONS_VALID_FROM = "{$ValidFrom}";


    public CouponsController(IPageData pageData) {
        super(pageData);
    }

    @Override
    public Fragment getPageFragment() {
        // Tablets, a missing page data object and a missing first content all get the list, so the
        // shortcuts below apply only on non-tablet devices whose first content exists.
        if(DeviceSettings.isTablet()||mNewPageData==null||mNewPageData.getContent(0)==null){
            return new CouponsListFragment(this);
        }else{

          if ( mNewPageData.getContent(0).getFeedItemsCount() == 0 )
            {
              // An empty first feed means items are still loading; this controller is passed in as
              // the ILoadingWait that is told when loading ends.
              return new LoadingFragment(this,this);
            }
            else if ( getActiveFeed()!= null && getActiveFeed().getFeedItemsCount()==1)
            {
              // A feed with exactly one coupon skips the list and opens straight into its details.
              return getPageDetailFragment();
            }
            else{
                return getDisplayFragment(mNewPageData.getContent(0));
            }
        }
    }

    /**
     * A feed with exactly one item gets the detail fragment, marked multi-pane when the base class
     * reports a multi-pane display and the fragment implements IMultiPaneSupport; a null feed or
     * any other count, zero included, gets the list.
     */
    private Fragment getDisplayFragment(ICouponsPageData.ICouponsFeedData feedData)
    {
        Fragment ret = null;
        if ( feedData!= null && 1 == feedData.getFeedItemsCount())
        {
            if (( ret = getPageDetailFragment() ) == null )
            {
                ret = null;
            }
            else if (isMultiPaneDisplay(ret))
            {
                if (ret instanceof IMultiPaneSupport)
                {
                    ((IMultiPaneSupport)ret).setMultiPaneDisplay(true);
                }
            }
        }
        else{
            ret = new CouponsListFragment(this);
        }
        return ret;
    }

    @Override
    public void dataFinishedLoading(FragmentActivity fragmentActivity, IPageData.IPageFeedData feed, boolean needRefreshAnnotation)
    {
        // The cast assumes the loaded feed is coupons feed data; any other feed type throws
        // ClassCastException here.
        Fragment fragment = getDisplayFragment((ICouponsPageData.ICouponsFeedData)feed);
        if ( fragment != null)
        {
            doFragmentTransition(fragmentActivity, fragment);
        }
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new CouponsDetailsFragment(this);
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment pageDetailFragment) {
        // Dual-pane display is allowed for every detail fragment, whatever is passed in.
        return true;
    }

    @Override
    public void shareAction(ICouponsPageData.ICouponsFeedItemData mCouponFeedItemData, FragmentActivity context) {

        // The app name and offer title go into a parameter map that fills the placeholders of the
        // translated share description; the share title is translated without parameters.
        String app_name =  context.getString(R.string.app_name);
        String offerTitle = mCouponFeedItemData.getOfferTitle();
        HashMap<String, String> shareMessageParams = new HashMap<String, String> ();

        shareMessageParams.put("appName", app_name);
        shareMessageParams.put("offerTitle", offerTitle);

        JSONObject socialInfo = new JSONObject();
        String appLink = Injector.getInstance().inject(IAppData.class).getApplicationLink();
        String title = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextCouponsShareTitle}", getActiveFeed().getCustomTranslation(),null);
        String emailBody = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextCouponsShareDescription}", getActiveFeed().getCustomTranslation(), shareMessageParams);
        try {
            // putOpt leaves out any key whose value is null, so a missing link or translation
            // drops that field instead of storing null.
            socialInfo.putOpt("url",appLink);
            socialInfo.putOpt("title", title);
            socialInfo.putOpt("emailBody",emailBody);
        } catch (JSONException e) {

        }

        // The coupon id and the active feed's custom translation go to the share intent along with
        // the built social info.
        Utils.UI.openShareIntent(SocialInfo.build(socialInfo), null, context, getActiveFeed().getCustomTranslation(), mCouponFeedItemData.getId());

    }
}
