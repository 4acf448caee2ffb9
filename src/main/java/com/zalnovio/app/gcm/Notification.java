/*
 * Models push-notification payloads: two concrete kinds, in-app and notification center, with
 * optional buttons and the actions they trigger. Each model can be built from JSON and turned back
 * into JSON. JSON parsing accepts both camelCase and snake_case keys, and types given either as
 * numeric codes or as names. Notification and Action write their concrete class name into the
 * parcel first, and the shared CREATOR reads it and reflectively calls that class's public Parcel
 * constructor. The constructor chain must then read fields in the same base-then-subclass order
 * that the writeToParcel chain wrote them. Each subclass's getSourceType is stamped as source_type
 * onto every button JSON, and from there onto each button's actions as their referrer type.
 */
package com.zalnovio.app.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalnovio.app.ParseUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Notification implements Parcelable {

    public static class InApp extends Notification
    {
        /**
         * In JSON the numeric codes are 1 for DIALOG and 2 for FULL_SCREEN.
         */
        public enum DisplayType
        {
            DIALOG,
            FULL_SCREEN;

            /**
             * The default branch falls through to DIALOG, so the result is always 1 or 2.
             */
            public static int getIntForDisplayType(DisplayType displayType)
            {
                int res;
                switch (displayType) {
                    case FULL_SCREEN:
                        res = 2;
                        break;
                    default:
                    case DIALOG:
                        res = 1;
                }
                return res;
            }

            /**
             * Unrecognised codes such as 0 or -1 fall back to DIALOG.
             */
            public static DisplayType getDisplayTypeForInt(int displayType)
            {
                DisplayType res;
                switch (displayType) {
                    case 2:
                        res = FULL_SCREEN;
                        break;
                    default:
                    case 1:
                        res = DIALOG;
                }
                return res;
            }
        }

        private static final String KEY_DISPLAY = "display";
        private static final String KEY_HTML = "html";
        private static final String KEY_CENTER_DISPLAYED = "notification_displayed_on_center";

        private DisplayType mDisplay = DisplayType.DIALOG;
        private String mHtml = null;
        private boolean mCenterDisplayed = false;

        /**
         * Reads after the base fields, in writeToParcel order: display name, html, then the
         * displayed flag. A null display is written as an empty string, which valueOf rejects, so
         * it comes back as DIALOG.
         */
        public InApp(Parcel parcel) {
            super(parcel);
            try {
                mDisplay = DisplayType.valueOf(parcel.readString());
            } catch (IllegalArgumentException e) {
                mDisplay = DisplayType.DIALOG;
            }
            mHtml = parcel.readString();
            mCenterDisplayed = parcel.readInt() == 1;
        }

        public InApp(String text) {
            super(text);
        }

        public InApp(JSONObject json) {
            super(json);
            // Starting at 1 means a null json yields DIALOG.
            int displayIntType = 1;
            if(json != null) {
                mCenterDisplayed = json.optBoolean(KEY_CENTER_DISPLAYED);
                // A numeric "display" is used directly. A non-numeric value such as "full_screen"
                // makes optInt return -1, and the name is then parsed by getDisplayIntType.
                displayIntType = json.optInt(KEY_DISPLAY, -1);
                if(displayIntType == -1){
                    displayIntType = getDisplayIntType(json);
                }
            }
            mDisplay = DisplayType.getDisplayTypeForInt(displayIntType);
            mHtml = ParseUtils.getStringValueNotNull(json, KEY_HTML, null);
        }

        @Override
        protected int getSourceType() {
            // Stamped as source_type onto each button of an in-app notification, and so becomes
            // the referrer type of its actions.
            return 1;
        }

        /**
         * Case-insensitive. "FULL_SCREEN" gives 2, while "dialog", a missing key or any other text
         * gives 1.
         */
        private static int getDisplayIntType(JSONObject json) {
            int res = 1;
            String display = json.optString(KEY_DISPLAY, null);
            if(display != null && !display.equalsIgnoreCase("dialog"))
            {
                if(display.equalsIgnoreCase("full_Screen"))
                {
                    res = 2;
                }
            }

            return res;
        }

        @Override
        public void writeToParcel(Parcel out, int i) {
            super.writeToParcel(out, i);
            out.writeString((mDisplay == null)? "" : mDisplay.name());
            out.writeString(mHtml);
            out.writeInt(mCenterDisplayed ? 1 : 0);
        }

        public DisplayType getDisplayType()
        {
            return mDisplay;
        }

        public String getHtml()
        {
            return mHtml;
        }

        /**
         * The display type is written as its numeric code, which the JSON constructor reads back
         * through optInt without name parsing.
         */
        @Override
        public JSONObject toJson(JSONObject json) {
            JSONObject res = super.toJson(json);
            putToJson(res, KEY_HTML, mHtml);
            putToJson(res, KEY_CENTER_DISPLAYED, mCenterDisplayed);
            try {
                res.put(KEY_DISPLAY, DisplayType.getIntForDisplayType(mDisplay));
            } catch (JSONException ignore) {

            }
            return res;
        }

        public void setNotificationDisplayedInCenter(boolean displayedInCenter) {
            mCenterDisplayed = displayedInCenter;
        }
        public boolean getNotificationDisplayedInCenter() {
            return mCenterDisplayed;
        }
    }
    public static class NotificationCenter extends Notification
    {
        private static final String KEY_ICON_URL = "iconUrl";
        private static final String KEY_LONG_TEXT = "longText";
        private static final String KEY_DEFAULT_ACTION = "defaultAction";


        private String mLongText = null;
        private String mIconUrl = null;
        /**
         * Null means no default action was given, and getDefaultAction then supplies an OpenApp.
         */
        private ArrayList<Action> mDefaultAction = null;

        /**
         * A list written from null reads back with no elements and is turned back into null. This
         * keeps getDefaultAction's fallback working after a parcel round trip.
         */
        public NotificationCenter(Parcel parcel) {
            super(parcel);
            mLongText = parcel.readString();
            mIconUrl = parcel.readString();
            if(mDefaultAction == null)
            {
                mDefaultAction = new ArrayList<Action>();
            }
            parcel.readTypedList(mDefaultAction, Action.CREATOR);
            if(mDefaultAction.isEmpty())
            {
                mDefaultAction = null;
            }
        }

        public NotificationCenter(String text) {
            super(text);
        }

        /**
         * For each field the camelCase key is tried first, then the snake_case one.
         */
        public NotificationCenter(JSONObject json) {
            super(json);

            mLongText =  ParseUtils.getStringValueNotNull(json, KEY_LONG_TEXT, null);
            if(mLongText == null)
            {
                mLongText = ParseUtils.getStringValueNotNull(json, "long_text", null);
            }
            mIconUrl = ParseUtils.getStringValueNotNull(json, KEY_ICON_URL, null);
            if(mIconUrl == null)
            {
                mIconUrl = ParseUtils.getStringValueNotNull(json, "icon_url", null);
            }

            // Update Default Action
            JSONObject defaultActionObj = json.optJSONObject(KEY_DEFAULT_ACTION);
            if(defaultActionObj == null) {
                defaultActionObj = json.optJSONObject("default_action");
            }
            if(defaultActionObj != null)
            {
                Action defaulAtion = ActionBuilder.getAction(defaultActionObj);
                if(defaulAtion != null)
                {
                    // Every default action of a center notification carries referrer type 2.
                    defaulAtion.mActionPageChangedReferrerType = getSourceType();

                    mDefaultAction = new ArrayList<Action>();
                    mDefaultAction.add(defaulAtion);
                }
            }
        }

        @Override
        protected int getSourceType() {
            return 2;
        }

        @Override
        public void writeToParcel(Parcel out, int i) {
            super.writeToParcel(out, i);
            out.writeString(mLongText);
            out.writeString(mIconUrl);
            out.writeTypedList(mDefaultAction);
        }

        public String getLongText()
        {
            return mLongText;
        }

        public String getIconUrl()
        {
            return mIconUrl;
        }

        /**
         * Never returns null. Without a stored action it builds a new one-element list holding an
         * OpenApp with referrer 0. Otherwise it returns the stored list itself, so changes made by
         * a caller affect this notification.
         */
        public ArrayList<Action> getDefaultAction() {
            ArrayList<Action> action;

            if(mDefaultAction != null)
            {
                action = mDefaultAction;
            }
            else
            {
                action = new ArrayList<Action>();
                action.add(new Action.OpenApp((JSONObject)null));
            }

            return action;
        }

        @Override
        public JSONObject toJson(JSONObject json) {
            JSONObject res = super.toJson(json);
            putToJson(res, KEY_LONG_TEXT, mLongText);
            putToJson(res, KEY_ICON_URL, mIconUrl);
            // Only the first default action is written, under the key the JSON constructor reads
            // back.
            if(mDefaultAction != null && mDefaultAction.size() > 0)
            {
                Action action = mDefaultAction.get(0);
                try {
                    res.put(KEY_DEFAULT_ACTION, (action == null) ? null : action.toJson(null));
                } catch (JSONException e) {
                    // We just don't toJson when fails
                }
            }

            return res;
        }
    }

    private static final class ActionBuilder
    {
        /**
         * For example, {"type":"navigate_to_page","meta":{...}} gives -1 from optInt, then 2 from
         * getIntType, so a JumpToPage is built from the meta object. An unknown name gives 0,
         * which maps to OPEN_APP.
         */
        public static Action getAction(JSONObject json)
        {
            Action res = null;
            if(json != null)
            {
                int actionIntType = json.optInt(Action.KEY_TYPE, -1);
                if(actionIntType == -1){
                    actionIntType = getIntType(json);
                }

                // Meta may be missing. The subclass constructors treat a null object as having no
                // fields.
                JSONObject metaJson = json.optJSONObject(Action.KEY_META);
                switch (Action.ActionType.getActionTypeForInt(actionIntType)) {
                    case OPEN_ADMIN:
                        res = new Action.OpenAdmin(metaJson);
                        break;
                    case NAVIGATE_TO_PAGE:
                        res = new Action.JumpToPage(metaJson);
                        break;
                    default:
                    case OPEN_APP:
                        res = new Action.OpenApp(metaJson);
                }
            }
            return res;
        }

        /**
         * Names are matched case-insensitively. A missing or unrecognised name returns 0.
         */
        private static int getIntType(JSONObject actionJson) {
            int res = 0;
            String name = actionJson.optString(Action.KEY_TYPE, null);
            if(name != null)
            {
                if(name.equalsIgnoreCase("open_app"))
                {
                    res = 1;
                }
                else if(name.equalsIgnoreCase("navigate_to_page"))
                {
                    res = 2;
                }
                else if(name.equalsIgnoreCase("open_admin"))
                {
                    res = 5;
                }
            }

            return res;
        }
    }

    public static abstract class Action implements Parcelable
    {

        /**
         * Numeric codes are OPEN_APP 1, NAVIGATE_TO_PAGE 2 and OPEN_ADMIN 5. Every other code, 3
         * and 4 included, maps to OPEN_APP.
         */
        public enum ActionType
        {
            OPEN_APP,
            NAVIGATE_TO_PAGE,
            OPEN_ADMIN;

            public static int getIntForActionType(ActionType actionType)
            {
                int res = 1;
                switch (actionType)
                {
                    case OPEN_ADMIN:
                        res = 5;
                        break;
                    case NAVIGATE_TO_PAGE:
                        res = 2;
                        break;
                    case OPEN_APP:
                    default:
                        res = 1;
                }
                return res;
            }

            public static ActionType getActionTypeForInt(int actionType)
            {
                ActionType res;
                switch (actionType) {
                    case 1:
                        res = OPEN_APP;
                        break;
                    case 2:
                        res = NAVIGATE_TO_PAGE;
                        break;
                    case 5:
                        res = OPEN_ADMIN;
                        break;
                    default:
                        res = OPEN_APP;
                }
                return res;
            }
        }

        private static final String KEY_TYPE = "type";
        private static final String KEY_META = "meta";

        protected ActionType mType = null;
        /**
         * The source type of the owning notification, 1 for in-app and 2 for center, assigned
         * after construction by NotificationCenter or Button. It stays 0 when never set.
         */
        protected int mActionPageChangedReferrerType = 0;

        /**
         * Private, so only classes nested in Notification can create actions outside of parcel
         * reading.
         */
        private Action(ActionType type) {
            mType = type;
            mActionPageChangedReferrerType = 0;
        }

        /**
         * Runs after CREATOR has consumed the class name and reads the type name, then the
         * referrer int. An unrecognised name leaves the type null and the referrer 0.
         */
        private Action(Parcel in)
        {
            try {
                mType = ActionType.valueOf(in.readString());
                mActionPageChangedReferrerType = in.readInt();
            }
            catch (IllegalArgumentException e)
            {
                mType = null;
                mActionPageChangedReferrerType = 0;
            }
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int i)
        {
            // The class name goes first for CREATOR. Subclasses call this first and then append
            // their own fields.
            out.writeString(getClass().getName());
            out.writeString((mType == null)? "" : mType.name());
            out.writeInt(mActionPageChangedReferrerType);
        }

        public ActionType getType()
        {
            return mType;
        }

        public int getActionPageChangedReferrerType()
        {
            return mActionPageChangedReferrerType;
        }

        public JSONObject toJson(JSONObject json)
        {
            JSONObject res = json;
            if(res == null)
            {
                res = new JSONObject();
            }

            try {
                res.put(KEY_TYPE, ActionType.getIntForActionType(mType));
                // The referrer is written under the same source_type key that notifications use to
                // tag button JSON.
                res.put(Notification.KEY_SOURCE_TYPE, mActionPageChangedReferrerType);
            } catch (JSONException ignore) {

            }
            return res;
        }

        /**
         * Reflection finds the subclass named in the parcel. Any reflective failure makes this
         * return null, so a typed-list read puts a null action in that slot.
         */
        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>()
        {

            @Override
            public Action createFromParcel(Parcel source)
            {
                Action action = null;
                try {
                    Class<?> cls = Class.forName(source.readString());
                    // getConstructor only sees public constructors, so the private JSON
                    // constructors can never be picked here.
                    Constructor<?> cons = cls.getConstructor(new Class<?>[] {Parcel.class});
                    action = (Action)cons.newInstance(source);
                }
                catch (ClassNotFoundException ignore)
                {}
                catch (InvocationTargetException ignore)
                {}
                catch (NoSuchMethodException ignore)
                {}
                catch (InstantiationException ignore)
                {}
                catch (IllegalAccessException ignore)
                {}
                return action;
            }

            @Override
            public Action[] newArray(int i)
            {
                return new Action[i];
            }

        };

        public static class JumpToPage extends Action
        {
            private static final String KEY_PAGE_ID = "pageId";
            private static final String KEY_TAB_ID = "tabId";
            private static final String KEY_ITEM_ID = "itemId";

            private String mPageId = null;
            private String mTabId = null;
            private String mItemTd = null;

            public JumpToPage(Parcel in) {
                super(in);
                mPageId = in.readString();
                mTabId = in.readString();
                mItemTd = in.readString();
            }

            /**
             * Each id tries its camelCase key, then its snake_case key. For example,
             * {"page_id":"p1"} with no pageId gives mPageId "p1".
             */
            private JumpToPage(JSONObject json)
            {
                super(ActionType.NAVIGATE_TO_PAGE);
                if(json != null)
                {
                    mPageId = ParseUtils.getStringValueNotNull(json, KEY_PAGE_ID, null);
                    if(mPageId == null)
                    {
                        mPageId = ParseUtils.getStringValueNotNull(json, "page_id", null);
                    }
                    mTabId = ParseUtils.getStringValueNotNull(json, KEY_TAB_ID, null);
                    if(mTabId == null)
                    {
                        mTabId = ParseUtils.getStringValueNotNull(json, "tab_id", null);
                    }
                    mItemTd = ParseUtils.getStringValueNotNull(json, KEY_ITEM_ID, null);
                    if(mItemTd == null)
                    {
                        mItemTd = ParseUtils.getStringValueNotNull(json, "item_id", null);
                    }
                }
            }

            @Override
            public void writeToParcel(Parcel out, int i) {
                super.writeToParcel(out,i);
                out.writeString(mPageId);
                out.writeString(mTabId);
                out.writeString(mItemTd);
            }

            public String getPageId()
            {
                return mPageId;
            }

            public String getTabId()
            {
                return mTabId;
            }

            public String getItemId()
            {
                return mItemTd;
            }

            @Override
            public JSONObject toJson(JSONObject json)
            {
                // The ids are nested under meta with camelCase keys, the shape ActionBuilder
                // passes to the JSON constructor. Null ids are left out.
                JSONObject res = super.toJson(json);
                JSONObject meta = new JSONObject();
                Notification.putToJson(meta, KEY_PAGE_ID, mPageId);
                Notification.putToJson(meta, KEY_TAB_ID, mTabId);
                Notification.putToJson(meta, KEY_ITEM_ID, mItemTd);
                try {
                    res.put(KEY_META, meta);
                } catch (JSONException e) {
                    // We just don't toJson when fails
                }
                return res;
            }
        }

        public static class OpenApp extends Action
        {
            /**
             * The JSON is ignored, because this action carries nothing beyond its type.
             */
            private OpenApp(JSONObject json)
            {
                super(ActionType.OPEN_APP);
            }

            public OpenApp(Parcel in) {
                super(in);
            }

            @Override
            public void writeToParcel(Parcel out, int i) {
                super.writeToParcel(out,i);
            }

            @Override
            public JSONObject toJson(JSONObject json){
                return super.toJson(json);
            }
        }

        public static class OpenAdmin extends Action
        {
            private static final String KEY_RELATIVE = "relative";

            private String mRelativePath = null;

            public OpenAdmin(Parcel in) {
                super(in);
                mRelativePath = in.readString();
            }

            private OpenAdmin(JSONObject json)
            {
                super(ActionType.OPEN_ADMIN);
                if(json != null)
                {
                    mRelativePath = ParseUtils.getStringValueNotNull(json, KEY_RELATIVE, null);
                }
            }

            @Override
            public void writeToParcel(Parcel out, int i) {
                super.writeToParcel(out,i);
                out.writeString(mRelativePath);
            }

            public String getRelativePath()
            {
                return mRelativePath;
            }

            @Override
            public JSONObject toJson(JSONObject json)
            {
                // The relative path goes under meta, which is where the JSON constructor reads it
                // back from through ActionBuilder.
                JSONObject res = super.toJson(json);
                JSONObject meta = new JSONObject();
                Notification.putToJson(meta, KEY_RELATIVE, mRelativePath);
                try {
                    res.put(KEY_META, meta);
                } catch (JSONException e) {
                    // We just don't toJson when fails
                }
                return res;
            }
        }
    }

    public static class Button implements Parcelable
    {
        private static final String KEY_TITLE = "title";
        private static final String KEY_ICON_URL = "iconUrl";
        private static final String KEY_ACTIONS = "actions";

        private String mTitle;
        private String mIconUrl;
        private ArrayList<Action> mActions;

        /**
         * source_type is expected to have been put into this JSON by the Notification constructor.
         * It defaults to 0 and is copied onto every parsed action.
         */
        public Button(JSONObject json)
        {
            if(json != null)
            {
                mTitle = ParseUtils.getStringValueNotNull(json, KEY_TITLE, null);
                mIconUrl = ParseUtils.getStringValueNotNull(json, KEY_ICON_URL, null);

                int referrerType = json.optInt(KEY_SOURCE_TYPE, 0);

                if(mIconUrl == null)
                {
                    mIconUrl = ParseUtils.getStringValueNotNull(json, "icon_url", null);
                }
                JSONArray array = json.optJSONArray(KEY_ACTIONS);
                if(array != null)
                {
                    mActions = new ArrayList<Action>();
                    int size = array.length();
                    // Entries that are not objects are skipped, so action positions can differ
                    // from array positions.
                    for(int i = 0 ; i < size ; ++i)
                    {
                        JSONObject actionJson = array.optJSONObject(i);
                        if(actionJson != null)
                        {
                            Action action = ActionBuilder.getAction(actionJson);
                            if(action != null)
                            {
                                action.mActionPageChangedReferrerType = referrerType;
                                mActions.add(action);
                            }
                        }
                    }
                }
            }
        }

        /**
         * No class name is written or read here, because Button has no subclasses. After a parcel
         * read mActions is never null, though it may be empty.
         */
        public Button(Parcel in)
        {
            mTitle = in.readString();
            mIconUrl = in.readString();
            if(mActions == null)
            {
                mActions = new ArrayList<Action>();
            }
            in.readTypedList(mActions, Action.CREATOR);
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel destination, int flags)
        {
            destination.writeString(mTitle);
            destination.writeString(mIconUrl);
            destination.writeTypedList(mActions);
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getIconUrl()
        {
            return mIconUrl;
        }

        public ArrayList<Action> getActions()
        {
            // An empty or missing list is reported as null.
            return ((mActions != null) && (mActions.size() > 0)) ? mActions: null;
        }

        public JSONObject toJson(JSONObject json)
        {
            JSONObject res = json;
            if(res == null)
            {
                res = new JSONObject();
            }

            Notification.putToJson(res, KEY_TITLE, mTitle);
            Notification.putToJson(res, KEY_ICON_URL, mIconUrl);

            if((mActions != null) && (mActions.size() > 0))
            {
                JSONArray actionArray = new JSONArray();
                for(Action action : mActions)
                {
                    actionArray.put(action.toJson(null));
                }
                try {
                    res.put(KEY_ACTIONS, actionArray);
                } catch (JSONException e) {
                    // We just don't toJson when fails
                }
            }

            return res;
        }

        public static final Parcelable.Creator<Button> CREATOR = new Parcelable.Creator<Button>()
        {
            public Button createFromParcel(Parcel in)
            {
                return new Button(in);
            }

            public Button[] newArray(int size)
            {
                return new Button[size];
            }
        };
    }


    private static final String KEY_TEXT = "text";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_IMAGE_URL = "imageUrl";
    private static final String KEY_BUTTONS = "buttons";
    private static final String KEY_TYPE = "type";
    private static final String KEY_HTML = "html";

    private String mTitle = null;
    private String mImageUrl = null;
    private String mText = null;
    private String mSound = null;
    private List<Notification.Button> mButtons = null;

    public Notification(String text)
    {
        mText = text;
    }

    /**
     * This runs before subclass fields are set, yet it calls getSourceType. That works because
     * each override returns a constant.
     */
    public Notification(JSONObject json)
    {
        if(json != null)
        {
            mTitle = ParseUtils.getStringValueNotNull(json, KEY_TITLE, null);
            mImageUrl = ParseUtils.getStringValueNotNull(json, KEY_IMAGE_URL, null);
            if(mImageUrl == null)
            {
                mImageUrl = ParseUtils.getStringValueNotNull(json, "image_url", null);
            }
            mSound = ParseUtils.getStringValueNotNull(json, KEY_SOUND, null);
            mText = ParseUtils.getStringValueNotNull(json, KEY_TEXT, null);
            JSONArray array = json.optJSONArray(KEY_BUTTONS);
            if(array != null)
            {
                mButtons = new ArrayList<Notification.Button>();
                int size = array.length();
                for(int i = 0 ; i < size ; ++i)
                {
                    JSONObject jsonButton = array.optJSONObject(i);
                    if(jsonButton != null)
                    {
                        try {
                            // Modifies the caller's JSON, adding source_type to each button object
                            // before it is parsed.
                            jsonButton.put(KEY_SOURCE_TYPE, getSourceType());
                        } catch (JSONException ignore){

                        }
                        mButtons.add(new Button(jsonButton));
                    }
                }
            }
        }
    }

    /**
     * CREATOR has already consumed the class name. Fields are read in writeToParcel order, and the
     * subclass constructor then reads its own fields.
     */
    public Notification(Parcel parcel)
    {
        mTitle = parcel.readString();
        mImageUrl = parcel.readString();
        mText = parcel.readString();
        mSound = parcel.readString();
        if(mButtons == null)
        {
            mButtons = new ArrayList<Notification.Button>();
        }
        parcel.readTypedList(mButtons, Button.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel destination, int flags)
    {
        destination.writeString(getClass().getName());
        destination.writeString(mTitle);
        destination.writeString(mImageUrl);
        destination.writeString(mText);
        destination.writeString(mSound);
        destination.writeTypedList(mButtons);
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getImageUrl()
    {
        return mImageUrl;
    }

    public String getText()
    {
        return mText;
    }

    /**
     * Drops the last extension: "chime.mp3" gives "chime" and "a.b.wav" gives "a.b". A name with
     * no dot, or whose only dot is at index 0 such as ".wav", is returned unchanged.
     */
    public String getSound()
    {
        String res = mSound;
        if(mSound != null)
        {
            int index = mSound.lastIndexOf('.');
            if(index > 0)
            {
                res = mSound.substring(0, index);
            }
        }
        return res;
    }

    public String getFullSoundPath()
    {
        return mSound;
    }

    public int getButtonsCount()
    {
        return (mButtons == null) ? 0 :mButtons.size();
    }

    public Button getButton(int index)
    {
        // A missing list or an out-of-range index yields null instead of throwing.
        return ((mButtons != null) && (index >=0) && (mButtons.size() > index)) ? mButtons.get(index) : null;
    }

    /**
     * Called from the base JSON constructor, so implementations must not depend on subclass
     * fields.
     */
    protected abstract int getSourceType();

    /**
     * Uses the same reflective scheme as Action.CREATOR. The concrete class needs a public Parcel
     * constructor, and any failure returns null.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>()
    {

        @Override
        public Notification createFromParcel(Parcel source)
        {
            Notification notification = null;
            try {
                Class<?> cls = Class.forName(source.readString());
                Constructor<?> cons = cls.getConstructor(new Class<?>[] {Parcel.class});
                notification = (Notification)cons.newInstance(source);
            }
            catch (ClassNotFoundException ignore)
            {}
            catch (InvocationTargetException ignore)
            {}
            catch (NoSuchMethodException ignore)
            {}
            catch (InstantiationException ignore)
            {}
            catch (IllegalAccessException ignore)
            {}
            return notification;
        }

        @Override
        public Notification[] newArray(int i)
        {
            return new Notification[i];
        }

    };

    private static final String KEY_SOURCE_TYPE = "source_type";
    /**
     * Writes title, image URL, text and buttons, leaving out null strings. Subclasses call this
     * first and then add their own keys.
     */
    public JSONObject toJson(JSONObject json)
    {
        JSONObject res = json;
        if(res == null)
        {
            res = new JSONObject();
        }

        Notification.putToJson(res, KEY_TITLE, mTitle);
        Notification.putToJson(res, KEY_IMAGE_URL, mImageUrl);
        Notification.putToJson(res, KEY_TEXT, mText);

        int buttonCount = getButtonsCount();
        if(buttonCount > 0)
        {
            JSONArray buttonsArray = new JSONArray();
            for(int i = 0 ; i < buttonCount ; ++i)
            {
                buttonsArray.put(getButton(i).toJson(null));
            }

            try {
                res.put(KEY_BUTTONS, buttonsArray);
            } catch (JSONException e) {
                // We just don't toJson when fails
            }
        }

        return res;
    }

    private static void putToJson(JSONObject json, final String key, final String value)
    {
        // Null values are skipped, so absent fields stay absent instead of becoming JSON null.
        if(json != null && key != null && value != null)
        {
            try {
                json.put(key, value);
            }
            catch (JSONException ignore)
            {
            }
        }
    }

    private static void putToJson(JSONObject json, final String key, final boolean value)
    {
        // Unlike the String overload, this always writes its value when the object and key are
        // present.
        if(json != null && key != null)
        {
            try {
                json.put(key, value);
            }
            catch (JSONException ignore)
            {
            }
        }
    }
}
