/*
 * Shows a scheduling preferences screen where the user picks a location, a service and optionally
 * a person, and also shows a short pager of upcoming time slots fetched from a service call.
 * onCreateView binds the views and calls refreshPrefs. refreshPrefs shows a progress dialog and
 * loads the active feed. When the feed arrives, buildPrefs fills the selectors and
 * setAdapterCloseAppointment requests the nearby slots. Choices build up in the shared prefsValue
 * map and in the controller's current location, service and person indices. Continue passes
 * prefsValue on to the time slot screen, while a slot's book-it button goes straight to
 * confirmation with that slot's own values.
 */
package com.zalnovio.app.pages.scheduling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.pages.scheduling.data.SchedulingPageDataImpl;
import com.zalnovio.app.views.DotsPositionView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingPreferencesFragment extends ConduitFragment {
    /**
     * Keys in this form are handed to the Utils.Strings translation helpers rather than shown as
     * text.
     */
    public static final String SCHEDULING_MAIN_CONTINUE_KEY = "{$SchedulingMainContinue}";
    private static final String NEXT_APPOINTMENT_BOOK_IT_LMS_KEY = "{$SchedulingNextAvailableBookIt}";
    private static final String TYPE_LMS_KEY = "{$SchedulingMainService}";
    private static final String PERSONNEL_LMS_KEY = "{$SchedulingMainPersonnel}";
    private static final String SELECT_LMS_KEY = "{$SchedulingMainPersonnelSelect}";
    private static final String LOCATION_LMS_KEY = "{$SchedulingMainLocation}";
    private static final String CHOOSE_OTHER_LMS_KEY = "{$SchedulingMainOrChooseOther}";
    private static final String NEXT_APPOINTMENT_AVAILABLE_LMS_KEY = "{$SchedulingMainNextAvailableTitle}";
    private static final String LOADING_LMS_KEY = "{$IndicatorLoading}";
    private static final String FAILED_LMS_KEY = "{$ErrorHandleTitle}";

    /**
     * The controller owns the cross-screen state used here: the active feed, the current location,
     * service and person indices, and navigation to the next fragment.
     */
    private ISchedulingController mController;
    private ViewPager pager;
    private SchedulingPagerAdapter adapter;
    /**
     * Personnel of the currently selected service, replaced whenever buildPrefs runs or a service
     * is picked from the dialog.
     */
    private List<ISchedulingPageData.ISchedulingPersonnelData> personnelList;
    private DotsPositionView dotsPositionView;
    /**
     * Selections sent on Continue, keyed by "locationId", "serviceId" and "personnelId";
     * CLOSE_LOCATION_ID is the same "locationId" key. A null serviceId blocks Continue; a null or
     * empty personnelId means no specific person.
     */
    private HashMap<String, String> prefsValue;
    private TextView mChooseOther;
    private TextView mLocationTitle, mLocationValue, mTypeTitle, mTypeValue, mPersonnelTitle, mPersonnelValue;
    private FrameLayout mLocationFrameLayout, mTypeFrameLayout, mPersonnelFrameLayout;
    private ProgressDialog mPdialog;
    private ISchedulingPageData.ISchedulingFeedData mFeedData;
    private LinearLayout mContainerLayout;

    /**
     * Set when loading the feed fails; the next service pick then skips creating a new progress
     * dialog and clears the flag.
     */
    private boolean mInhibitSpinner;
    private FrameLayout pagerPlaceHolder;
    /**
     * Written by the pager adapter's getCount and kept on the fragment so it outlives a single
     * getCount call.
     */
    private int numberOfDots;

    private static final String DATE_FROM = "date_from";
    private static final String DATE_TO = "date_to";
    private static final String SCHEDULING_CLOSE_TIMESLOTS_GET = "SCHEDULING_CLOSE_TIMESLOTS_GET";
    private static final String CLOSE_LOCATION_ID = "locationId";
    private static final String CLOSE_PROVIDER_ID = "providerId";
    private static final String TAG = "openNextFragment";
    /**
     * Pattern handed to Utils.DateTime.parseStartTime when the pager formats each slot's start
     * time.
     */
    public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";

    /**
     * prefsValue is created here instead of in onCreateView, so selections made on this instance
     * are kept when its view is rebuilt.
     */
    public SchedulingPreferencesFragment(ISchedulingController controller) {
        mController = controller;
        prefsValue = new HashMap<String, String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The RTL flag picks between mirrored layouts; both must define the same view ids, because
        // everything below looks them up by id.
        boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

        View rootView = inflater.inflate(isRtl ? R.layout.scheduling_preferences_rtl : R.layout.scheduling_preferences_ltr, container, false);
        pager =  (ViewPager) rootView.findViewById(R.id.pager);
        pagerPlaceHolder = (FrameLayout)rootView.findViewById(R.id.next_appointment_placeholder_container);
        dotsPositionView = (DotsPositionView)rootView.findViewById(R.id.indicator);
        // Sizes are given in dp and converted to pixels so the dots look the same across screen
        // densities.
        dotsPositionView.setDotSize(Utils.UI.convertDpToPx(8));
        dotsPositionView.setDotsSpacing(Utils.UI.convertDpToPx(9));
        dotsPositionView.setEmptyDotColor(Color.LTGRAY);
        dotsPositionView.setSelectedDotColor(Color.DKGRAY);

        // mFeedData must be set before refreshPrefs, because showProgressDialog reads its custom
        // translation for the loading text.
        mFeedData = mController.getActiveFeed();

        final TextView nextAvailable = (TextView)rootView.findViewById(R.id.next_available);
        Utils.Strings.setTranslatedString(nextAvailable, NEXT_APPOINTMENT_AVAILABLE_LMS_KEY, mFeedData.getCustomTranslation(), null);

        mContainerLayout = (LinearLayout)rootView.findViewById(R.id.preferences_container);

        // Starts the asynchronous feed load; the selectors are filled later, in the callback,
        // through buildPrefs.
        refreshPrefs();

        prefsValue.put("personnelId" ,null);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a swipe, position is the index of the leftmost visible page, so the
                // selected dot changes once the next page has fully taken over.
                dotsPositionView.setSelectedPosition(position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mChooseOther = (TextView) rootView.findViewById(R.id.choose_other);
        Utils.Strings.setTranslatedString(mChooseOther, CHOOSE_OTHER_LMS_KEY, mFeedData.getCustomTranslation(), null);
//========== [ location ] ===============================================

        mLocationTitle = (TextView) rootView.findViewById(R.id.location_title);
        Utils.Strings.setTranslatedString(mLocationTitle, LOCATION_LMS_KEY, mFeedData.getCustomTranslation(), null);

//========== [ type ] ===============================================

        mTypeTitle=(TextView)rootView.findViewById(R.id.type_title);
        Utils.Strings.setTranslatedString(mTypeTitle, TYPE_LMS_KEY, mFeedData.getCustomTranslation(), null);
//========== [ personnel ] ===============================================
        mPersonnelTitle = (TextView)rootView.findViewById(R.id.personnel_title);
        Utils.Strings.setTranslatedString(mPersonnelTitle, PERSONNEL_LMS_KEY, mFeedData.getCustomTranslation(), null);
        mPersonnelValue = (TextView)rootView.findViewById(R.id.personnel_value);

        mLocationValue = (TextView)rootView.findViewById(R.id.location_value);
        mTypeValue = (TextView)rootView.findViewById(R.id.type_value);
//========== [ frame layouts ] ===============================================

        mLocationFrameLayout = (FrameLayout) rootView.findViewById(R.id.location_frame_layout);
        mTypeFrameLayout = (FrameLayout) rootView.findViewById(R.id.type_frame_layout);
        mPersonnelFrameLayout = (FrameLayout) rootView.findViewById(R.id.personnel_frame_layout);
//========== [ continue ] ===============================================

        TextView continueBtn = (TextView) rootView.findViewById(R.id.continue_button);
        Utils.Strings.setTranslatedString(continueBtn, SCHEDULING_MAIN_CONTINUE_KEY, mFeedData.getCustomTranslation());
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue does nothing until a service id is known, which happens only after
                // buildPrefs or a service pick has stored one.
                if (prefsValue.get("serviceId") == null)
                    return;
                // A missing person becomes an empty string, so the next screen receives the same
                // value as when "Select" is picked in the personnel dialog.
                if (prefsValue.get("personnelId") == null)
                    prefsValue.put("personnelId", "");
            mController.sendClickUsage(0);

            mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.TIME_SLOT, prefsValue);
            }
        });

        // Runs after every view is bound so the layout colours reach the whole tree; buildPrefs
        // applies them again to the rebuilt container.
        LayoutApplier.getInstance().applyColors(rootView);

        return rootView;
    }

    /**
     * Shows the progress dialog and asks the active feed for its data. On success it rebuilds the
     * selectors and reloads the slot pager; on failure it dismisses the dialog, sets
     * mInhibitSpinner and shows a translated error toast.
     */
    private void refreshPrefs() {
        showProgressDialog();

        mController.getActiveFeed().getFeedData(new SchedulingPageDataImpl.SchedulingFeedDataImpl.HandleCompleted() {
            @Override
            public void onDataReceived() {

                // The active feed is read again because a location pick calls setActiveFeed just
                // before calling this method, so the earlier reference can be stale.
                mFeedData = mController.getActiveFeed();

                buildPrefs(mContainerLayout);

                setAdapterCloseAppointment();
            }

            @Override
            public void onDataFailedToReceived() {
                mInhibitSpinner = true;
                mPdialog.dismiss();
                Toast.makeText(getActivity(), Utils.Strings.getTranslatedText(FAILED_LMS_KEY, null), Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void showProgressDialog() {
        // Each call replaces mPdialog with a new dialog, so later dismiss calls reach only the
        // most recently shown one.
        mPdialog= new ProgressDialog(getActivity());
        mPdialog.setCancelable(true);
        mPdialog.setMessage(Utils.Strings.getTranslatedText(LOADING_LMS_KEY, mFeedData.getCustomTranslation(), null));
        mPdialog.show();
    }

    /**
     * Fills the location, service and personnel selectors from the controller data and stores the
     * current choices in prefsValue. All of it, including the service part, runs only when at
     * least one location exists. Each time the method runs it attaches new click listeners, which
     * replace those from the previous refresh.
     */
    private void buildPrefs(LinearLayout container) {

        final List<SchedulingPageDataImpl.MyLocationHolder> locations = mController.getIPageData().getLocationsList();
        final List<ISchedulingPageData.ISchedulingServiceData> servicesList = mController.getActiveFeed().getServices();
        final int locSize = locations.size();
        // Dialog item labels; position i in the list matches locations.get(i), which the click
        // handler relies on.
        final CharSequence[] locationsCharSequence = new String[locSize];
        if(locSize>0) {
//=============[location]========================================

            if (locSize != 1 && mChooseOther.getVisibility() == View.GONE){
                mChooseOther.setVisibility(View.VISIBLE);
                mLocationTitle.setVisibility(View.VISIBLE);
                mLocationFrameLayout.setVisibility(View.VISIBLE);

            }
            for (int i = 0; i < locSize; i++) {
                locationsCharSequence[i] = locations.get(i).getMainAddress();
            }

            mLocationFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                    builderSingle.setItems(locationsCharSequence, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            // The same position selects both the feed and the location, so feeds
                            // are expected in the same order as the locations list. Service and
                            // person indices are reset to 0 because the new feed has its own
                            // lists, and refreshPrefs rebuilds everything from there.
                            mController.setActiveFeed(position);
                            mController.setCurrentLocationIndex(position);
                            mController.setCurrentServiceIndex(0);
                            mController.setCurrentPersonIndex(0);
                            prefsValue.put(CLOSE_LOCATION_ID, locations.get(position).getLocationId());
                            refreshPrefs();
                        }
                    });
                    builderSingle.show();
                }
            });

            // The loading dialog is closed once locations are known; the end of the method
            // dismisses it again whatever the outcome.
            mPdialog.dismiss();

//===============[type]====================================
        if(servicesList!=null) {
            final int srvSize = servicesList.size();
            final CharSequence[] servicesCharSequence = new String[srvSize];
            // The current indices pick what is shown; after a location change both are 0, so the
            // first service of the new feed is shown.
            SchedulingPageDataImpl.MyLocationHolder location = locations.get(mController.getCurrentLocationIndex());
            ISchedulingPageData.ISchedulingServiceData service = servicesList.get(mController.getCurrentServiceIndex());

            mLocationValue.setText(location.getMainAddress());
            mTypeValue.setText(service.getName());
            personnelList = service.getPersonnel();

            prefsValue.put("locationId", location.getLocationId());
            prefsValue.put("serviceId", service.getId());

            // Personnel are set up from the current service before the service picker is
            // configured, so prefsValue gets a personnelId even when only one service exists.
            setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);

            if (srvSize > 0) {
                if (mChooseOther.getVisibility() != View.VISIBLE) {
                    mChooseOther.setVisibility(View.VISIBLE);
                }
                for(int i=0;i<srvSize;i++){
                    servicesCharSequence[i]=servicesList.get(i).getName();
                }
                // With several services the picker row is shown and wired up; with exactly one it
                // is hidden and that service is used directly.
                if (srvSize != 1) {
                    mTypeTitle.setVisibility(View.VISIBLE);
                    mTypeFrameLayout.setVisibility(View.VISIBLE);
                    mTypeValue.setText(service.getName());

                    mTypeFrameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                                builderSingle.setItems(servicesCharSequence, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int position) {

                                        // The person index goes back to 0, which
                                        // setPersonnelTextView reads as "Select" when there are
                                        // several people. The personnel display is rebuilt only
                                        // when the new service has a personnel list.
                                        mController.setCurrentServiceIndex(position);
                                        mController.setCurrentPersonIndex(0);
                                        prefsValue.put("serviceId", servicesList.get(position).getId());
                                        personnelList = servicesList.get(position).getPersonnel();
                                        mTypeValue.setText(servicesList.get(position).getName());

                                        if (personnelList != null) {

                                            setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);

                                        }

                                        // After a failed feed load the flag is cleared and no new
                                        // dialog is created; otherwise a new dialog is shown and
                                        // then dismissed straight away.
                                        if (mInhibitSpinner) {
                                            mInhibitSpinner = false;
                                        } else {
                                            showProgressDialog();
                                        }
                                        mPdialog.dismiss();
                                    }
                                });
                            builderSingle.show();
                        }
                    });
                } else {
                        mTypeTitle.setVisibility(View.GONE);
                        mTypeFrameLayout.setVisibility(View.GONE);
                        prefsValue.put("serviceId", service.getId());

                        personnelList = service.getPersonnel();
                        setPersonnelTextView(personnelList, mPersonnelTitle, mPersonnelValue);
                    }
                }

            LayoutApplier.getInstance().applyColors(container);
        }
    }
        mPdialog.dismiss();
    }
    /**
     * Shows the personnel row and stores personnelId according to how many people the service has.
     * With several, the controller's person index is 1-based into the list and 0 means "Select";
     * for example, with [A, B] and index 2 the stored id and shown name are B's. With one person,
     * that person is chosen silently; with none, personnelId is null.
     */
    private void setPersonnelTextView(final List<ISchedulingPageData.ISchedulingPersonnelData> personnelList, final TextView titleTv, final TextView valuesTv) {
        final int perSize = personnelList.size();
        // Slot 0 holds the translated "Select" label, so item k of the dialog maps to
        // personnelList.get(k - 1).
        final CharSequence[] personnelCharSequence = new String[perSize+1];//the CharSequence the list shows the personnel place 1 start with "Select"

        if (perSize > 1) {
            titleTv.setVisibility(View.VISIBLE);

            mPersonnelFrameLayout.setVisibility(View.VISIBLE);
            // Index 0 means no person chosen yet, so the stored id stays null, which Continue
            // later turns into an empty string.
            if (mController.getCurrentPersonIndex() == 0){
                prefsValue.put("personnelId" ,null);

            } else {
                final ISchedulingPageData.ISchedulingPersonnelData person = personnelList.get(mController.getCurrentPersonIndex() - 1);
                prefsValue.put("personnelId", person.getId());

            }

            personnelCharSequence[0] = Utils.Strings.getTranslatedText(SELECT_LMS_KEY, mFeedData.getCustomTranslation(), null);

            for (int j = 0; j < personnelList.size(); j++) {
                personnelCharSequence[j + 1] = personnelList.get(j).getFullName();
            }
            valuesTv.setText(personnelCharSequence[mController.getCurrentPersonIndex()].toString());

        } else if (perSize == 1) {
            titleTv.setVisibility(View.GONE);
            mPersonnelFrameLayout.setVisibility(View.GONE);

            // With only one person the index is forced to 0 and, since the row is hidden, that
            // single person is stored without asking.
            mController.setCurrentPersonIndex(0);
            final ISchedulingPageData.ISchedulingPersonnelData person = personnelList.get(mController.getCurrentPersonIndex());
            prefsValue.put("personnelId", person.getId());
        } else {
            titleTv.setVisibility(View.GONE);
            mPersonnelFrameLayout.setVisibility(View.GONE);
            prefsValue.put("personnelId", null);
        }

        // The listener is attached for every list size, but it can only be clicked when the frame
        // is visible, which happens only with more than one person.
        mPersonnelFrameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

                builderSingle.setItems(personnelCharSequence, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {

                        if(position != 0){//"Select"

                            final ISchedulingPageData.ISchedulingPersonnelData person = personnelList.get(position-1);

                            prefsValue.put("personnelId", person.getId());
                            valuesTv.setText(person.getFullName());
                        } else {
                            // Choosing "Select" stores an empty id, meaning no specific person,
                            // and shows the untranslated-override "Select" label.
                            prefsValue.put("personnelId", "");
                            valuesTv.setText(Utils.Strings.getTranslatedText(SELECT_LMS_KEY, null, null));
                        }
                        // The dialog position is stored as is, which keeps the controller index in
                        // the same 1-based form the method reads on the next rebuild.
                        mController.setCurrentPersonIndex(position);
                    }
                });
                builderSingle.show();
            }
        });
    }

    /**
     * Hides the pager behind its placeholder, then asks the scheduling service for upcoming slots
     * at the active feed's location and provider from today's device date. The pager and dots are
     * shown again only when the response holds at least one slot; on failure, or with no items,
     * the placeholder stays.
     */
    public void setAdapterCloseAppointment(){
        pager.setVisibility(View.GONE);
        pagerPlaceHolder.setVisibility(View.VISIBLE);
        dotsPositionView.setVisibility(View.INVISIBLE);

        final List<ISchedulingPageData.ISchedulingTimeSlotData> itemsList = new LinkedList<>();

        JSONObject params = new JSONObject();
        try {
            params.put(CLOSE_LOCATION_ID, mFeedData.getLocationId());
            params.put(CLOSE_PROVIDER_ID ,mFeedData.getProviderId());
            params.put(DATE_FROM, Utils.DateTime.getCurrentDeviceTime("yyyy-MM-dd"));
            // date_to is sent as an empty string, so only the start date limits the request.
            params.put(DATE_TO,"");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            // FORCE_NETWORK is passed as the exec type, so the result reflects a fresh request for
            // the current feed.
            Injector.getInstance().inject(IServices.class).executeService(SCHEDULING_CLOSE_TIMESLOTS_GET, params, new CallBack<JSONObject>() {
                @Override
                public void success(JSONObject result) {

                    // Slots are read from the "items" array inside the response's "data" object.
                    JSONArray slotsArray = result.optJSONObject("data").optJSONArray("items");

                int length = slotsArray.length();
                if(length>0) {
                    for (int i = 0; i < length; i++) {

                        final ISchedulingPageData.ISchedulingTimeSlotData newItem = new SchedulingPageDataImpl.SchedulingTimeSlotDataImpl(slotsArray.optJSONObject(i));
                        itemsList.add(newItem);
                    }
                    // Every returned slot goes into the adapter, but getCount shows at most
                    // maxDots of them.
                    adapter = new SchedulingPagerAdapter(itemsList);

                    pager.setAdapter(adapter);
                    pager.setVisibility(View.VISIBLE);
                    dotsPositionView.setVisibility(View.VISIBLE);
                    pagerPlaceHolder.setVisibility(View.GONE);
                }

                }

                @Override
                public void fail(String errorMsg) {

                }

            }, null, IServices.ExecType.FORCE_NETWORK, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages one appointment card per time slot in listItemsData; getCount also sets the dot
     * indicator on the fragment.
     */
    private class SchedulingPagerAdapter extends PagerAdapter {
        private final int maxDots = 3;
        private String[] timeMap;

        List<ISchedulingPageData.ISchedulingTimeSlotData> listItemsData;
        public SchedulingPagerAdapter(List<ISchedulingPageData.ISchedulingTimeSlotData> itemsList) {
            listItemsData= itemsList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page inflates its own card in the mirrored or normal layout and is added to the
            // container, so the returned view doubles as the page key checked in isViewFromObject.
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
            View viewLayout = inflater.inflate(isRtl ? R.layout.scheduling_appointment_view_rtl : R.layout.scheduling_appointment_view_ltr, container, false);

            populateView(viewLayout, position);

            container.addView(viewLayout);

            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);

        }

        @Override
        public int getCount() {

            // The page count is capped at maxDots; for example, 5 slots give 3 pages and 3 dots,
            // and slots after the third are never shown.
            if (listItemsData.size() > maxDots) {
                numberOfDots = maxDots;
            } else {
                numberOfDots = listItemsData.size();
            }
            // A single page gets a dot count of 0, so no indicator is drawn for just one card.
            if (numberOfDots == 1) {
                dotsPositionView.setDotsCount(0);
            } else {
                dotsPositionView.setDotsCount(numberOfDots);
            }
            return numberOfDots;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public View populateView(View content, int position) {

            final ISchedulingPageData.ISchedulingTimeSlotData currentData = listItemsData.get(position);

            final String startTime = currentData.getStartTime();
            final int duration = currentData.getDuration();

            // parseStartTime returns an array stored in the shared timeMap field and overwritten
            // for each page; fixed positions 4 and 3 feed the day and month views, and the whole
            // array builds the time text.
            timeMap = Utils.DateTime.parseStartTime(TIME_FORMAT, startTime, duration, mFeedData.getCustomTranslation());

            final TextView aDay = (TextView) content.findViewById(R.id.appointments_date_day);
            aDay.setText(timeMap[4]);

            final TextView aMonth = (TextView) content.findViewById(R.id.appointments_date_month);
            aMonth.setText(timeMap[3]);

            final TextView aTime = (TextView) content.findViewById(R.id.appointments_time);
            aTime.setText(SchedulingUtils.stringBuilderStartTimeAndDay(timeMap, true));

            final TextView aType = (TextView) content.findViewById(R.id.appointments_type);
            // The slot carries only service and personnel ids, so the display objects are looked
            // up in the active feed.
            aType.setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(mFeedData.getServiceObj(currentData.getServiceId())));

            final ISchedulingPageData.ISchedulingPersonnelData person = mFeedData.getPersonnelObj(currentData.getPersonnelId());
            final TextView aPersonnel = (TextView) content.findViewById(R.id.appointments_personnel);
            aPersonnel.setText(person.getFullName());

            final ImageView aGender = (ImageView) content.findViewById(R.id.appointments_personnel_icon);
            aGender.setImageResource(SchedulingUtils.GetGenderIcon(person));

            final TextView aAddress = (TextView) content.findViewById(R.id.appointments_address);
            aAddress.setText(SchedulingUtils.GetFormattedAddress(mFeedData.getAddress()));

            final RelativeLayout bookItLayout = (RelativeLayout) content.findViewById(R.id.book_it_layout);
            final TextView aBookIt = (TextView) bookItLayout.findViewById(R.id.book_it_button);
            Utils.Strings.setTranslatedString(aBookIt, NEXT_APPOINTMENT_BOOK_IT_LMS_KEY, mFeedData.getCustomTranslation(), null);

            // One listener is shared by all pages; the page position is saved in the tag so the
            // click can find its slot.
            bookItLayout.setOnClickListener(bookItListener);
            bookItLayout.setTag(Integer.valueOf(position));

            LayoutApplier.getInstance().applyColors(content);

            return content;
        }

        /**
         * Builds a new map from the clicked slot instead of prefsValue, so the confirmation screen
         * gets the slot's own personnel, service, start time, duration and time zone, whatever is
         * selected above.
         */
        View.OnClickListener bookItListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ISchedulingPageData.ISchedulingTimeSlotData selectedTimeSlot = listItemsData.get((Integer)v.getTag());
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("personnelId", selectedTimeSlot.getPersonnelId());
                params.put("serviceId", selectedTimeSlot.getServiceId());
                params.put("startTime", selectedTimeSlot.getStartTime());
                params.put("duration", String.valueOf(selectedTimeSlot.getDuration()));
                params.put("timeZone", String.valueOf(selectedTimeSlot.getTimeZone()));

                mController.sendClickUsage(10);
                mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.CONFIRMATION, params);

            }
        };
    }
}
