/*
 * Shows the details of the current track in the controller's current album: cover, a two-digit
 * track number, the title, a description with clickable links and the album author. The layout is
 * the RTL or the normal variant, depending on the app's RTL flag. Labels come from localization
 * keys, resolved with the album's custom translations. Attaching and detaching send the same
 * "como.audio.display.lock" broadcast with the flag set to true and then false.
 */
package com.zalnovio.app.pages.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import java.util.HashMap;

public class AudioTrackDetailsFragment extends ConduitFragment {

    private IAudioController mController;

    public AudioTrackDetailsFragment(IAudioController controller) {
        mController = controller;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Intent intent = new Intent("como.audio.display.lock");
        intent.putExtra("como.audio.display.lock.on", true);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onDetach() {
        Intent intent = new Intent("como.audio.display.lock");
        intent.putExtra("como.audio.display.lock.on", false);
        getActivity().sendBroadcast(intent);

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ILocalization localization = Injector.getInstance().inject(ILocalization.class);
        boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();

        // The RTL flag only picks which of the two layouts is inflated. Both layouts are then read
        // with the same view ids.
        View root = inflater.inflate(isRtl ? R.layout.audio_page_details_page_rtl : R.layout.audio_page_details_page, container, false);

        IAudioPageData.IAudioFeedData albumData = mController.getIPageData().getCurrentContent();
        IAudioPageData.IAudioFeedItemData entry = albumData.getCurrentFeedItem();

        ImageView albumImage = (ImageView) root.findViewById(R.id.audio_page_details_page_album_image);
        String coverUrl = entry.getTrackImage();
        IAudioPageData.IAudioFeedHeader header = albumData.getHeader();
        // The track's own image is preferred. When it is blank, the album header image is used,
        // and the loader falls back to the default cover drawable.
        if (Utils.Strings.isBlankString(coverUrl)) {
            coverUrl = header.getImageUrl();
        }
        ImageLoader.getInstance().loadImage(albumImage, coverUrl, R.drawable.audio_album_default_cover);

        // The index is zero-based, so 1 is added and the result is padded to two digits. For
        // example, index 0 gives "01" and index 11 gives "12". Index 99 and above print in full,
        // such as "100".
        String trackIndexString = String.format("%02d", albumData.getCurrentItemIndex() + 1);
        TextView trackIndex = (TextView) root.findViewById(R.id.audio_page_details_page_track_index);
        HashMap<String, String> trackNumber = new HashMap<String, String>();
        // The value is stored under the "number" key of the placeholder map that is passed with
        // the translation key.
        trackNumber.put("number", trackIndexString);
        trackIndex.setText(localization.getTranslatedString("{$HtmlTextAudioTrackNumber}", albumData.getCustomTranslation(), trackNumber));

        TextView trackTitle = (TextView) root.findViewById(R.id.audio_page_details_page_track_title);
        trackTitle.setText(entry.getTitle());

        TextView detailsTitle = (TextView) root.findViewById(R.id.audio_page_details_page_track_details_title);
        // With a blank description, only the heading is hidden here. The text view is filled only
        // in the else branch.
        if (Utils.Strings.isBlankString(entry.getDescription())) {
            detailsTitle.setVisibility(View.GONE);
        } else {
            detailsTitle.setText(localization.getTranslatedString("{$HtmlTextAudioDetails}", albumData.getCustomTranslation(), null));
            EllipsizingTextView detailsText = (EllipsizingTextView) root.findViewById(R.id.audio_page_details_page_track_details_text);
            // The description is written into the ellipsizing view with its links turned into
            // AudioLinkedText spans, and the container is passed along.
            TwitterUtils.setTextLinks(detailsText, entry.getDescription(), new AudioLinkedText(), container);
        }

        TextView writersTitle = (TextView) root.findViewById(R.id.audio_page_details_page_track_writers_title);
        // The writers section uses the album header's author, not a value from the track entry.
        if (Utils.Strings.isBlankString(header.getAuthor())) {
            writersTitle.setVisibility(View.GONE);
        } else {
            writersTitle.setText(localization.getTranslatedString("{$HtmlTextAudioWriters}", albumData.getCustomTranslation(), null));
            TextView writersText = (TextView) root.findViewById(R.id.audio_page_details_page_track_writers_text);
            writersText.setText(header.getAuthor());
        }

        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    /**
     * A link span that opens its link in the app's internal browser. newInstance returns a new
     * span of the same type.
     */
    private class AudioLinkedText extends LinkedText {

        @Override
        public void onClick(View widget) {
            // The item id is read from the controller's active feed when the link is clicked, not
            // when the view is built.
            Utils.Navigation.openInternalBrowser(getActivity(), mLink, true, null, mController.getActiveFeed().getCurrentFeedItem().getId());
        }

        @Override
        public LinkedText newInstance() {
            return new AudioLinkedText();
        }

    }
}
