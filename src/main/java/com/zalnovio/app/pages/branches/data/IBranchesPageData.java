/*
 * Read-only views of a branches page: the feed adds list id, distance recomputation and a
 * located-item count to the generic page feed, and each branch item exposes images, map, opening
 * times, layout items and buttons.
 */
package com.zalnovio.app.pages.branches.data;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.businesshours.OpeningTime;

import java.util.ArrayList;

public interface IBranchesPageData extends IPageData<IBranchesPageData.IBranchesFeedData> {
    public interface IBranchesFeedData extends IPageFeedData<Void, IBranchesFeedItemData> {
        /**
         * Recomputes each located item's distance and the located-item count.
         */
        void calculateDistanceOfItemsFromMe();
        String getListId();
        /**
         * Items with both latitude and longitude, as of the last parse or recomputation.
         */
        int getNumberOfItemsWithKnownLocation();
    }

    public interface IBranchesFeedItemData{
        String getId();
        String getName();
        String getAlias();
        String getDefaultImage();
        IBranchesFeedItemImagesData getImages();
        OpeningTime getBranchesOpeningTime();
        ArrayList<IBranchesFeedLayoutItemData> getLayoutItemsArray();
        ArrayList<IBranchesFeedLayoutItemData> getBottomButtonsArray();
        IBranchesFeedItemMapData getMap();
    }

    public interface IBranchesFeedItemImagesData{
        String getMainImageUrl();
        String getThumbnailUrl();
        ArrayList<String> getGalleryArray();
    }

    public interface IBranchesFeedItemOpeningHoursData{
        Double getTimezoneOffset();
        boolean getAlwaysOpen();
        ArrayList<IBranchesFeedItemOpeningHoursDayData> getOpeningHoursDays();

        public interface IBranchesFeedItemOpeningHoursDayData{
            int getDay();
            Double getStartTime();
            Double getEndTime();
        }
    }

    public interface IBranchesFeedItemMapData{
        String getAddress();
        Double getLat();
        Double getLong();
        /**
         * Settable so that distances can be refreshed after parsing.
         */
        void setDistanceFromMe(Float distance);
        Float getDistanceFromMe();
        String getTitle();
    }

    public interface IBranchesFeedLayoutItemData{
        public static String URL = "url";
        public static String MAP = "map";
        public static String TEXT = "text";
        public static String HOURS = "hours";
        String getIcon();
        String getTitle();
        String getType();
        /**
         * In the implementation above, set only for layout items; null for buttons.
         */
        String getCPType();
        IBranchesFeedLayoutItemDataInner getData();
        public interface IBranchesFeedLayoutItemDataInner{
            String getUrl();
            /**
             * JSON text of the item's usageData object, or null.
             */
            String getUsageData();
        }
    }
}
