/*
 * Shows a photo album as a list with one header and one row per photo, and lets the user add
 * photos to it. The header's add button offers camera capture or a gallery pick; onActivityResult
 * packs the chosen image URI and the dialog settings into a JSONObject, and uploadImageDialog
 * shows an editing dialog built on LiveAlbumPicker. Its send button writes the edited bitmap to a
 * cache file, fetches the user through FacebookManager and passes file, message and user to
 * uploadAquery, whose AQuery request reports back to jsonCallback. mOutputFileUri and
 * mCapturedImageIndex carry the camera target file between executeImageIntent, createCaptureFile
 * and onActivityResult. Tapping a row opens a gallery built from every item of the tapped feed.
 */
package com.zalnovio.app.pages.livealbum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.facebook.FacebookManager;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.livealbum.LiveAlbumPicker.FilterData;
import com.zalnovio.app.pages.livealbum.LiveAlbumPicker.ImageWaterMark;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData.ILiveAlbumFeedData;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData.ILiveAlbumFeedItemData;
import com.zalnovio.app.pages.livealbum.data.ILiveAlbumPageData.ILiveAlbumHeader;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.views.EllipsizingTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveAlbumDetailsFragment extends BaseListFragment<ILiveAlbumFeedData, ILiveAlbumFeedItemData> {

    private static final String TAG = "LiveAlbumDetailsFragment";

    /**
     * Translation keys resolved through Utils.Strings against the feed's override translations;
     * the braces are part of each key.
     */
    private static final String TEXT_PHOTOS_LMS_KEY = "{$HtmlTextLiveAlbumPhotos}";
    private static final String UPLOADED_BY_LMS_KEY = "{$HtmlTextLiveAlbumByUploader}";
    private static final String ADD_IMAGE_LMS_KEY = "{$LiveAlbumAddNewPhotoDIalogTite}";
    private static final String TAKE_PHOTO_LMS_KEY = "{$DialogButtonLiveAlbumChoosePhotoTake}";
    private static final String CHOOSE_PHOTO_LMS_KEY = "{$DialogButtonLiveAlbumChoosePhotoChoose}";
    private static final String POST_BUTTON_LMS_KEY = "{$DialogButtonLiveAlbumPostPhotoOk}";
    private static final String ADD_COMMENT_LMS_KEYS = "{$HtmlTextLiveAlbumAddComment}";
    private static final String UPLOADED_IMAGE_FAILED_LMS_KEY = "{$HtmlTextLiveAlbumUploadingFailed}";
    private static final String UPLOADED_IMAGE_SUCCESS_LMS_KEY = "{$ToastMessageLiveAlbumPublishingPhoto}";
    private static final String CANCEL_BUTTON_LMS_KEY = "{$ButtonCancel}";
    private static final String FACEBOOK_FAILED_TO_CONNECT_LMS_KEY = "{$DialogMessageShareFailConectFacebook}";
    private static final String UPLOADING_IMAGE_FROM_LMS = "{$HtmlTextLiveAlbumUploadingImage}";
    private static final String UNABLE_TO_LOAD_IMAGE_LMK_KEY = "{$HtmlTextLiveAlbumErrorLoadingImage}";

    /**
     * Service-map entry name whose URL is used as the template for the photo upload request.
     */
    private static final String LIVE_ALBUM_POST_IMAGE_URL = "LIVE_ALBUM_PHOTO_V2_POST";

    private static final String PIC_INFO_SHARE = "{$SSharePhotoSubjectWithTitle}";

    private static final String UPLOAD_IMAGE_DIALOG = "uploadImageDialog";
    private static final String ACTION_TAKE_PICTURE = "takePicture";

    /**
     * Request codes passed to startActivityForResult; onActivityResult handles both codes through
     * the same path.
     */
    private static final int REQUEST_TAKE_PICTURE = 2;
    private static final int REQUEST_UPLOAD_PICTURE = 3;
    /**
     * Sole view type key, used for both the header and the row layout maps and for feed
     * navigation.
     */
    private static final int ROW_LAYOUT_DEFAULT = 0;

    /**
     * Pattern for the time strings handed to the gallery. For example, a photo taken at 14:05:09
     * on the 3rd of July 2015 gives 03/7/2015 14:05:09, because the single M leaves the month
     * unpadded.
     */
    private static final String DATE_FORMAT_FOR_SHARE = "dd/M/yyyy HH:mm:ss";

    /**
     * Camera target file. onActivityResult falls back to it when the result Intent carries no data
     * URI, so it must be set before the camera activity starts.
     */
    private Uri mOutputFileUri;
    private ProgressDialog mDialog;
    /**
     * Last user object returned by the login status check. It is stored here before the upload
     * starts.
     */
    private JSONObject mFbUser = null;
    /**
     * Counter that names the capture files Pic1.png, Pic2.png and so on. createCaptureFile deletes
     * the file of the current number before moving on to the next one.
     */
    private int mCapturedImageIndex = 0;

    /**
     * The same controller the base class receives, kept under its specific type so that
     * getActiveFeed and getIPageData can be called.
     */
    ILiveAlbumController mController;

    public LiveAlbumDetailsFragment(ILiveAlbumController controller) {
        super(controller);
        mController = controller;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getHeaderViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(ROW_LAYOUT_DEFAULT, new Pair<Integer, Integer>(R.layout.live_album_header_ltr,
                R.layout.live_album_header_rtl));
        return layouts;
    }

    @Override
    public SparseArray<Pair<Integer, Integer>> getRowViewTypesMap() {
        SparseArray<Pair<Integer, Integer>> layouts = new SparseArray<Pair<Integer, Integer>>();
        layouts.put(ROW_LAYOUT_DEFAULT, new Pair<Integer, Integer>(R.layout.live_album_list_item_photos_ltr,
                R.layout.live_album_list_item_photos_rtl));
        return layouts;
    }

    @Override
    public boolean shouldHaveEmptyViews() {
        return false;
    }

    @Override
    public boolean bindHeaderView(final View header, ILiveAlbumFeedData feedData, int headerType) {
        ILiveAlbumHeader headerData = feedData.getHeader();
        // The holder is filled here but never stored on the view, so the views are looked up again
        // on every bind.
        AlbumHeaderViewHolder holder = new AlbumHeaderViewHolder();
        holder.albumCover = (ImageView) header.findViewById(R.id.album_cover);
        if (headerData != null) {
            // A blank cover URL hides the cover view entirely rather than leaving an empty image
            // slot.
            if (Utils.Strings.isBlankString(headerData.getCoverPhotoUrl()))
                holder.albumCover.setVisibility(View.GONE);
            else
                ImageLoader.getInstance().loadImage(holder.albumCover, headerData.getCoverPhotoUrl());

            holder.albumName = (EllipsizingTextView) header.findViewById(R.id.album_name);
            holder.albumName.setText(headerData.getAlbumName());

            holder.albumDesc = (EllipsizingTextView) header.findViewById(R.id.album_description);
            holder.albumDesc.setText(headerData.getAlbumDescription());

            holder.photosInAlbum = (TextView) header.findViewById(R.id.photos_in_album);
            // Shows the total count as plain digits. The label next to it comes from a separate
            // translated string.
            holder.photosInAlbum.setText((String.valueOf(headerData.getTotalPhotosNum())));
            holder.textPhotos = (TextView) header.findViewById(R.id.text_photos);
            Utils.Strings.setTranslatedString(holder.textPhotos, TEXT_PHOTOS_LMS_KEY, getFeedOverrideTranslation());

            holder.addPhotoBtn = (RelativeLayout) header.findViewById(R.id.add_photo_btn_background);
            holder.addPhotoBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Two-choice dialog. The positive button starts the camera and the negative
                    // button opens the gallery, and each choice is routed by its action string
                    // through executeImageIntent.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(
                                    Utils.Strings.getTranslatedText(ADD_IMAGE_LMS_KEY, getFeedOverrideTranslation(),
                                            null))
                            .setPositiveButton(
                                    Utils.Strings.getTranslatedText(TAKE_PHOTO_LMS_KEY, getFeedOverrideTranslation(),
                                            null), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            executeImageIntent(ACTION_TAKE_PICTURE);
                                        }
                                    }).setCancelable(true)
                            .setNegativeButton(
                                    Utils.Strings.getTranslatedText(CHOOSE_PHOTO_LMS_KEY, getFeedOverrideTranslation(),
                                            null), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            executeImageIntent(UPLOAD_IMAGE_DIALOG);
                                        }
                                    }).show();
                }

            });

        }

        LayoutApplier.getInstance().applyColors(header);
        return true;
    }

    private static class AlbumHeaderViewHolder {
        ImageView albumCover;
        EllipsizingTextView albumName;
        EllipsizingTextView albumDesc;
        TextView photosInAlbum;
        TextView textPhotos;
        RelativeLayout addPhotoBtn;
    }

    private static class PhotoViewHolder {
        ImageView imageUrl;
        TextView uploadedByFbProfileName;
        EllipsizingTextView imageDescription;
        ImageView fbProfileImage;
        TextView uploadDate;
    }

    @Override
    public void processNewRowType(View rowView, int rowType) {
        PhotoViewHolder holder = new PhotoViewHolder();

        holder.imageUrl = (ImageView) rowView.findViewById(R.id.image_in_album);
        holder.fbProfileImage = (ImageView) rowView.findViewById(R.id.fb_profile_image);
        holder.uploadedByFbProfileName = (TextView) rowView.findViewById(R.id.uploaded_by_fb_profile_name);
        holder.imageDescription = (EllipsizingTextView) rowView.findViewById(R.id.image_description);
        holder.uploadDate = (TextView) rowView.findViewById(R.id.image_upload_time);
        rowView.setTag(VIEW_HOLDER_TAG, holder);
    }

    @Override
    public void bindRow(View rowView, int rowType, ILiveAlbumFeedItemData feedItemData, int position, ViewGroup viewGroup) {
        PhotoViewHolder holder = (PhotoViewHolder) rowView.getTag(VIEW_HOLDER_TAG);

        if (feedItemData != null) {
            ImageLoader.getInstance().loadImage(holder.imageUrl, feedItemData.getThumbnailImage());
            String fbProfileName = feedItemData.getFromData().getFromName();
            String fbProfileImage = feedItemData.getFromData().getFromImageUrl();
            // The uploader avatar and the "uploaded by" line appear only when the name is not
            // blank. The name fills the "name" parameter of the translated template.
            if (!Utils.Strings.isBlankString(fbProfileName)) {
                holder.fbProfileImage.setVisibility(View.VISIBLE);
                holder.uploadedByFbProfileName.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().loadImage(holder.fbProfileImage, fbProfileImage);
                HashMap<String, String> translationParams = new HashMap<String, String>();
                translationParams.put("name", fbProfileName);
                Utils.Strings.setTranslatedString(holder.uploadedByFbProfileName, UPLOADED_BY_LMS_KEY,
                        getFeedOverrideTranslation(), translationParams);
            } else {
                holder.fbProfileImage.setVisibility(View.GONE);
                holder.uploadedByFbProfileName.setVisibility(View.GONE);
            }
            holder.imageDescription.setText(feedItemData.getTitle());
            String timeAgo = "";

            // A photo time of 0 means no time, so the date field is set to an empty string. This
            // also clears any text left over from a recycled row.
            if (feedItemData.getPhotoTime() != 0)
                timeAgo = Utils.DateTime.toTimeAgo(feedItemData.getPhotoTime(), getFeedOverrideTranslation());
            holder.uploadDate.setText(timeAgo);
        }
        LayoutApplier.getInstance().applyColors(rowView);
    }

    @Override
    public BaseAdapterFragment.FeedNavigationController getFeedNavigation(int state) {
        return super.getFeedNavigation(ROW_LAYOUT_DEFAULT);
    }

    /**
     * Starts the camera or the gallery, depending on action, which is compared case-insensitively.
     * Any other string starts nothing, and every path returns true.
     */
    public boolean executeImageIntent(String action) {

        if (action.equalsIgnoreCase(ACTION_TAKE_PICTURE)) {
            Intent takePictureIntent = new Intent(getActivity(), LiveAlbumCameraActivity.class);
            // resolveActivity returns null when no activity can handle the Intent. In that case no
            // file is created and nothing starts.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Moves the capture counter forward, so the camera writes to a new PicN.png. The
                // previous PicN-1.png is deleted.
                File imageFile = createCaptureFile();
                mOutputFileUri = Uri.fromFile(imageFile);
                if (imageFile != null) {
                    // The camera activity receives the target as an absolute file path and an
                    // empty id array. The same file is read back through mOutputFileUri.
                    takePictureIntent.putExtra(LiveAlbumCameraActivity.EXTRA_IMG_URI, imageFile.getAbsolutePath());
                    takePictureIntent.putExtra(LiveAlbumCameraActivity.EXTRA_IDS, new int[0]);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
                }
            }
        } else if (action.equalsIgnoreCase(UPLOAD_IMAGE_DIALOG)) {
            // A system picker over external media images. Its result Intent carries the chosen
            // content URI.
            Intent loadFromGalleryIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(loadFromGalleryIntent, REQUEST_UPLOAD_PICTURE);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PICTURE || requestCode == REQUEST_UPLOAD_PICTURE) {
            if (resultCode == getActivity().RESULT_OK) {
                JSONObject imageData = new JSONObject();
                JSONObject extraOptions = new JSONObject();
                Uri imageURI = null;
                // A gallery pick returns its URI in data. The camera result has no data URI, so
                // the file URI prepared before launch is used instead.
                if (data != null && data.getData() != null) {
                    if (data.getData() != null)
                        imageURI = data.getData();
                } else {
                    imageURI = mOutputFileUri;
                }
                try {
                    // The Uri object is stored as is. uploadImageDialog reads it back with
                    // getString, which gives its string form, and then parses that.
                    imageData.put("imageURI", imageURI);
                    // Quality is stored as the string "80". The send button reads it with getInt,
                    // which turns it into 80 for JPEG compression.
                    imageData.put("quality", "80");
                    imageData.put("destinationType", 1);
                    imageData.put("sourceType", 1);
                    // uploadImageDialog scales the bitmap to these bounds and falls back to 1024
                    // when a key is absent.
                    imageData.put("targetWidth", 1024);
                    imageData.put("targetHeight", 1024);
                    extraOptions.put("cancelTitle",
                            Utils.Strings.getTranslatedText(CANCEL_BUTTON_LMS_KEY, getFeedOverrideTranslation(), null));
                    extraOptions.put("okTitle",
                            Utils.Strings.getTranslatedText(POST_BUTTON_LMS_KEY, getFeedOverrideTranslation(), null));
                    extraOptions.put(
                            "inputPlaceholder",
                            Utils.Strings.getTranslatedText(ADD_COMMENT_LMS_KEYS, getFeedOverrideTranslation(), null));
                    // The watermark and filters come from the active feed's album parameters. When
                    // those are null, both keys are left out, and the dialog then gets a null
                    // watermark and a null filter list.
                    JSONObject albumParams = mController.getActiveFeed().getAlbumParams();
                    if (albumParams != null) {
                        extraOptions.put("watermark", albumParams.optJSONObject("watermark"));
                        extraOptions.put("filters", albumParams.optJSONArray("filters"));
                    }

                    imageData.put("extraOptions", extraOptions);

                    uploadImageDialog(imageData);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.Log.e(TAG, e.getMessage());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds and shows the full-screen editing dialog for one image. A missing "extraOptions" or
     * "imageURI" throws JSONException before anything is shown, and onActivityResult catches it.
     */
    private void uploadImageDialog(final JSONObject options) throws JSONException {

        final JSONObject extraOptions = options.getJSONObject("extraOptions");
        final String inputPlaceholder = extraOptions.optString("inputPlaceholder");

        final String imageUriStr = options.getString("imageURI");

        final ImageWaterMark waterMark = LiveAlbumPicker.parseWaterMark(extraOptions.optJSONObject("watermark"));

        // runOnUiThread runs the Runnable at once when called on the main thread and otherwise
        // posts it there. The dialog and its views must be created on that thread.
        getActivity().runOnUiThread(new Runnable() {

            String okTitle;
            String cancelTitle;
            public LiveAlbumPicker liveAlbumPicker;

            @Override
            public void run() {

                JSONArray tmpFilters = extraOptions.optJSONArray("filters");
                ArrayList<FilterData> filters = null;

                // Each JSON entry becomes one FilterData through LiveAlbumPicker.parseFilter, in
                // array order. A list with three filter objects gives three entries.
                if (tmpFilters != null) {
                    filters = new ArrayList<FilterData>();
                    for (int i = 0; i < tmpFilters.length(); i++) {
                        FilterData filterData = LiveAlbumPicker.parseFilter(tmpFilters.optJSONObject(i));
                        filters.add(filterData);
                    }
                }

                okTitle = extraOptions.optString("okTitle");
                cancelTitle = extraOptions.optString("cancelTitle");
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar);
                dialog.setContentView(R.layout.live_album_post_picture);
                liveAlbumPicker = (LiveAlbumPicker) dialog.findViewById(R.id.live_album_picker);

                Bitmap bitmap = null;
                Uri imageUri = null;
                // The bitmap is decoded through the content resolver, so both file URIs and
                // content URIs work. An IOException leaves bitmap null, which leads to the error
                // toast.
                try {

                    imageUri = Uri.parse(imageUriStr);
                    bitmap = android.provider.MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                            imageUri);
                } catch (IOException e) {
                }

                if (bitmap != null) {
                    try {
                        // The bitmap is scaled first and rotated after. The rotation reads
                        // imageUri, so it needs the parsed URI from above.
                        bitmap = Utils.Images.scaleImage(bitmap, options.optInt("targetWidth", 1024),
                                options.optInt("targetHeight", 1024), true);
                        bitmap = Utils.Images.rotateImageIfNeeded(getActivity(), imageUri, bitmap);

                        liveAlbumPicker.setLiveAlbumImage(bitmap, filters, waterMark);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The message box and both buttons come from the picker's own layout, so
                    // setLiveAlbumImage and the lookups depend on the picker found in the dialog
                    // layout.
                    final EditText postMessage = (EditText) liveAlbumPicker.findViewById(R.id.live_album_message);
                    postMessage.setHint(inputPlaceholder);

                    final Button sendImageButton = (Button) liveAlbumPicker.findViewById(R.id.live_album_send_image);
                    sendImageButton.setText(okTitle);
                    sendImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            File file;
                            try {

                                // Takes the picker's current edited bitmap, writes it as JPEG to a
                                // new capture file and recycles it. The bitmap cannot be used
                                // after this.
                                Bitmap selected = liveAlbumPicker.getselectedBitmap();
                                file = createCaptureFile();
                                OutputStream os = new FileOutputStream(file);
                                selected.compress(Bitmap.CompressFormat.JPEG, options.getInt("quality"), os);
                                os.close();
                                selected.recycle();
                                final File f = file;
                                // The upload starts only when the login check returns a non-null
                                // user that is not the empty object "{}". An empty object starts
                                // nothing and shows no message. A null user shows the
                                // connection-failure toast.
                                FacebookManager.getInstance().checkUserLoginStatus(
                                        new FacebookManager.userInfoCallback() {
                                            @Override
                                            public void success(JSONObject obj) {
                                                if (obj != null) {
                                                    mFbUser = obj;
                                                    if (!obj.toString().equalsIgnoreCase("{}")) {

                                                        // The message is read from the EditText when the
                                                        // callback runs, not when the button was tapped.
                                                        uploadAquery(f, postMessage.getText().toString(), mFbUser);
                                                    }
                                                } else {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            Utils.Strings.getTranslatedText(
                                                                    FACEBOOK_FAILED_TO_CONNECT_LMS_KEY,
                                                                    getFeedOverrideTranslation(), null),
                                                            Toast.LENGTH_SHORT).show();
                                                    Utils.Log.v(TAG, "Unable to get facebook user data");
                                                }
                                            }
                                        });

                            } catch (Exception e) {
                                Utils.Log.e(TAG, e.getMessage());
                            }
                            // The dialog closes right after the login check is started and does
                            // not wait for its callback. It also closes when writing the file
                            // threw an exception.
                            dialog.dismiss();
                        }
                    });

                    final Button cancelButton = (Button) liveAlbumPicker.findViewById(R.id.live_album_send_cancel);
                    cancelButton.setText(cancelTitle);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tells the picker to stop the filter it is applying before the dialog
                            // closes.
                            liveAlbumPicker.cancelCurrnetFilterApplier();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    Utils.Log.d(TAG, "Image file is null");
                    Toast.makeText(
                            getActivity(),
                            Utils.Strings.getTranslatedText(UNABLE_TO_LOAD_IMAGE_LMK_KEY, getFeedOverrideTranslation(),
                                    null), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the image and user data as one AQuery POST and shows a modal progress dialog until
     * jsonCallback runs.
     */
    private void uploadAquery(File imageFile, String message, JSONObject user) {
        JSONObject params = new JSONObject();
        try {
            // These values fill the service URL template through UrlGenerator. A JSONException
            // here is ignored, and the URL is built from whatever was added.
            params.put("appId", Injector.getInstance().inject(IAppData.class).getAppId());
            params.put("albumId", mController.getActiveFeed().getUserName());
            params.put("groupId", mController.getActiveFeed().getGroupID());
        } catch (JSONException e) {
        }

        String url = Injector.getInstance().inject(IServiceMap.class).getServiceEntry(LIVE_ALBUM_POST_IMAGE_URL)
                .getUrl();
        url = UrlGenerator.getInstance().generateUrl(url, params);
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("message", message);
        // A File value in the AQuery params makes the request a multipart upload that carries the
        // file's bytes.
        postParams.put("file", imageFile);
        // The time is sent in whole seconds. For example, 1700000000123 ms becomes 1700000000.
        postParams.put("dateTaken", System.currentTimeMillis() / 1000);
        postParams.put("userId", user.opt("userId"));
        postParams.put("username", user.opt("userName"));
        postParams.put("userType", 1);
        postParams.put("userProfileUrl", user.opt("userProfileUrl"));
        // The avatar URL is built from the graph base URL in the resources plus the user id. It is
        // added only when the user object has a "userId".
        if (user.opt("userId") != null)
            postParams.put("userImageUrl", getString(R.string.facebook_graph_url) + user.opt("userId") + "/picture?type=large");
        AQuery aq = new AQuery(getActivity());
        // AQuery finds jsonCallback on this fragment by name through reflection, so renaming that
        // method or changing its signature silently drops the response.
        aq.ajax(url, postParams, JSONObject.class, LiveAlbumDetailsFragment.this, "jsonCallback");
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage(Utils.Strings.getTranslatedText(UPLOADING_IMAGE_FROM_LMS, getFeedOverrideTranslation(),
                null));
        // The progress dialog cannot be cancelled. jsonCallback is the only place in this class
        // that dismisses it.
        mDialog.setCancelable(false);
        mDialog.show();

    }

    /**
     * Called by AQuery when the upload ends. It dismisses the progress dialog, then shows a
     * success or failure toast.
     */
    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        mDialog.dismiss();
        if (json != null) {
            // Boolean.valueOf is true only for "true", case-insensitively. A missing key gives ""
            // and counts as failure, and so does "1".
            Boolean uploadedSuccess = Boolean.valueOf(json.optString("success"));
            if (uploadedSuccess) {
                Toast.makeText(
                        getActivity(),
                        Utils.Strings.getTranslatedText(UPLOADED_IMAGE_SUCCESS_LMS_KEY, getFeedOverrideTranslation(),
                                null), Toast.LENGTH_SHORT).show();
                // Only a successful upload reloads the feed data, so the new photo shows up in the
                // list.
                refreshData(false);
            } else {
                Toast.makeText(
                        getActivity(),
                        Utils.Strings.getTranslatedText(UPLOADED_IMAGE_FAILED_LMS_KEY, getFeedOverrideTranslation(),
                                null), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(
                    getActivity(),
                    Utils.Strings.getTranslatedText(UPLOADED_IMAGE_FAILED_LMS_KEY, getFeedOverrideTranslation(), null),
                    Toast.LENGTH_SHORT).show();
            Utils.Log.e(TAG, "Json is null");
        }
    }

    @Override
    public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, final int position, long id) {
        super.onItemClicked(feedIndex, adapterView, view, position, id);
        final ArrayList<String> imageUrls = new ArrayList<String>();
        final ArrayList<String> imageTempUrls = new ArrayList<String>();
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<String> times = new ArrayList<String>();
        final ArrayList<String> shareInfoTitles = new ArrayList<String>();
        final ArrayList<String> shareInfoSubjects = new ArrayList<String>();
        final ArrayList<String> shareInfoTexts = new ArrayList<String>();
        ILiveAlbumFeedData currentFeed = mController.getIPageData().getContent(feedIndex);
        for (int i = 0; i < currentFeed.getFeedItemsCount(); i++) {
            try {
                ILiveAlbumFeedItemData item = currentFeed.getFeedItem(i);
                String imageUrl = item.getLargestImage();
                String imageTempUrl = item.getThumbnailImage();
                String title = item.getTitle();
                String time = "";
                // Only positive photo times are formatted. Zero or negative times leave the time
                // string empty.
                if (item.getPhotoTime() > 0) {
                    time = Utils.DateTime.dateStringFromUNIXWithFormat(DATE_FORMAT_FOR_SHARE, item.getPhotoTime());
                }
                String shareInfoTitle = "";
                // A non-empty title becomes the translated share subject with its "title"
                // parameter filled in. Otherwise the share title stays empty.
                if (item.getTitle() != null && item.getTitle().length() > 0) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("title", item.getTitle());
                    shareInfoTitle = getFeedTranslatedString(PIC_INFO_SHARE, map);
                }
                String shareInfoSub = null;
                String shareInfoText = null;
                if (item.getSocialInfoData() != null) {
                    shareInfoSub = item.getSocialInfoData().getEmailSubject();
                    if (Utils.Strings.isBlankString(shareInfoText)) {
                        shareInfoText = item.getSocialInfoData().getShortDesc();
                    }
                }

                // Each null is replaced by "" before it is added, so that index i refers to the
                // same item in every list.
                if (imageUrl == null)
                    imageUrl = "";
                imageUrls.add(imageUrl);
                if (imageTempUrl == null)
                    imageTempUrl = "";
                imageTempUrls.add(imageTempUrl);
                if (title == null)
                    title = "";
                titles.add(title);
                if (time == null)
                    time = "";
                times.add(time);
                if (shareInfoTitle == null)
                    shareInfoTitle = "";
                shareInfoTitles.add(shareInfoTitle);
                if (shareInfoSub == null)
                    shareInfoSub = "";
                shareInfoSubjects.add(shareInfoSub);
                if (shareInfoText == null)
                    shareInfoText = "";
                shareInfoTexts.add(shareInfoText);
            } catch (Exception ex) {
                Utils.Log.e(TAG, "onItemClicked", ex);
            }
        }
        Utils.Navigation.showGallery(getActivity(), position, imageUrls.toArray(new String[imageUrls.size()]),
                imageTempUrls.toArray(new String[imageTempUrls.size()]),
                titles.toArray(new String[times.size()]),
                times.toArray(new String[times.size()]),
                shareInfoTitles.toArray(new String[shareInfoTitles.size()]),
                shareInfoSubjects.toArray(new String[shareInfoSubjects.size()]),
                shareInfoTexts.toArray(new String[shareInfoTexts.size()]),
                mController.getActiveFeed().getCurrentFeedItem().getId());

    }

    private File createCaptureFile() {
        // Deletes the file of the current number before moving to the next. Two calls from a
        // starting counter of 0 give Pic1.png, and then delete Pic1.png and give Pic2.png.
        if (mCapturedImageIndex > 0) {
            File oldFile = new File(getTempDirectoryPath(), "Pic" + mCapturedImageIndex + ".png");
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }
        mCapturedImageIndex++;
        return new File(getTempDirectoryPath(), "Pic" + mCapturedImageIndex + ".png");

    }

    /**
     * Returns a cache directory path and creates the directory when it does not exist. The
     * external app-specific cache is used when storage is mounted, and the internal cache
     * otherwise.
     */
    protected String getTempDirectoryPath() {
        File cache;
        // SD Card Mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Builds the path as <external root>/Android/data/<package name>/cache/.
            cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                    + getActivity().getPackageName() + "/cache/");
        }
        // Use internal storage
        else {
            cache = getActivity().getCacheDir();
        }

        // Create the cache directory if it doesn't exist
        if (!cache.exists()) {
            cache.mkdirs();
        }

        return cache.getAbsolutePath();
    }
}
