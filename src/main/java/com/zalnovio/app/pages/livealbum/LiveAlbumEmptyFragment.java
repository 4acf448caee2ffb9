/*
 * Empty-state fragment for a live album with nothing to show: it inflates the no-items layout,
 * fills the title and description from translation keys, loads a bundled icon and applies the app
 * colours. Both texts are given the active feed's custom translation, read through the controller,
 * as an override.
 */
package com.zalnovio.app.pages.livealbum;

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

public class LiveAlbumEmptyFragment extends ConduitFragment {

    private static final String TITLE_NO_ITEMS_LMS_KEYS = 
    		"{$LiveAlbumNoItemsTitle}";
    
    private static final String DESCRIPTION_NO_ITEMS_LMS_KEYS = 
    		"{$LiveAlbumNoItemsComeSoon}";
    
    private final LiveAlbumController mController;
    
    public LiveAlbumEmptyFragment(LiveAlbumController controller) {
    	this.mController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
    	View root = inflater.inflate(R.layout.live_album_no_items, container, false);

    	ImageView image = (ImageView)root.findViewById(R.id.no_items_image);
        TextView title = (TextView)root.findViewById(R.id.no_items_title);
        TextView desc = (TextView)root.findViewById(R.id.no_items_description);
        
    	Utils.Strings.setTranslatedString(title, TITLE_NO_ITEMS_LMS_KEYS, getFeedOverrideTranslation());
    	Utils.Strings.setTranslatedString(desc, DESCRIPTION_NO_ITEMS_LMS_KEYS, getFeedOverrideTranslation());

    	// The icon is a raw resource id handed to the image loader rather than a URL.
    	int iconRes = R.raw.noitems;
    	ImageLoader.getInstance().loadImage(image, iconRes);
        LayoutApplier.getInstance().applyColors(root);
        
        return root;
    }
    
	/**
	 * Returns null when there is no controller or no active feed, otherwise that feed's custom
	 * translation; it is called once per text, so the feed is looked up on each call.
	 */
	protected JSONObject getFeedOverrideTranslation() {
		return (mController != null && mController.getActiveFeed() != null ) ? 
				mController.getActiveFeed().getCustomTranslation() : null;
	}
}
