/*
 * Shows the scheduling "no items" screen: a translated title and subtitle, a bundled icon and the
 * layout colours. Each string key is translated with the active feed's custom translation when the
 * controller supplies one, and with null otherwise.
 */
package com.zalnovio.app.pages.scheduling;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import org.json.JSONObject;

public class SchedulingEmptyFragment extends ConduitFragment
{
    /**
     * These keys are brace-wrapped placeholders that Utils.Strings.setTranslatedString resolves,
     * not display text.
     */
    public static final String LMS_SCHEDULING_ERROR_NO_LOCATIONS_TITLE = "{$SchedulingErrorNoLocationsTitle}";
    public static final String LMS_SCHEDULING_MAIN_ERROR_NO_LOCATIONS_SUBTITLE = "{$SchedulingMainErrorNoLocationsSubtitle}";
    
    private final ISchedulingController mController;

    public SchedulingEmptyFragment(ISchedulingController controller)
    {
        this.mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.scheduling_no_items, container, false);
        ImageView image = (ImageView)root.findViewById(R.id.no_items_image);
        TextView title = (TextView)root.findViewById(R.id.no_items_title);
        TextView desc = (TextView)root.findViewById(R.id.no_items_description);

        // The override is looked up separately for the title and the description, so each call
        // reads the controller's active feed again.
        Utils.Strings.setTranslatedString(title, LMS_SCHEDULING_ERROR_NO_LOCATIONS_TITLE, getFeedOverrideTranslation());
        Utils.Strings.setTranslatedString(desc,  LMS_SCHEDULING_MAIN_ERROR_NO_LOCATIONS_SUBTITLE, getFeedOverrideTranslation());
        int iconRes = R.raw.noitems;
        ImageLoader.getInstance().loadImage(image, iconRes);

        LayoutApplier.getInstance()
            .applyColors(root);

        return root;
    }

    /**
     * Returns null when there is no controller or no active feed, so translation then runs without
     * a feed-level override.
     */
    protected JSONObject getFeedOverrideTranslation()
    {
        if (mController != null && mController.getActiveFeed() != null)
            return mController.getActiveFeed().getCustomTranslation();
        return null;
    }
}
