/*
 * Parses a forms page from JSON. The base class passes each content object to buildContentData,
 * which builds a ReportContent. That reads its own fields, turns each controls entry into a
 * ReportControl and wraps postButton. Content and control fields are read once, in the
 * constructors. The getters of the post button and of the items read their JSON object again on
 * each call.
 */
package com.zalnovio.app.pages.reports.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageContentImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The forms of the page's meta items: {id, version, type, name, logoImageUrl, description, successMessage,
 * postButton: {caption}, controls: [{id, type, isActive, subType, caption, isMultiple, isMandatory,
 * items: [{caption, value, type}]}]}.
 */
public class ReportsPageDataImpl extends PageDataImpl<IReportsPageData.IReportContent> implements IReportsPageData {

    public ReportsPageDataImpl(JSONObject json) {
        super(json);
    }

    /**
     * Builds from an already existing page data through the base class, without parsing any
     * content here.
     */
    public ReportsPageDataImpl(IPageData pageData) {
        super(pageData);
    }

    @Override
    protected IReportContent buildContentData(JSONObject json) {
        return new ReportContent(json);
    }

    private static class ReportContent extends PageContentImpl implements IReportContent {

        private final int mVersion;
        private final int mType;
        private final String mName;
        private final String mLogoImageUrl;
        private final String mDescription;
        private final String mSuccessMessage;
        /**
         * Controls are kept in JSON order. Entries that are not objects are skipped, so a
         * control's position in this list can differ from its index in the array. The list is
         * empty when "controls" is missing.
         */
        private final List<IReportControl> mControls = new ArrayList<IReportControl>();
        /**
         * Stays null when the JSON has no postButton object, so getPostButton can return null.
         */
        private IReportFeedPostButton mPostButton;

        ReportContent(JSONObject json) {
            super(json);
            // optInt gives 0 when the key is missing or is not a number, and 0 is none of the
            // documented types 1–3.
            mVersion = json.optInt("version");
            mType = json.optInt("type");
            mName = ParseUtils.getStringValueNotNull(json, "name", null);
            mLogoImageUrl = ParseUtils.getStringValueNotNull(json, "logoImageUrl", null);
            mDescription = ParseUtils.getStringValueNotNull(json, "description", null);
            mSuccessMessage = ParseUtils.getStringValueNotNull(json, "successMessage", null);
            JSONArray controls = json.optJSONArray("controls");
            for (int i = 0; controls != null && i < controls.length(); i++) {
                JSONObject control = controls.optJSONObject(i);
                if (control != null) {
                    mControls.add(new ReportControl(control));
                }
            }
            final JSONObject postButton = json.optJSONObject("postButton");
            if (postButton != null) {
                // The anonymous button keeps the postButton JSON object and reads the caption on
                // each getCaption call instead of storing it. That is why postButton is final.
                mPostButton = new IReportFeedPostButton() {
                    @Override
                    public String getCaption() {
                        return ParseUtils.getStringValueNotNull(postButton, "caption");
                    }
                };
            }
        }

        @Override
        public int getVersion() {
            return mVersion;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getLogoImageUrl() {
            return mLogoImageUrl;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getSuccessMessage() {
            return mSuccessMessage;
        }

        @Override
        public List<IReportControl> getControlsList() {
            return mControls;
        }

        @Override
        public IReportFeedPostButton getPostButton() {
            return mPostButton;
        }
    }

    private static class ReportControl implements IReportControl {

        private final String mId;
        private final String mType;
        private final boolean mActive;
        private final String mSubType;
        private final String mCaption;
        private final boolean mMultiple;
        private final boolean mMandatory;
        private List<IReportControlItem> mItems;

        ReportControl(JSONObject json) {
            mId = ParseUtils.getStringValueNotNull(json, "id");
            mType = ParseUtils.getStringValueNotNull(json, "type");
            // isActive defaults to true when it is missing, while isMultiple and isMandatory
            // default to false.
            mActive = json.optBoolean("isActive", true);
            mSubType = ParseUtils.getStringValueNotNull(json, "subType", null);
            mCaption = ParseUtils.getStringValueNotNull(json, "caption");
            mMultiple = json.optBoolean("isMultiple");
            mMandatory = json.optBoolean("isMandatory");
            // mItems stays null when there is no items array, and is an empty list when the array
            // exists but is empty. RadioButtonsControl checks for null before looping.
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                mItems = new ArrayList<IReportControlItem>();
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        // Each item keeps its own JSON object and reads caption, value and type
                        // from it on every call. getType gives 0 when the type is missing.
                        mItems.add(new IReportControlItem() {
                            @Override
                            public String getCaption() {
                                return ParseUtils.getStringValueNotNull(item, "caption");
                            }

                            @Override
                            public String getValue() {
                                return ParseUtils.getStringValueNotNull(item, "value");
                            }

                            @Override
                            public int getType() {
                                return item.optInt("type");
                            }
                        });
                    }
                }
            }
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public boolean isActive() {
            return mActive;
        }

        @Override
        public String getSubType() {
            return mSubType;
        }

        @Override
        public String getCaption() {
            return mCaption;
        }

        @Override
        public boolean isMultiple() {
            return mMultiple;
        }

        @Override
        public boolean isMandatory() {
            return mMandatory;
        }

        @Override
        public List<IReportControlItem> getItems() {
            return mItems;
        }
    }
}
