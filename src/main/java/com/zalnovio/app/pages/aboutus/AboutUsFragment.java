/*
 * Builds an About Us screen from the first content entry of the page data that the controller
 * supplies. onCreateView picks a single-pane, or an RTL or LTR multi-pane, layout, then fills the
 * description pane before the features pane, because buildDescription may remove the features
 * container. Share buttons go at the top of the features list when there are extended details, and
 * into the description otherwise. Each detail becomes a text, HTML or opening-hours row. Pane
 * weights follow orientation, and colours are applied last so that tags set while building take
 * effect.
 */
package com.zalnovio.app.pages.aboutus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;
import com.zalnovio.app.views.OnSizeChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AboutUsFragment extends ConduitFragment implements IMultiPaneSupport
{

	/**
	 * Where buildHeader's share-button row is placed; chosen by placeActionsOn.
	 */
	private static final int ACTIONS_ON_DESCRIPTION = 0;
	private static final int ACTIONS_ON_FEATURES = 1;

	public static final int FIRST_DAY_OF_WEEK_DEFAULT = Calendar.SUNDAY;

	/**
	 * Read once when the fragment is constructed; decides the row layouts, text gravity and the
	 * side the hours sit on.
	 */
	private boolean mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
	/**
	 * Text alignment for every text view this class fills; the hours column uses the opposite
	 * side.
	 */
	private int mGravity = mIsRtl ? Gravity.RIGHT : Gravity.LEFT;
	private IAboutUsController mController;
	private View root;
	
	/**
	 * Set through setMultiPaneDisplay; must be set before onCreateView, since the layout resource
	 * and contTypeA/contTypeB styling are chosen while the views are built.
	 */
	private boolean mMultiPaneSupport;

	public AboutUsFragment(IAboutUsController controller) 
	{
		this.mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The single-pane layout is the default; multi-pane picks a mirrored variant by text
		// direction.
		int resId = R.layout.about_us_container;
		if(isMultiPaneDisplay()) 
		{
			if (mIsRtl) 
			{
				resId = R.layout.about_us_container_multi_pane_rtl;
			}
			else 
			{
				resId = R.layout.about_us_container_multi_pane_ltr;
			}
		}
		
		root = inflater.inflate(resId, container, false);

		// Only content entry 0 is displayed.
		IAboutUsPageData mPageData = mController.getIPageData();
		IAboutUsPageData.IAboutUsContent info = mPageData.getContent(0);
		buildDescription(root, info);
		buildFeatures(root, info);
		// Called here as well as on rotation, so the first layout already has orientation-based
		// weights.
		setPaneByConfiguration(getResources().getConfiguration());
		// Runs after both build steps, so colour tags set while building, such as the Kindle tag
		// in buildHTMLItem, are included.
		LayoutApplier.getInstance().applyColors(root);
		View divider = root.findViewById(R.id.screen_divider);
		LayoutApplier.getInstance().setListDividerForTag(divider, "clr_navSidebar_scrnDiv_bg", !mIsRtl);
		return root;
	}
	
	private void openInfoFragment() 
	{
		this.mController.openInfoFragment(getActivity());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		setPaneByConfiguration(newConfig);
	}

	/**
	 * Only has effect in multi-pane mode with a LinearLayout root that holds both containers.
	 * Landscape gives weights 1 and 2 (description takes a third). Any other orientation gives
	 * 0.45 and 0.55, and the weight sum is set to their total.
	 */
	private void setPaneByConfiguration(Configuration conf)
	{
		if (isMultiPaneDisplay()) 
		{
			View descriptionContainer = root.findViewById(R.id.about_us_description_container);
			View featuresContainer = root.findViewById(R.id.about_us_features_container);
			float descriptionWeight;
			float featuresWeight;
			switch (conf.orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					descriptionWeight = (float) 1.0;
					featuresWeight = (float) 2.0;
					break;
				default:
					descriptionWeight = (float) 0.45;
					featuresWeight = (float) 0.55;
					break;
			}
			if ((descriptionContainer != null) && (featuresContainer != null) && (root instanceof LinearLayout))
			{
				((LinearLayout) root).setWeightSum(descriptionWeight + featuresWeight);
				((LinearLayout.LayoutParams)descriptionContainer.getLayoutParams()).weight = descriptionWeight;
				((LinearLayout.LayoutParams)featuresContainer.getLayoutParams()).weight = featuresWeight;
			}
		}
	}
	
	private void loadDescriptionImageByConfiguration(View root, String url)
	{
		// A blank URL leaves the image view untouched.
		if (!Utils.Strings.isBlankString(url))
		{
			AQuery binder = new AQuery(root);
			ImageLoader.getInstance().loadImage(binder.id(R.id.image).getImageView(), url);
		}
	}
	
	private static int placeActionsOn(IAboutUsPageData.IAboutUsContent info)
	{
		// Features when the content has at least one extended detail; description when it has none
		// or when info is null.
		return ((info != null) && (info.numberOfExtendedDetails() > 0)) ? ACTIONS_ON_FEATURES : ACTIONS_ON_DESCRIPTION;
	}
	
	
	/**
	 * Fills name, title, about and description, each hidden when blank. With no extended details,
	 * the share row goes into the description and the features container is removed from the root.
	 * The description is clamped to a line limit with a read-more link, except in multi-pane mode
	 * when the features pane is showing.
	 */
	private void buildDescription(View view, final IAboutUsPageData.IAboutUsContent info)
	{
		if (info != null)
		{
			loadDescriptionImageByConfiguration(root, info.getImageUrl());

			setTextIfNotEmpty(view, R.id.name, info.getName());
			setTextIfNotEmpty(view, R.id.title, info.getTitle());
			setTextIfNotEmpty(view, R.id.about, info.getAbout());

			// Stays true only when the share row belongs to the features pane, which means the
			// features pane is in use.
			boolean displayingFeatures = true;
			if (placeActionsOn(info) == ACTIONS_ON_DESCRIPTION)
			{
				displayingFeatures = false;
				Context context = view.getContext();
				ViewGroup descriptionsContainer = (ViewGroup) view.findViewById(R.id.about_us_description);
				View item = buildHeader(context, info);
				if ((descriptionsContainer != null) && (item != null))
				{
					descriptionsContainer.addView(item);
					View actionsContainer = view.findViewById(R.id.about_us_features_container);
					if ((actionsContainer != null) && (view instanceof ViewGroup))
					{
						((ViewGroup) view).removeView(actionsContainer);
					}
				}
			}

			final TextView descriptionHeader = (TextView) view.findViewById(R.id.description_title);
			// The header is shown only when description text exists, and hidden otherwise.
			if (setTextIfNotEmpty(view, R.id.description, info.getDescription()))
			{				
				if (descriptionHeader != null)
				{
					descriptionHeader.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextAboutUsDescriptionTitle}", info.getCustomTranslation(), null));
					descriptionHeader.setGravity(mGravity);
					descriptionHeader.setVisibility(View.VISIBLE);
				}
				
				final EllipsizingTextView description = (EllipsizingTextView) view.findViewById(R.id.description);
				// Side-by-side with features, the full description is shown with no clamp.
				if (isMultiPaneDisplay() && displayingFeatures)
				{
					description.setMaxLines(Integer.MAX_VALUE);
				}
				else
				{
					final TextView showMore = (TextView) view.findViewById(R.id.show_more);
					// The line count is only known after layout, so the check waits for the first
					// size change with a laid-out text.
					description.setmOnSizeChangedListener(new OnSizeChangedListener()
					{

						@Override
						public void onSizeChanged(int w, int h)
						{
							int maxLinesDisplay = getResources().getInteger(R.integer.description_lines_max);
							if (description.getLayout() != null)
							{
								int currentLinesNum = description.getLayout().getLineCount();
								// Only an over-long text gets clamped; e.g. a limit of 4 and 9
								// laid-out lines shows 4 lines plus a read-more link that restores
								// full length and hides itself.
								if (currentLinesNum > maxLinesDisplay)
								{
									description.setMaxLines(maxLinesDisplay);
									showMore.setText(Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$HtmlTextAboutUsReadMore}", info.getCustomTranslation(), null));
									showMore.setVisibility(View.VISIBLE);
									showMore.setOnClickListener(new View.OnClickListener()
									{

										@Override
										public void onClick(View v) 
										{
											showMore.setVisibility(View.GONE);
											description.setMaxLines(Integer.MAX_VALUE);
										}
									});
								}

								// Removes the listener after the first measured pass, so later
								// resizes never re-clamp an expanded text.
								description.setmOnSizeChangedListener(null);
							}
						}
					});
				}
			}
			else if (descriptionHeader != null)
			{
				descriptionHeader.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns true only when the text was shown. A missing view returns false and changes nothing.
	 * Blank text or a non-TextView hides the view.
	 */
	private boolean setTextIfNotEmpty(View root, int id, String text)
	{
		boolean res = false;
		View view = root.findViewById(id);
		if (view != null)
		{
			if (!Utils.Strings.isBlankString(text) && view instanceof TextView)
			{
				view.setVisibility(View.VISIBLE);
				((TextView)view).setText(text);
				((TextView)view).setGravity(mGravity);
				res = true;
			}
			else 
			{
				view.setVisibility(View.GONE);
			}
		}

		return res;
	}

	/**
	 * Appends the share row (when it belongs here) followed by one row per extended detail, in
	 * index order, to the actions list. Nothing is built if that list is absent.
	 */
	private void buildFeatures(View view, final IAboutUsPageData.IAboutUsContent info)
	{
		if (view != null && info != null) 
		{
			LinearLayout actionsList = (LinearLayout) view.findViewById(R.id.about_us_actions);
			if (actionsList != null)
			{
				Context context = view.getContext();

				View item;
				if (placeActionsOn(info) == ACTIONS_ON_FEATURES)
				{
					item = buildHeader(context, info);
					if (item != null)
					{
						actionsList.addView(item);
					}
				}
				int detailsCount = info.numberOfExtendedDetails();
				if (detailsCount > 0) 
				{
					JSONObject translation = info.getCustomTranslation();
					for(int index = 0; index < detailsCount; index++)
					{
						buildListItem(actionsList, context, info.getExtendedDetail(index), translation);
					}
				}
			}
		}
	}

	/**
	 * Each service button shows only when its link is non-blank. The email address gets a mailto:
	 * prefix, and a blank one is passed as null so the button is hidden.
	 */
	private View buildHeader(Context context, IAboutUsPageData.IAboutUsContent info)
	{
		View fl = LayoutInflater.from(context).inflate(R.layout.about_us_share_actions_flow, null);

		setActionButton(fl, R.id.twitter_button, info.getTwitterActionLink(), null);
		setActionButton(fl, R.id.facebook_button, info.getFacebookActionLink(), null);
		setActionButton(fl, R.id.linkedin_button, info.getLinkedInActionLink(), null);
		setActionButton(fl, R.id.link_button, info.getWebSite(), null);
		setActionButton(fl, R.id.email_button, Utils.Strings.isBlankString(info.getEmailActionLink()) ? null : "mailto:"+info.getEmailActionLink(), null);

		return fl;
	}
	
	private static void setActionButton(View container, int id, String url, View.OnClickListener listener)
	{
		if (container != null)
		{
			View button = container.findViewById(id);
			if (button != null)
			{
				if (Utils.Strings.isBlankString(url))
				{
					button.setVisibility(View.GONE);
				}
				else 
				{
					button.setVisibility(View.VISIBLE);
					// Every call in this class passes a null listener, so buttons open their URL
					// in the in-app browser.
					button.setOnClickListener((listener != null) ? listener : new OpenInternalClick(url));
				}
			}
		}
	}

	/**
	 * Each row has a localized title and an icon. Its body depends on the data type: text and list
	 * become plain text, html a web view, and hours an always-open note, a day-by-day table or a
	 * no-hours note. Any other type leaves the body empty.
	 */
	private void buildListItem(LinearLayout actionsList, Context context, IAboutUsPageData.IDetailItem dataItem, JSONObject translation)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		int resId = mIsRtl?R.layout.about_us_feature_item_rtl:R.layout.about_us_feature_item_ltr;
		View item = inflater.inflate(resId, null);

		// Placeholder style tags resolve to contTypeA in multi-pane mode and contTypeB otherwise;
		// the same rule applies to text and hours rows.
		if(mMultiPaneSupport) 
		{
			Utils.UI.changeContType(item, "%contTypeReplace%", "contTypeA");	
		}
		else 
		{
			Utils.UI.changeContType(item, "%contTypeReplace%", "contTypeB");	
		}
		
		AQuery aq = new AQuery(item);

		ImageView iconImageView = (ImageView) item.findViewById(R.id.icon);
		ImageLoader.getInstance().loadImage(iconImageView, Utils.UI.getIconUrl(Utils.ABOUT_US_PLACEMENT, dataItem.getIcon()));
		aq.id(R.id.title).text(
				Injector
						.getInstance()
						.inject(ILocalization.class)
						.getTranslatedString(dataItem.getTitle(),
								translation, null));

		LinearLayout container = (LinearLayout) item
				.findViewById(R.id.container);
		if (container != null) 
		{
			if (dataItem.getDataType().equalsIgnoreCase("text")
					|| dataItem.getDataType().equalsIgnoreCase("list")) 
			{
				String text = dataItem.getText();
				buildTextItem(inflater, container, text);
			}
			else if (dataItem.getDataType().equalsIgnoreCase("html"))
			{
				buildHTMLItem(inflater, container, dataItem.getText());
			}
			else if (dataItem.getDataType().equalsIgnoreCase("hours"))
			{
				ILocalization localization = Injector.getInstance().inject(ILocalization.class);
				IAboutUsPageData.IAboutUsOpeningDates openingTimes = dataItem.getHours();
				if (openingTimes.isAlwaysOpen())
				{
					buildTextItem(inflater, container, localization.getTranslatedString("{$HtmlTextAboutUsItemHoursAlwaysOpen}", translation, null));
				}
				else
				{
					List<IAboutUsPageData.IAboutUsOpeningHours> openedHours = openingTimes.getOpeningHours();
					// Empty or absent hours fall back to a translated no-hours message.
					if (openedHours != null && openedHours.size() > 0) 
					{
						String[] daysNames = Utils.DateTime.getDaysNames(translation);
						buildHoursItem(inflater, container, daysNames, openedHours);
					}
					else
					{
						buildTextItem(inflater, container, localization.getTranslatedString("HtmlTextAboutUsItemHoursNoHours", translation, null));
					}

				}
			}
		}

		actionsList.addView(item);

	}

	private void buildTextItem(LayoutInflater inflater,
			LinearLayout container, CharSequence text) 
	{
		TextView textView = (TextView) inflater.inflate(
				R.layout.about_us_item_text, container, false);		
		if (mMultiPaneSupport) 
		{
			Utils.UI.changeContType(textView, "%contTypeReplace%", "contTypeA");	
		}
		else 
		{
			Utils.UI.changeContType(textView, "%contTypeReplace%", "contTypeB");	
		}		
		textView.setGravity(mGravity);
		textView.setText(text);
		container.addView(textView);
	}

	/**
	 * The HTML is wrapped with styling for the text direction and drawn on a transparent
	 * background so the pane colour shows through.
	 */
	private void buildHTMLItem(LayoutInflater inflater, LinearLayout container,
			String html) 
	{
		WebView webView = (WebView) inflater.inflate(
				R.layout.about_us_item_html, container, false);

		String wrappedHtml = Utils.UI.wrapHTMLWithStyle(getResources(), html, mIsRtl, null, null, null, null, null);
		webView.loadData(wrappedHtml, "text/html; charset=UTF-8", "UTF-8");
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Kindle devices on API 11+ render this web view in a software layer.
		if(DeviceSettings.isKindle() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
		{
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		container.addView(webView);
		// The tag is set before onCreateView calls applyColors, so the background colour is
		// applied in that pass.
		if(DeviceSettings.isKindle() && root.findViewById(R.id.about_us_features_container) == null)
		{
			View view = root.findViewById(R.id.about_us_description_container);
			if(view != null) 
			{
				view.setTag("clr_contTypeA_bg");
			}
		}
	}

	/**
	 * Groups the opening hours by day key and adds one row for each of the seven days that has
	 * hours, starting from the first day of the week. An entry listing several days appears under
	 * each of them, and a day with several entries lists each range on its own line.
	 */
	private void buildHoursItem(LayoutInflater inflater,
			LinearLayout container, String[] daysNames, List<IAboutUsPageData.IAboutUsOpeningHours> openingHours)
	{
		int firstDayOfWeek = DateTimeFormatter.getFirstDayOfWeek();

		Map<Integer, List<IAboutUsPageData.IAboutUsOpeningHours>> hoursForDays = new HashMap<Integer, List<IAboutUsPageData.IAboutUsOpeningHours>>(7);
		
		for (IAboutUsPageData.IAboutUsOpeningHours openingHour: openingHours)
		{
			List<Integer> daysArray = openingHour.getDays();
			for (int day: daysArray)
			{
				List<IAboutUsPageData.IAboutUsOpeningHours> hours = hoursForDays.get(day);
				if (hours == null)
				{
					hours = new ArrayList<IAboutUsPageData.IAboutUsOpeningHours>();
					hoursForDays.put(day, hours);
				}
				
				hours.add(openingHour);
			}
		}
			
		for (int i = 0; i < 7; i++)
		{			
			// Keys run from firstDayOfWeek to firstDayOfWeek+6. E.g. with first day 2: i=0 gives
			// 2, i=5 gives 0, which becomes 7, and i=6 gives 8.
			int index = (i + firstDayOfWeek) % 7;
			if (index < firstDayOfWeek)
			{
				index += 7;
			}
			
			// Fall back to the same weekday shifted by one week
			List<IAboutUsPageData.IAboutUsOpeningHours> hours = hoursForDays.get(index);
			if (hours == null)
			{
				// E.g. key 8 with no hours is retried as key 1.
				index -= 7;
				hours = hoursForDays.get(index);
			}

			if (hours != null && hours.size() > 0)
			{
				View root = inflater.inflate(mIsRtl ? R.layout.about_us_item_hours_rtl : R.layout.about_us_item_hours_ltr, container, false);
				String hoursTag;
				if(mMultiPaneSupport) 
				{
					Utils.UI.changeContType(root, "%contTypeReplace%", "contTypeA");
					hoursTag = "clr_contTypeA_txt";
				}
				else 
				{
					Utils.UI.changeContType(root, "%contTypeReplace%", "contTypeB");
					hoursTag = "clr_contTypeB_txt";
				}
				TextView daysText = (TextView) root.findViewById(R.id.days_text);
				ViewGroup hoursContainer = (ViewGroup) root.findViewById(R.id.hours_text_container);
				Context cont = hoursContainer.getContext();
				
				// The pixel size is applied with COMPLEX_UNIT_PX so the dimension is not scaled a
				// second time.
				float textSize = cont.getResources().getDimensionPixelSize(R.dimen.text_size_1);
				
				for (IAboutUsPageData.IAboutUsOpeningHours hour: hours)
				{
					TextView tv = new TextView(cont);
					tv.setTag(hoursTag);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					String text = DateTimeFormatter.formatTimeList(hour.getStartHour()) + " - " + DateTimeFormatter.formatTimeList(hour.getEndHour()); 
					tv.setText(text);
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					        LinearLayout.LayoutParams.WRAP_CONTENT, 
					        LinearLayout.LayoutParams.WRAP_CONTENT);
					ll.gravity = mIsRtl ? Gravity.LEFT : Gravity.RIGHT;
					hoursContainer.addView(tv, ll);
				}
				// index % 7 folds shifted keys back onto the names array, so keys 7 and 0 share
				// the same name.
				daysText.setText(daysNames[index % 7]);
				container.addView(root);
			}
			
		}
	}
	
	@Override
	public void setMultiPaneDisplay(boolean isMulti) 
	{
		mMultiPaneSupport = isMulti;
	}

	@Override
	public boolean isMultiPaneDisplay() 
	{
		return mMultiPaneSupport;
	}
	
	/**
	 * Opens the given link in the app's internal browser when its view is clicked.
	 */
	private static class OpenInternalClick implements View.OnClickListener
	{
		private String mLink;
		
		private OpenInternalClick(String link) 
		{
			this.mLink = link;
		}

		@Override
		public void onClick(View v)
		{
			Utils.Navigation.openInternalBrowser(v.getContext(), mLink, true, null, null);
		}
	}
}
