/*
 * A fragment that lists the open appointment time slots for one service and location, with a
 * personnel member optional. The constructor keeps the chosen ids. onCreateView inflates an RTL or
 * LTR layout, fills the header with the current choice and registers a calendar listener. Each
 * time change runs getTimeSlots, and only the newest response rebuilds the RecyclerAdapter. The
 * row style is SIMPLE when a personnel id was given and PERSONNEL when it is empty. Tapping a row
 * hands that slot's fields to the controller, which opens the confirmation fragment.
 */
package com.zalnovio.app.pages.scheduling;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.zalnovio.app.views.CalendarView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingTimeSlotView extends ConduitFragment {

    /**
     * These keys read the constructor's params map and also name the fields of the JSON request
     * built in getTimeSlots.
     */
    private final static String CURRENT_LOCATION_ID = "locationId";
    private final static String CURRENT_PERSONNEL_ID = "personnelId";
    private final static String CURRENT_SERVICE_ID = "serviceId";
    private final static String CURRENT_PROVIDER_ID = "providerId";
    /**
     * The start and end keys are used only as request fields, and getTimeSlots fills both with the
     * same picked time.
     */
    private final static String CURRENT_START_TIME = "startDate";
    private final static String CURRENT_END_TIME = "endDate";
    /**
     * Translation keys that setTranslatedString resolves against the feed's custom translation for
     * the empty-result title and text.
     */
    private final static String SCHEDULING_NO_RESULTS_TITLE_LMS_KEY = "{$SchedulingTimeslotsEmptyTitle}";
    private final static String SCHEDULING_NO_RESULTS_TEXT_LMS_KEY = "{$SchedulingTimeslotsEmptyText}";
    /**
     * Service name passed to executeService, and also used in the error log lines.
     */
    private final static String SCHEDULING_TIMESLOTS_GET = "SCHEDULING_TIMESLOTS_GET";

    /**
     * Supplies the active feed, records click usage and opens the next fragment.
     */
    private ISchedulingController mController;
    private ISchedulingPageData.ISchedulingFeedData mFeedData;
    /**
     * With pattern "##.###", amounts show at most three fraction digits and no trailing zeros:
     * 12.5 becomes "12.5" and 40.0 becomes "40".
     */
    private NumberFormat formatter;
    /**
     * Pattern that Utils.DateTime.parseStartTime uses to read each slot's start time: a date, then
     * a literal T, then hours and minutes.
     */
    public final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";


    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Picks the row layout and the binding used by RecyclerAdapter; one adapter always uses a
     * single type for all of its rows.
     */
    private enum listTypeView {
        SIMPLE,
        PERSONNEL,
    }
    /**
     * Replaced on every successful non-empty response, and the click listener reads slots from its
     * current list.
     */
    private RecyclerAdapter rAdapter;
    private RecyclerView aRecycler;

    private TextView aNoResultsTitle;
    private TextView aNoResultsText;
    private ProgressBar recyclerPb;

    private TextView aServiceInfo;
    private ImageView aGender;
    private TextView aPersonnel;
    private LinearLayout personnelLayout;
    private TextView aLocation;
    private TextView aPrice;

    private LinearLayout noResultsLayout;

    /**
     * A personnel id that is the empty string means no personnel was chosen. It must be non-null,
     * because equalsIgnoreCase is called on it.
     */
    private String pLocationId;
    private String pPersonnelId;
    private String pServiceId;

    /**
     * Raised once per request. Each callback compares its captured id with this value. If requests
     * 1 and 2 are both pending, a late reply to request 1 finds the counter at 2 and is ignored.
     */
    private int mRequestCounter;

    private boolean mRtl;

    /**
     * Ids missing from params come back as null from HashMap.get.
     */
    public SchedulingTimeSlotView(ISchedulingController controller, HashMap<String, String> params) {
        mController = controller;

        pPersonnelId = params.get(CURRENT_PERSONNEL_ID);
        pLocationId = params.get(CURRENT_LOCATION_ID);
        pServiceId = params.get(CURRENT_SERVICE_ID);

        formatter = new DecimalFormat("##.###");

        mRequestCounter = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The RTL flag chooses between mirrored layouts, so both must contain the same view ids
        // for the lookups below to work.
        mRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        View root = inflater.inflate(mRtl ? R.layout.scheduling_time_slot_rtl : R.layout.scheduling_time_slot_ltr, container, false);

        CalendarView calView = (CalendarView) root.findViewById(R.id.calendar_view);
        aServiceInfo = (TextView) root.findViewById(R.id.timeslot_appointment_service_info);
        aGender = (ImageView) root.findViewById(R.id.timeslot_appointment_gender);
        personnelLayout = (LinearLayout) root.findViewById(R.id.personnel_layout);
        aPersonnel = (TextView) root.findViewById(R.id.timeslot_appointment_personnel);
        aLocation = (TextView) root.findViewById(R.id.timeslot_appointment_location);

        noResultsLayout = (LinearLayout) root.findViewById(R.id.no_results_layout);
        aNoResultsTitle = (TextView) root.findViewById(R.id.timeslot_no_results_title);
        aNoResultsText = (TextView) root.findViewById(R.id.timeslot_no_results_text);
        recyclerPb = (ProgressBar) root.findViewById(R.id.timeslot_progressBar);

        aRecycler = (RecyclerView) root.findViewById(R.id.timeslot_recycler_view);
        // The recycler's own size does not depend on its content.
        aRecycler.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        aRecycler.setLayoutManager(mLayoutManager);

        // The feed must be loaded before the translations, the header and any time-slot request,
        // since all of them read mFeedData.
        mFeedData = mController.getActiveFeed();
        Utils.Strings.setTranslatedString(aNoResultsTitle,
                SCHEDULING_NO_RESULTS_TITLE_LMS_KEY,
                mFeedData.getCustomTranslation(),
                null);
        Utils.Strings.setTranslatedString(aNoResultsText,
                SCHEDULING_NO_RESULTS_TEXT_LMS_KEY,
                mFeedData.getCustomTranslation(),
                null);

        // Runs after the view lookups, because it writes into the header views found above.
        populateCurrentAppointment();

        calView.setCalendarViewListener(new CalendarView.CalendarViewListener() {
            @Override
            public void onTimeChanged(String newTime) {
                // When a personnel member is already chosen and shown in the header, rows only
                // need times (SIMPLE). Otherwise each row names the person, gender and price
                // (PERSONNEL).
                if (!pPersonnelId.equalsIgnoreCase("")) {
                    getTimeSlots(newTime ,listTypeView.SIMPLE);
                } else {
                    getTimeSlots(newTime, listTypeView.PERSONNEL);
                }
            }
        });

        aRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped position indexes the list held by the adapter that is showing now.
                ISchedulingPageData.ISchedulingTimeSlotData selectedTimeSlot = rAdapter.timeSlotListAdapter.get(position);
                // These keys are the confirmation fragment's input; duration and time zone are
                // turned into strings because the map only holds strings.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("personnelId", selectedTimeSlot.getPersonnelId());
                params.put("serviceId", selectedTimeSlot.getServiceId());
                params.put("startTime", selectedTimeSlot.getStartTime());
                params.put("duration", String.valueOf(selectedTimeSlot.getDuration()));
                params.put("timeZone", String.valueOf(selectedTimeSlot.getTimeZone()));

                mController.sendClickUsage(9);
                mController.openNextFragment(getActivity(), ISchedulingController.FragmentType.CONFIRMATION, params);

            }
        }));

        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    /**
     * With a personnel id, shows the personnel row with gender icon and full name, and a service
     * line built from name and price. Without one, the service line is just the name. The location
     * line always comes from the feed's address.
     */
    public void populateCurrentAppointment(){
        ISchedulingPageData.ISchedulingServiceData service = mFeedData.getServiceObj(pServiceId);

        if(!pPersonnelId.equalsIgnoreCase("")){
            personnelLayout.setVisibility(View.VISIBLE);
            aGender.setVisibility(View.VISIBLE);
            ISchedulingPageData.ISchedulingPersonnelData person = mFeedData.getPersonnelObj(pPersonnelId);
            aGender.setImageResource(SchedulingUtils.GetGenderIcon(person));
            aPersonnel.setText(person.getFullName());
            aServiceInfo.setText(SchedulingUtils.stringBuilderTypeNameGenderPrice(mFeedData.getServiceObj(service.getId())));
        } else {
            aServiceInfo.setText(service.getName());
        }
        aLocation.setText(SchedulingUtils.GetFormattedAddress(mFeedData.getAddress()));
    }

    /**
     * Each adapter has one list type, so onCreateViewHolder ignores viewType and builds every
     * holder from adapterType, and onBindViewHolder casts to the matching holder class.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

        private listTypeView adapterType;
        /**
         * Kept as the list passed in; getItemCount and the click handler both read it directly.
         */
        private List<ISchedulingPageData.ISchedulingTimeSlotData> timeSlotListAdapter;

        public RecyclerAdapter(listTypeView adapter,
                               List<ISchedulingPageData.ISchedulingTimeSlotData> timeSlot)
        {
            adapterType = adapter;
            this.timeSlotListAdapter = timeSlot;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class SimpleViewHolder extends ViewHolder {

            TextView time;

            public SimpleViewHolder(View itemView) {
                super(itemView);
                time = (TextView) itemView.findViewById(R.id.recycler_view_timeslot);
            }
        }

        public class PersonnelViewHolder extends ViewHolder {

            ImageView gender;
            TextView name;
            TextView price;
            TextView time;

            public PersonnelViewHolder(View itemView) {
                super(itemView);

                gender = (ImageView) itemView.findViewById(R.id.recycler_view_gender);
                name = (TextView) itemView.findViewById(R.id.recycler_view_personnel);
                price = (TextView) itemView.findViewById(R.id.recycler_view_price);
                time = (TextView) itemView.findViewById(R.id.recycler_view_time_duration);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder viewHolder;
            View v;
            // The RTL setting is read again for each holder, to choose between mirrored personnel
            // row layouts.
            boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();

            if(listTypeView.SIMPLE == adapterType) {
                int recycleLayout = R.layout.scheduling_recycler_view;
                v = inflater.inflate(recycleLayout, parent, false);
                viewHolder = new SimpleViewHolder(v);
            } else {
                v = inflater.inflate(rtl ? R.layout.scheduling_recycler_personnel_view_rtl : R.layout.scheduling_recycler_personnel_view_ltr, parent, false);
                viewHolder = new PersonnelViewHolder(v);
            }
            // Colors are applied to each new row view, just as they are applied to the fragment
            // root.
            LayoutApplier.getInstance().applyColors(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            String sTime = timeSlotListAdapter.get(position).getStartTime();
            int duration = timeSlotListAdapter.get(position).getDuration();
            // parseStartTime splits the start time and duration into a string array;
            // stringBuilderStartTimeAndDay reads positions 0, 1, 6 and 7 from it.
            String[] sTimeMap =  Utils.DateTime.parseStartTime(TIME_FORMAT, sTime, duration, mFeedData.getCustomTranslation());

            switch (adapterType) {
                case SIMPLE:
                    SimpleViewHolder simpleViewHolder = (SimpleViewHolder) holder;
                    // Passing false leaves out the day prefix, so the row shows only the time
                    // range.
                    simpleViewHolder.time.setText(SchedulingUtils.stringBuilderStartTimeAndDay(sTimeMap, false));
                    break;


                case PERSONNEL:
                    PersonnelViewHolder personnelViewHolder = (PersonnelViewHolder) holder;
                    ISchedulingPageData.ISchedulingPersonnelData person = mFeedData.getPersonnelObj(timeSlotListAdapter.get(position).getPersonnelId());
                    personnelViewHolder.gender.setImageResource(SchedulingUtils.GetGenderIcon(person));
                    personnelViewHolder.name.setText(person.getFullName());
                    // The price is the currency sign directly followed by the formatted amount,
                    // with no space; an amount of 12.5 is shown as the sign then "12.5".
                    personnelViewHolder.price.setText(timeSlotListAdapter.get(position).
                            getPrice().getCurrencySign() + formatter.format(timeSlotListAdapter.get(position).
                            getPrice().getAmount()));
                    personnelViewHolder.time.setText(SchedulingUtils.stringBuilderStartTimeAndDay(sTimeMap, false));
                    break;

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return timeSlotListAdapter.size();
        }
    }


    /**
     * Turns taps on recycler rows into item clicks by intercepting touch events rather than adding
     * listeners to each row.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        public interface OnItemClickListener {
            void onItemClick(View childView, int position);
        }

        GestureDetector mGestureDetector;
        private OnItemClickListener mListener;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            // The detector reports true for the up event that ends a single tap, so scrolls and
            // long presses do not count as clicks.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            // A click needs a row under the touch point, a listener, and a finished tap. Returning
            // true then takes the event away from the recycler.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, rv.getChildPosition(childView));
                return true;
            }
            return false;
        }

        /**
         * Nothing to do here, because intercepting happens only on the final up event of a tap.
         */
        @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }
    }


    /**
     * Both time bounds get the same picked value. JSON errors are only printed, and the request is
     * still sent with whatever fields were added.
     */
    public void getTimeSlots(String newTime, listTypeView listType) {

        JSONObject params = new JSONObject();

        try {
            params.put(CURRENT_LOCATION_ID, pLocationId);
            params.put(CURRENT_SERVICE_ID, pServiceId);
            params.put(CURRENT_START_TIME, newTime);
            params.put(CURRENT_END_TIME, newTime);
            params.put(CURRENT_PROVIDER_ID, mFeedData.getProviderId());
            params.put(CURRENT_PERSONNEL_ID, pPersonnelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fresh list for each request, captured by this request's callback so replies from
        // different requests never mix.
        final List<ISchedulingPageData.ISchedulingTimeSlotData> itemsList = new LinkedList<>();
        // The results and the empty view are hidden and the spinner is shown until a reply
        // arrives.
        noResultsLayout.setVisibility(View.GONE);
        aRecycler.setVisibility(View.GONE);
        recyclerPb.setVisibility(View.VISIBLE);
        final int requestId = ++mRequestCounter;

        try {
            Injector.getInstance().inject(IServices.class).executeService(
                    SCHEDULING_TIMESLOTS_GET, params, new CallBack<JSONObject>() {
                        @Override
                        public void success(JSONObject result) {
                            // Only the response to the last pending request is shown
                            if (requestId == mRequestCounter) {
                                // Slots are read from data.items of the response, and each JSON
                                // item is wrapped in a time-slot object.
                                JSONArray slotsArray = result.optJSONObject("data").optJSONArray("items");

                                int length = slotsArray.length();
                                for (int i = 0; i < length; i++) {
                                    ISchedulingPageData.ISchedulingTimeSlotData newItem = new SchedulingPageDataImpl.SchedulingTimeSlotDataImpl(
                                            slotsArray.optJSONObject(i));
                                    itemsList.add(newItem);
                                }

                                // The spinner is hidden only by the newest request's reply, since
                                // older replies are dropped above.
                                recyclerPb.setVisibility(View.GONE);
                                // An empty item array shows the empty-result view. Otherwise a new
                                // adapter with the chosen row type replaces the old one.
                                if(itemsList.size() == 0) {
                                    noResultsLayout.setVisibility(View.VISIBLE);
                                } else {
                                    aRecycler.setVisibility(View.VISIBLE);
                                    rAdapter = new RecyclerAdapter(listType, itemsList);
                                    aRecycler.setAdapter(rAdapter);
                                }
                            }
                        }

                        @Override
                        public void fail(String errorMsg) {
                            recyclerPb.setVisibility(View.GONE);
                            noResultsLayout.setVisibility(View.VISIBLE);
                            Utils.Log.e("Failed to execute service on " + SCHEDULING_TIMESLOTS_GET, "Error msg = " + errorMsg);
                        }
                    }, null, IServices.ExecType.FORCE_NETWORK, null);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.Log.e("Failed to execute service on " + SCHEDULING_TIMESLOTS_GET, "Error msg = " + e);
        }
    }
}
