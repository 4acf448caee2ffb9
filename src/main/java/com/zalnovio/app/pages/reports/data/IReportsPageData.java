/*
 * Defines the read-only shape of a forms page. Each content has its version, type, texts, an
 * ordered list of controls and an optional post button. Each control has an id, a type, flags and
 * optional choice items that carry a caption and a value.
 */
package com.zalnovio.app.pages.reports.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * A forms page: each content is one form with its controls.
 */
public interface IReportsPageData extends IPageData<IReportsPageData.IReportContent> {

    interface IReportContent extends IPageData.IPageContent {

        int getVersion();

        /**
         * @return 1 mailing list, 2 inquiry, 3 custom
         */
        int getType();

        String getName();

        String getLogoImageUrl();

        String getDescription();

        String getSuccessMessage();

        List<IReportControl> getControlsList();

        IReportFeedPostButton getPostButton();
    }

    /**
     * One field of a form. ReportsControl subclasses read their caption, mandatory flag and items
     * from it.
     */
    interface IReportControl {

        interface IReportControlItem {

            String getCaption();

            String getValue();

            int getType();
        }

        String getId();

        String getType();

        boolean isActive();

        String getSubType();

        String getCaption();

        boolean isMultiple();

        boolean isMandatory();

        /**
         * The parser returns null here when the JSON has no items array, so callers must handle
         * null.
         */
        List<IReportControlItem> getItems();
    }

    interface IReportFeedPostButton {

        String getCaption();
    }
}
