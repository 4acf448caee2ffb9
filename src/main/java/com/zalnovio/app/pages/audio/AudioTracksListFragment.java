/*
 * Lists an album's tracks on top of the generic list fragment. There is one header type showing
 * the album cover, author and title, and one row type showing the track title and an optional buy
 * button. Each type map holds, under key 0, a pair of a normal layout and an RTL layout. The
 * header type returned here and the row key are both 0. A row click records the position for its
 * feed index and forwards it to the controller. Attaching and detaching broadcast
 * "como.audio.display.lock" with the flag set to true, then false.
 */
package com.zalnovio.app.pages.audio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

public class AudioTracksListFragment extends BaseListFragment<IAudioPageData.IAudioFeedData, IAudioPageData.IAudioFeedItemData> {

    /**
     * Created in processNewRowType and read back in bindRow under the tag key
     * audio_page_tracks_list_item_root.
     */
    private static class AudioTrackViewHolder {

        TextView titleTv;
        TextView buyButtonTv;

    }

    public AudioTracksListFragment(IAudioController controller) {
        super(controller);
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> headerMap = new SparseArray<Pair<Integer, Integer>>();
        // Key 0 must match the value getHeaderType returns.
        headerMap.put(0, new Pair<Integer, Integer>(R.layout.audio_page_tracks_list_header, R.layout.audio_page_tracks_list_header_rtl));
        return headerMap;
    }

    @Override
    public int getHeaderType(IAudioPageData.IAudioFeedData feedData) {
        return 0;
    }

    @Override
    public boolean bindHeaderView(View header, IAudioPageData.IAudioFeedData feedData, int headerType) {
        AQuery headerAq = new AQuery(header);

        IAudioPageData.IAudioFeedHeader headerData = feedData.getHeader();

        ImageLoader.getInstance().loadImage(headerAq.find(R.id.audio_page_list_header_image).getImageView(),
                headerData.getImageUrl(), R.drawable.audio_track_default_cover);

        if (Utils.Strings.isBlankString(headerData.getAuthor())) {
            // invisible() keeps the author's space in the layout. The else branch calls visible()
            // again for a reused header.
            headerAq.find(R.id.audio_page_list_header_author).invisible();
        } else {
            headerAq.find(R.id.audio_page_list_header_author).text(headerData.getAuthor()).visible();
        }

        headerAq.find(R.id.audio_page_list_header_title).text(headerData.getTitle());

        return false;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> layoutsMap = new SparseArray<Pair<Integer, Integer>>();
        layoutsMap.put(0, new Pair<Integer, Integer>(R.layout.audio_page_list_item, R.layout.audio_page_list_item_rtl));
        return layoutsMap;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        // bindRow reads this holder back under the same tag id. A row view must therefore pass
        // through here before it is bound.
        AudioTrackViewHolder viewHolder = new AudioTrackViewHolder();

        viewHolder.titleTv = (TextView) rowView.findViewById(R.id.audio_page_list_item_track_name);
        viewHolder.buyButtonTv = (TextView) rowView.findViewById(R.id.audio_page_list_item_buy_button);

        rowView.setTag(R.id.audio_page_tracks_list_item_root, viewHolder);
    }

    @Override
    public void bindRow(View rowView, int rowType, IAudioPageData.IAudioFeedItemData object, int position, ViewGroup viewGroup) {
        AudioTrackViewHolder viewHolder = (AudioTrackViewHolder) rowView.getTag(R.id.audio_page_tracks_list_item_root);

        viewHolder.titleTv.setText(object.getTitle());

        final String buyLink = object.getBuyLink();

        // The buy button is shown only for a non-blank link. Otherwise it is set to GONE, and
        // visible() restores it when a recycled row gets a link again.
        if (!Utils.Strings.isBlankString(buyLink)) {
            AQuery buyBtnAq = new AQuery(viewHolder.buyButtonTv);

            // The label comes from the feed translation key "HtmlTextPurchaseItemBuy". buyLink is
            // final so the click listener can capture it.
            buyBtnAq.text(getFeedTranslatedString("HtmlTextPurchaseItemBuy", null))
                    .visible().clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_VIEW hands the URI to whatever activity the system resolves
                            // for it, outside this app.
                            Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyLink));
                            startActivity(openLinkIntent);
                        }
                    });
        } else {
            viewHolder.buyButtonTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId) {
        // A negative position is clamped, so -1 becomes 0 before it is stored and passed on.
        if (position < 0) {
            position = 0;
        }

        // The selection array may be null. When it exists, the position is kept per feed index,
        // for example slot 2 holds 5 after tapping row 5 in feed 2.
        if (mSelectedItemPosition != null) {
            mSelectedItemPosition[feedIndex] = position;
        }

        mController.onItemClicked(getActivity(), position, true);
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
        // The broadcast is sent before super.onDetach, while getActivity() still returns the
        // activity.
        getActivity().sendBroadcast(intent);

        super.onDetach();
    }

}
