/*
 * Shows the audio page's albums as a grid of cells with a cover image and title, one cell per
 * channel in the page data's content list. The constructor casts the controller to the audio
 * controller type. onCreate reads the page data from that controller, and onCreateView builds the
 * adapter from it, so the two must run in that order. Tapping a cell passes its position to the
 * controller. Attaching broadcasts the "como.audio.display.lock" action with its flag set to true,
 * and detaching sends it again with the flag set to false.
 */
package com.zalnovio.app.pages.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.List;

public class AudioAlbumsGridFragment extends ConduitFragment {

    private IAudioController mController;
    private IAudioPageData mPageData;

    public AudioAlbumsGridFragment(IController controller) {
        // The cast throws ClassCastException if the controller is not an IAudioController.
        mController = (IAudioController) controller;
    }

    /**
     * Caches a cell's two views, so a recycled cell skips the findViewById lookups.
     */
    private static class AlbumViewHolder {
        private ImageView ivAlbumImg;
        private TextView tvAlbumName;
    }

    private static class AlbumsArrayAdapter extends ArrayAdapter<IPageData.IPageContent.IChannel> {

        public AlbumsArrayAdapter(Context context, int resource, int textViewResourceId, List<IPageData.IPageContent.IChannel> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final so the image callback below can reach the same holder.
            final AlbumViewHolder holder;
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.audio_page_album, null);

                holder = new AlbumViewHolder();
                holder.ivAlbumImg = (ImageView) convertView.findViewById(R.id.audio_page_album_image);
                holder.tvAlbumName = (TextView) convertView.findViewById(R.id.audio_page_album_title);
                // The holder is stored under the layout id as the tag key, and the else branch
                // reads it back with the same key. The two keys must stay identical.
                convertView.setTag(R.layout.audio_page_album, holder);
                // Colours are applied only when a cell is first inflated. Recycled cells keep the
                // colours they already have.
                LayoutApplier.getInstance().applyColors(convertView);
            } else {
                holder = (AlbumViewHolder) convertView.getTag(R.layout.audio_page_album);
            }

            IPageData.IPageContent.IChannel feedData = getItem(position);

            // The image arrives through a callback, and only the first URL is used. With a null or
            // empty array, no load is started.
            feedData.getImage(new IPageData.IPageContent.IChannel.ImageCallback() {

                @Override
                public void success(String[] imageUrl) {
                    if (imageUrl != null && imageUrl.length > 0)
                        ImageLoader.getInstance().loadImage(holder.ivAlbumImg, imageUrl[0], R.drawable.audio_album_default_cover);
                }
            });

            // A blank title hides the label. The else branch sets VISIBLE again because a recycled
            // cell may arrive with the label hidden.
            if (Utils.Strings.isBlankString(feedData.getTitle())) {
                holder.tvAlbumName.setVisibility(View.GONE);
            } else {
                holder.tvAlbumName.setText(feedData.getTitle());
                holder.tvAlbumName.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page data is read once here and held for onCreateView.
        mPageData = mController.getIPageData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.audio_page, container, false);
        // The text view id is 0 because getView is overridden, so ArrayAdapter's own text binding
        // is never used. Grid positions index into the list that getContentsTitle returns.
        AlbumsArrayAdapter mDataAdapter = new AlbumsArrayAdapter(getActivity(), R.layout.audio_page_album, 0, mPageData.getContentsTitle());
        GridView albumsContainer = (GridView) root.findViewById(R.id.audio_page_albums_container);
        albumsContainer.setAdapter(mDataAdapter);
        albumsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position is the index into the same channel list the adapter was built from.
                mController.onAlbumSelected(getActivity(), position);
            }
        });
        LayoutApplier.getInstance().applyColors(root);
        return root;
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
        // The broadcast is sent before super.onDetach, while getActivity() still returns the
        // attached activity.
        Intent intent = new Intent("como.audio.display.lock");
        intent.putExtra("como.audio.display.lock.on", false);
        getActivity().sendBroadcast(intent);

        super.onDetach();
    }

}
