/*
 * Shows an app-info dialog with the scaled app icon, name and translated version, a share button,
 * a staff-entrance link, and the brand's EULA in a web view. It also shows an optional brand
 * banner. Link taps in the EULA open the internal browser and are reported to analytics, and
 * closing the fragment sends a close event. All content is built in onCreateView, and colours are
 * applied last.
 */
package com.zalnovio.app.pages.aboutus;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;

import java.util.HashMap;

public class AboutUsInfoFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Dialog dialog = getDialog();
		if(dialog!=null) 
		{
			// Has to happen before the dialog's content is set, which is still pending while
			// onCreateView runs; when used as a plain fragment there is no dialog to change.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		final IAppData appData = Injector.getInstance().inject(IAppData.class);
		boolean isRtl = appData.isRtl();
		final View root = inflater.inflate(R.layout.about_us_info_wrraper, container, false);
		AQuery binder = new AQuery(root);

		ImageLoader.getInstance().loadImage(binder.id(R.id.about_us_info_image).getImageView(), appData.getApplicationIcon(), new ImageLoaderCallbackWrapper()
		{
			@Override
			public void success(String url, ImageView iv, Bitmap bm, int status) 
			{
				// The icon is scaled to a 96dp square once it loads.
				int dimen = Utils.UI.convertDpToPx(96);
				iv.setImageBitmap(Utils.Images.scaleImage(bm, dimen, dimen, true));
			}
		});
		binder.id(R.id.app_name).text(appData.getApplicationLabel());
		
		TextView versionView = (TextView) root.findViewById(R.id.app_version);
		HashMap<String, String> versionParams = new HashMap<String, String>();
		versionParams.put("versionName", Utils.getApplicationVersion());		
		Utils.Strings.setTranslatedString(versionView, "{$HtmlTextAboutUsInfoVersion}", null, versionParams);

		ViewStub viewStub = (ViewStub) root.findViewById(R.id.share_button_view_stub);
		if(viewStub != null) 
		{
			// The share button layout is inflated into the stub before addShareButton runs,
			// mirrored for RTL.
			viewStub.setLayoutResource(isRtl ? R.layout.button_share_big_rtl : R.layout.button_share_big);
			viewStub.inflate();
		}
		String shareText = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextShareAppButtonText}", null, null);
		Utils.UI.addShareButton(root, getActivity(), null, shareText, 
				null, null, "infopage.shareapp_click", "infopage.shareapp");
		
		TextView staffEntranceView = (TextView) root.findViewById(R.id.staff_entrance);
		Utils.Strings.setTranslatedString(staffEntranceView, "{$AppInfoStaffEntranceButton}", null);
		int colorForTag = LayoutApplier.getInstance().getColorForTag("clr_contTypeB_actBtn_bg", "default");
		staffEntranceView.setTextColor(colorForTag);
		staffEntranceView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Utils.Navigation.openComoToGo(getActivity(), null);					
			}

		});
		
		WebView eulaWebView = (WebView) root.findViewById(R.id.about_us_eula_webview);
		eulaWebView.setTag("clr_contTypeB_txt");
		String textSizeResourceId = getActivity().getString(R.dimen.privacy_policy);
		Utils.UI.loadHtmlInWebView(getActivity(), eulaWebView, appData.getApplicationBrand().getEulaText(), false,
				"body{margin:auto auto;text-align:center;}", null, null, null, textSizeResourceId, null);
		eulaWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true keeps the web view from navigating itself. A blank URL returns
				// false and leaves loading to the web view.
				boolean res = true;
				if (url != null && url.trim().length() > 0)
				{
					Utils.Navigation.openInternalBrowser(getActivity(), url,
							true, null, null, "infopage.url.back_click", "infopage.url");
					Utils.Usages.sendAnalytics("infopage.url.click", "infopage.url", url, false);
				}
				else 
				{
					res = false;
				}
				
				return res;
			}
		});

		TextView poweredByComoView = (TextView) root.findViewById(R.id.powered_by_como);
		Utils.Strings.setTranslatedString(poweredByComoView, "{$AppInfoPoweredByComo}", null);
		if (!Utils.Strings.isBlankString(appData.getApplicationBrand().getImageUrl()))
		{
			// The banner is hidden first and only appears once its image loads; clicks open the
			// brand redirect URL.
			binder.id(R.id.about_us_banner).gone().clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					Utils.Navigation.openInternalBrowser(getActivity(), appData.getApplicationBrand().getRedirectUrl(), false, null, null);
				}
			});
			ImageLoader.getInstance().loadImage(binder.id(R.id.about_us_banner).getImageView(), appData.getApplicationBrand().getImageUrl(), new ImageLoaderCallbackWrapper()
			{
				@Override
				public void success(String url, ImageView iv, Bitmap bm, int status) 
				{
					if (bm != null)
					{
						// Uses the root's measured size at load time. In portrait, a bitmap
						// narrower than the root is scaled up to its width. Otherwise a bitmap
						// shorter than 100dp is scaled up to 100dp tall.
						int width = root.getMeasuredWidth();
						int height = root.getMeasuredHeight();
						if (width < height)
						{
							if (width > bm.getWidth())
							{
								bm = Utils.Images.scaleImage(bm, width, -1, true);
							}
						}
						else if (Utils.UI.convertDpToPx(100) > bm.getHeight())
						{
							bm = Utils.Images.scaleImage(bm, -1, Utils.UI.convertDpToPx(100), true);
						}

						iv.setVisibility(View.VISIBLE);
						iv.setImageBitmap(bm);
					}
				}
			});
		}
		else
		{
			binder.id(R.id.about_us_banner).gone();
		}
		
		LayoutApplier.getInstance().applyColors(root);

		return root;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Sends the info-page close event each time the fragment is detached.
		Utils.Usages.sendAnalytics("infopage.close_click", "infopage", null, false);
	}

}
