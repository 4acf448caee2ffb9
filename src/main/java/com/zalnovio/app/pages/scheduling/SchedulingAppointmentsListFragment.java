/*
 * Shows the user's appointments as a list built on BaseListFragment, using one row type whose
 * views are cached in a holder by processNewRowType and filled by bindRow. Each row shows date,
 * status, service, personnel and address. A navigate button launches a geo intent, and a tap on
 * the info area opens an options dialog that either starts a calendar editor or confirms a
 * deletion. Deletion runs through the controller's active feed, and its callbacks either return to
 * the preferences fragment or refresh the list. Every interaction is recorded through
 * sendAppointmentInteractionUsage.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;
import com.zalnovio.app.views.EllipsizingTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SchedulingAppointmentsListFragment
		extends
		BaseListFragment<ISchedulingPageData.ISchedulingFeedData, ISchedulingPageData.ISchedulingFeedItemData> {

	/**
	 * Kept as the scheduling interface so the list can call openNextFragment, getActiveFeed and
	 * sendClickUsage; the base class receives the same object in the constructor.
	 */
	private ISchedulingController mController;

	/**
	 * Translation keys, resolved against getFeedOverrideTranslation() whenever text is set or a
	 * dialog is built.
	 */
	private static String YOUR_APPOINTMENTS_LMS_KEY = "{$SchedulingAppointmentListYourAppointments}";
	private static String ADD_NEW_APPOINTMENTS_LMS_KEY = "{$SchedulingAppointmentListAddNew}";
	private static String ADD_TO_CALENDAR_DIALOG_MSG_LMS_KEY = "{$SchedulingAppointmentListSaveToCalTitle}";
	private static String PENDING_LMS_KEY = "{$SchedulingAppointmentListStatusSCHEDULED}";
	private static String DELETE_APPOINTMENT_LMS_KEY = "{$SchedulingAppointmentListDeleteAppointmentTitle}";
	private static String DELETE_FAILED_LMS_KEY = "{$SchedulingAppointmentListDeleteError}";
	private static String DELETE_CONFIRMATION_TITLE_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmation}";
	private static String DELETE_CONFIRMATION_NO_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmationNo}";
	private static String DELETE_CONFIRMATION_YES_LMS_KEY = "{$SchedulingAppointmentListDeleteConfirmationDelete}";

	private static final String NAVIGATE_LMS_KEY = "{$SchedulingAppointmentListNavigate}";
	private static final int NAVIGATION_REQUEST_CODE = 1;

	private static final String TAG = "SchedulingAppointmentsListFragment";
	/**
	 * The only row type: it is the single key in getRowViewTypesMap and is passed to
	 * getFeedNavigation for every position.
	 */
	private static final int ROW_LAYOUT_DEFAULT = 0;
	/**
	 * Pattern used both to parse the start time for display and to convert start and end times to
	 * milliseconds for the calendar intent.
	 */
	public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";

	private static final int DELETE_FROM_MY_APPOINTMENTS = 2;
	/**
	 * Sent as the interaction type after the calendar editor is started from the options dialog.
	 */
	private static final int SAVE_TO_CALENDAR = 1;

	private NumberFormat formatter = new DecimalFormat("##.###");

	public SchedulingAppointmentsListFragment(ISchedulingController controller) {
		super(controller);
		mController = controller;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class inflates the layout from getLayoutRes, so the header views are looked up
		// only after this call.
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// listener to add new view, open the preferences page
		final TextView myAppintmentsTv = (TextView) root
				.findViewById(R.id.text_your_appointments);
		Utils.Strings.setTranslatedString(myAppintmentsTv,
				YOUR_APPOINTMENTS_LMS_KEY, getFeedOverrideTranslation(), null);

		final LinearLayout addNewLayout = (LinearLayout) root
				.findViewById(R.id.add_new_layout);
		TextView addNewTextView = (TextView) root
				.findViewById(R.id.add_new_textview);
		Utils.Strings.setTranslatedString(addNewTextView,
				ADD_NEW_APPOINTMENTS_LMS_KEY, getFeedOverrideTranslation(),
				null);
		// Tapping "add new" records usage for screen 11, then moves to the preferences fragment
		// with no translation map.
		addNewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mController
						.sendClickUsage(11);
				mController
						.openNextFragment(
								getActivity(),
								ISchedulingController.FragmentType.PREFERENCES,
								null);
			}
		});
		return root;
	}

	@Override
	protected int getLayoutRes() {
		// The injected RTL flag selects the mirrored page layout; the row layouts get their own
		// LTR/RTL pair in getRowViewTypesMap.
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		int layout = rtl ? R.layout.scheduling_page_lift_view_rtl
				: R.layout.scheduling_page_lift_view;
		return layout;
	}

	@Override
	public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int position) {
		// The position is ignored, so every row gets the navigation of the default row type.
		return super.getFeedNavigation(ROW_LAYOUT_DEFAULT);
	}

	@Override
	public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {

		// Maps a row type to a pair of layouts, LTR first and RTL second; with one entry, every
		// row uses the appointment item layouts.
		SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();

		layouts.put(ROW_LAYOUT_DEFAULT, new Pair<Integer, Integer>(
				R.layout.scheduling_appointment_list_item_ltr,
				R.layout.scheduling_appointment_list_item_rtl));

		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {

		// Subviews are looked up once per newly created row and stored under VIEW_HOLDER_TAG, so
		// bindRow can refill recycled rows without searching again.
		AppointmentViewHolder holder = new AppointmentViewHolder();

		holder.infoLayout = (RelativeLayout) rowView
				.findViewById(R.id.info_container);
		holder.startsDayInMonth = (TextView) rowView
				.findViewById(R.id.start_day_in_month);
		holder.startDateInfo = (TextView) rowView
				.findViewById(R.id.start_date);
		holder.serviceInfo = (TextView) rowView
				.findViewById(R.id.service_info);
		holder.addressInfo = (EllipsizingTextView) rowView
				.findViewById(R.id.address_info);
		holder.startMonth = (TextView) rowView.findViewById(R.id.date_month);
		holder.status = (TextView) rowView.findViewById(R.id.status_text);

		// Resolves the same R.id.service_info view as serviceInfo, so both holder fields point at
		// one TextView.
		holder.serviceName = (TextView) rowView
				.findViewById(R.id.service_info);
		holder.personnelName = (TextView) rowView
				.findViewById(R.id.personnel_name);
		holder.personnelGender = (ImageView) rowView
				.findViewById(R.id.personnel_gender_icon);
		holder.navigationContainer = (RelativeLayout) rowView
				.findViewById(R.id.navigation_container);
		holder.navigateImage = (ImageView) rowView
				.findViewById(R.id.navigate_image);
		holder.navigateText = (TextView) rowView
				.findViewById(R.id.navigate_text_);
		rowView.setTag(VIEW_HOLDER_TAG, holder);
		// Colours are applied once, when the row is created, not on each bind.
		LayoutApplier.getInstance().applyColors(rowView);

	}

	@Override
	public void bindRow(View rowView, int rowType,
			final ISchedulingPageData.ISchedulingFeedItemData feedItemData, final int position,
			ViewGroup viewGroup) {
		// The holder is expected to exist because processNewRowType tagged the row before any
		// bind.
		final AppointmentViewHolder holder = (AppointmentViewHolder) rowView
				.getTag(VIEW_HOLDER_TAG);

		if (feedItemData != null) {

			// Indexes 3 and 4 of the returned array hold the month and the day of the month; the
			// whole array also feeds the combined start-time text.
			String[] startTimeValue = Utils.DateTime.parseStartTime(
					TIME_FORMAT, feedItemData.getStartTime(),
					feedItemData.getServiceData().getDuration(),
					mController.getActiveFeed().getCustomTranslation());
			// common
			holder.startDateInfo.setText(SchedulingUtils
					.stringBuilderStartTimeAndDay(startTimeValue, true));
			holder.startMonth.setText(startTimeValue[3]);
			holder.startsDayInMonth.setText(startTimeValue[4]);

			// getStatus() must not be null. SCHEDULED hides the label and shows navigation, and
			// PENDING shows the translated label and hides navigation. Any other value leaves the
			// visibilities from this recycled view's previous binding.
			final String status = feedItemData.getStatus();
			if (status.equalsIgnoreCase("SCHEDULED")) {
				holder.status.setVisibility(View.GONE);
				holder.navigationContainer.setVisibility(View.VISIBLE);
			} else if (status.equalsIgnoreCase("PENDING")) {
				Utils.Strings.setTranslatedString(holder.status, PENDING_LMS_KEY, getFeedOverrideTranslation(), null);
				holder.status.setVisibility(View.VISIBLE);
				holder.navigationContainer.setVisibility(View.GONE);
			}

			holder.serviceInfo.setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(feedItemData.getServiceData()));
			holder.personnelName.setText(feedItemData.getPersonnelData().getFullName());
			holder.personnelGender.setImageResource(SchedulingUtils.GetGenderIcon(feedItemData.getPersonnelData()));
			holder.addressInfo.setText(SchedulingUtils.GetFormattedAddress(feedItemData.getLocationData()));
			Utils.Strings.setTranslatedString(holder.navigateText, NAVIGATE_LMS_KEY, getFeedOverrideTranslation(), null);

			// The listener is replaced on each bind, so it captures the current row's item.
			holder.navigationContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendAppointmentInteractionUsage(feedItemData.getAppointmentId(), 2, 0);
							// Create a Uri from an intent string. Use the result to create an Intent.
							String lat = String.valueOf(feedItemData.getLocationData().getLatitude());
							String lng = String.valueOf(feedItemData.getLocationData().getLongitude());
							// The coordinates serve as both map centre and query; for example, lat
							// 32.1 and lng 34.8 give "geo:32.1,34.8?q=32.1,34.8".
							Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);

							// Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
							Intent navigationIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

							startActivity(navigationIntent);

						}
					});

			holder.infoLayout.setOnClickListener(new View.OnClickListener() {
				// Both builders are created once per listener, which means once per bind, and are
				// reused on every click, so their title, items and buttons are set again on each
				// tap.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SchedulingAppointmentsListFragment.this.getActivity());
				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(
						SchedulingAppointmentsListFragment.this.getActivity());

				@Override
				public void onClick(View v) {
					sendAppointmentInteractionUsage(feedItemData.getAppointmentId(), 0, 0);
					// The array order fixes the dialog indexes: 0 is add to calendar and 1 is
					// delete, matching the switch below.
					final CharSequence[] options = new String[] {
							Utils.Strings.getTranslatedText(ADD_TO_CALENDAR_DIALOG_MSG_LMS_KEY, getFeedOverrideTranslation(), null),
							Utils.Strings.getTranslatedText(DELETE_APPOINTMENT_LMS_KEY, getFeedOverrideTranslation(), null) };

					deleteDialog.setTitle(Utils.Strings.getTranslatedText(DELETE_CONFIRMATION_TITLE_LMS_KEY,
							getFeedOverrideTranslation(), null));

					dialogBuilder.setItems(options,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0: {
										// add to calendar
										addToCalendar(feedItemData);
										sendAppointmentInteractionUsage(feedItemData.getAppointmentId(),SAVE_TO_CALENDAR,0);
										break;
									}

									// Delete opens a confirmation: "No" only dismisses it, and
									// "Yes" performs the deletion. The interaction is recorded
									// with status 0 as soon as the confirmation is shown.
									case 1: {
										// open alert

										deleteDialog.setNegativeButton(Utils.Strings.getTranslatedText(DELETE_CONFIRMATION_NO_LMS_KEY,
												getFeedOverrideTranslation(), null), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});

										deleteDialog.setPositiveButton(Utils.Strings.getTranslatedText(DELETE_CONFIRMATION_YES_LMS_KEY,
												getFeedOverrideTranslation(), null), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// The id is read from the active feed at this
														// position when "Yes" is pressed, rather than from
														// the captured feedItemData.
														mController.getActiveFeed()
																.deleteAppointment(
																		mController.getActiveFeed().getFeedItem(position).getAppointmentId(),
																		new SchedulingPageDataImpl.SchedulingFeedDataImpl.DeleteCompleted() {
																			@Override
																			public void onDeletedSuccess() {
																				// A count of 1 is treated as the deleted appointment
																				// having been the only one, so the flow returns to
																				// preferences. Otherwise the list reloads via
																				// refreshData(false) and the deletion is recorded
																				// with status 1.
																				if (mController.getActiveFeed().getFeedItemsCount() == 1) {
																					// if last appointment was deleted way to preferences
																					mController.openNextFragment(
																							getActivity(),
																							ISchedulingController.FragmentType.PREFERENCES,
																							null);
																				} else {
																					refreshData(false);
																					sendAppointmentInteractionUsage(feedItemData.getAppointmentId(),
																																					3,
																																					1);

																				}
																			}

																			@Override
																			public void onDeletedFailed() {
																				// On failure the list is left unchanged; a short
																				// toast shows the translated error and the deletion
																				// is recorded with status 2.
																				Toast.makeText(
																						getActivity(),
																						Utils.Strings.getTranslatedText(
																								DELETE_FAILED_LMS_KEY,
																								getFeedOverrideTranslation(),
																								null),
																						Toast.LENGTH_SHORT).show();
																				sendAppointmentInteractionUsage(feedItemData.getAppointmentId(),
																																				3,
																																				2);

																			}
																		});
													}
												});
										deleteDialog.show();
										sendAppointmentInteractionUsage(feedItemData.getAppointmentId(),3,0);
										break;
									}
									
									
                 }
								}
							});
					dialogBuilder.show();
				}

			});

		}

		// Runs after every bind, even with a null item. It keeps the left, top and right padding
		// and sets the bottom padding of the list container to 49 dp converted to pixels.
		View listAdapterViewContainer = getView().findViewById(R.id.adapter_view);
		listAdapterViewContainer.setPadding(listAdapterViewContainer.getPaddingLeft(), listAdapterViewContainer.getPaddingTop(),
				listAdapterViewContainer.getPaddingRight(), Utils.UI.convertDpToPx(49));

	}

	/**
	 * Views of one appointment row, filled by processNewRowType and reused by bindRow.
	 */
	private static class AppointmentViewHolder {
		TextView startDateInfo;
		TextView serviceInfo;
		TextView startsDayInMonth;
		TextView status;
		TextView startMonth;
		RelativeLayout infoLayout;
		EllipsizingTextView addressInfo;
		RelativeLayout navigationContainer;
		ImageView navigateImage;
		TextView navigateText;
		TextView serviceName;
		TextView personnelName;
		ImageView personnelGender;

	}

	/**
	 * Builds an ACTION_EDIT intent with the event MIME type so a calendar app opens a prefilled
	 * event editor. With null data, the intent is still started without extras. beginTime and
	 * endTime are milliseconds converted from TIME_FORMAT, and the time zone is taken from the
	 * item as it is.
	 */
	private void addToCalendar(ISchedulingPageData.ISchedulingFeedItemData itemData) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");

		if (itemData != null) {

			intent.putExtra(Events.TITLE, itemData.getServiceData().getName());
			intent.putExtra(Events.EVENT_LOCATION,
					SchedulingUtils.GetFormattedAddress(itemData.getLocationData()));

			intent.putExtra(
					"beginTime",
					Utils.DateTime.convertTimeFromSimpleDateFormatToMilliSeconds(TIME_FORMAT,
							itemData.getStartTime().toString()));
			intent.putExtra("endTime", Utils.DateTime.convertTimeFromSimpleDateFormatToMilliSeconds(TIME_FORMAT, itemData.getEndTime()));
			intent.putExtra(Events.EVENT_TIMEZONE, itemData.getTimeZone());

		}
		getActivity().startActivity(intent);

	}

	private static class MyAppointmentsListHeaderViewHolder {
		TextView textYourAppointment;

	}

	/**
	 * Each record uses action 29 with the appointment id, an interaction type and a status. In
	 * this list the types are 0 for opening the options, 1 for the calendar, 2 for navigation and
	 * 3 for deletion. The deletion status is 0 when the confirmation is shown, 1 on success and 2
	 * on failure.
	 */
	private void sendAppointmentInteractionUsage(String appointmentId, Integer interactionType, Integer _status) {
		IAnalytics analtyics = Injector.getInstance().inject(IAnalytics.class);

		AnalyticsBuilderObject object = new AnalyticsBuilderObject.Builder()
									.id(appointmentId)
									.appointmentInteractionType(interactionType)
									.status(_status)
									.action(29)
									.build();

		analtyics.addGlobalAnalyticsRecord(object);
	}

}
