/*
 * Shows a swipeable photo gallery whose image URLs, titles, dates and share texts arrive as string
 * arrays in a Bundle through refresh(). A ViewPager with an inner PagerAdapter builds one page per
 * image URL, showing a cached low-resolution preset while AQuery loads the full image. Changing
 * pages updates the title and date labels. Buttons step through pages, report close to the host
 * activity's listener, run a timed slideshow, or save the shown bitmap as a PNG and open a share
 * chooser. The host activity must implement PhotoGalleryFragListener, and refresh() needs the
 * views that onCreateView creates.
 */
package com.zalnovio.app.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoGalleryFragment extends Fragment {

    /**
     * Bundle keys read by refresh(); titles and times are indexed directly by page position, while
     * the share arrays may be absent or shorter and then fall back to the title.
     */
    public static final String KEY_TITLES_ARR = "Titles";
    public static final String KEY_IMAGE_URLS = "ImageUrls";
    public static final String KEY_IMAGE_TEMP_URLS = "ImageTempUrls";
    public static final String KEY_TIMES_ARR = "TimesArr";
    public static final String KEY_SELECTED_IMAGE_INDEX = "SelectedImageIndex";
    public static final String KEY_SHARE_INFO_SUBJECTS = "ShareInfoSubjects";
    public static final String KEY_SHARE_INFO_TITLES= "ShareInfoTitles";
    public static final String KEY_SHARE_INFO_TEXTS = "ShareInfoTexts";
    
    /**
     * Set in onAttach from the host activity, which receives close clicks.
     */
    PhotoGalleryFragListener mPhotoGalleryFragListener;

    private String[] mTitles;
    private String[] mImageUrls;
    private String[] mImageTempUrls;
    private String[] mTimesArr;

    private String[] mShareInfoTitles;
    private String[] mShareInfoSubjects;
    private String[] mShareInfoTexts;

    protected AQuery aq;

    private ImageView mShareButton;
    
    private TextView mImageTitle;
    private TextView mImageDate;
    private TouchViewPager mPager;
    
    /**
     * A new Timer is created on each play press; it is cancelled on a single tap and in onDestroy.
     */
    private Timer mSlideshowTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.photo_gallery, container, false);
        mShareButton = (ImageView) root
                .findViewById(R.id.photo_gallery_share_button);
        // Hidden until a full-size image finishes loading successfully, because sharing reads the
        // bitmap shown on the current page.
        mShareButton.setVisibility(View.INVISIBLE);
        mImageTitle = (TextView) root.findViewById(R.id.photo_title);
        mImageDate = (TextView) root.findViewById(R.id.photo_date);
        mPager = (TouchViewPager) root.findViewById(R.id.pager);
        mPager.setAdapter(new ImagePagerAdapter());
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                mImageTitle.setText(getItemTitle(position));
                // mTimesArr needs an entry for every page, or selecting that page throws.
                mImageDate.setText(mTimesArr[position]);
                
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        setButtons(root);
        return root;
    }

    /**
     * Returns the title at position, and a single space instead when Utils.Strings.isBlankString
     * reports it blank.
     */
    private String getItemTitle(int position) {
        String title = mTitles[position];
        if (Utils.Strings.isBlankString(title))
            title = " ";
        return title;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // PhotoGalleryFragListener.
        mPhotoGalleryFragListener = (PhotoGalleryFragListener) activity;
        aq = new AQuery(activity);
    }

    private void setButtons(View root) {
        ImageView nextButton = (ImageView) root.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curItem = mPager.getCurrentItem();
                // ViewPager clamps the index, so next on the last page or back on the first leaves
                // the page unchanged.
                mPager.setCurrentItem(curItem + 1);      
            }
        });
        ImageView backButton = (ImageView) root.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int curItem = mPager.getCurrentItem();
                mPager.setCurrentItem(curItem - 1);    

            }
        });

        ImageView closeButton = (ImageView) root.findViewById(R.id.exit_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPhotoGalleryFragListener.onCloseClicked();
                }
        });

        ImageView playButton = (ImageView) root.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // button should be hidden when in slider mode
                toggleBarsVisibility();

                // Ticks at once and then every 3000 ms. Each tick moves one page forward on the UI
                // thread, because the pager must be changed there.
                mSlideshowTimer = new Timer();
                mSlideshowTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                int curItem = mPager.getCurrentItem();
                                mPager.setCurrentItem(curItem + 1);
                                // cancel() resolves to the enclosing TimerTask. Trace with 5
                                // images: on the tick where curItem is 4, the move to 5 is
                                // clamped, and count 5 equals 4 + 1, so the task stops. The Timer
                                // itself is cancelled only by cancelTimer.
                                if (mPager.getAdapter().getCount() == curItem + 1)
                                    cancel();
                            }
                        });
                    }
                }, 0, 3000);
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog stays up while the worker thread writes the file, and is dismissed
                // just before the chooser starts.
                final ProgressDialog progressDlg = ProgressDialog.show(
                        getActivity(), "",
                        Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$PhotoGalleryPreparingToShare}", null, null));

                // Compressing and writing the bitmap runs off the UI thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent shareIntent;
                        int curImageIndex = PhotoGalleryFragment.this.mPager.getCurrentItem();
                        boolean isExternalStorageWriteAble = PhotoGalleryFragment.this.checkWritable();
                        File shareFileFullPath = null;

                        // With writable external storage, the PNG goes to a fixed path that every
                        // share overwrites; otherwise it is written to app-internal storage as
                        // imageshare.png.
                        if (isExternalStorageWriteAble) {//save external
                            File storagePublicDir = new File(
                                    Environment.getExternalStorageDirectory(),
                                    "Android/data/com.zalnovio.app/tmp");
                            if (!storagePublicDir.exists())
                                storagePublicDir.mkdirs();
                            shareFileFullPath = new File(storagePublicDir,
                                    "sharePic.png");

                        }

                        TouchImageView currentImageView = PhotoGalleryFragment.this.mPager.getCurrentImageView();
                        // Takes whatever drawable the current page shows at this moment.
                        Bitmap bitmap = ImageLoader.getBitmap(currentImageView.getDrawable());
                        saveFileWorldReadAble(shareFileFullPath, bitmap, isExternalStorageWriteAble);                        
                        shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        if (isExternalStorageWriteAble) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.fromFile(shareFileFullPath));
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                                    .fromFile(getActivity().getFileStreamPath(
                                            "imageshare.png")));
                        }
                        // Each share extra falls back to the page's title when its array is
                        // missing or too short; for example, with two subjects and the third page
                        // selected, the subject becomes mTitles[2].
                        if (mShareInfoSubjects != null
                                && mShareInfoSubjects.length > curImageIndex) {
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    mShareInfoSubjects[curImageIndex]);
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    mTitles[curImageIndex]);
                        }
                        if (mShareInfoTitles != null
                                && mShareInfoTitles.length > curImageIndex) {
                            shareIntent.putExtra(Intent.EXTRA_TITLE,
                                    mShareInfoTitles[curImageIndex]);
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_TITLE,
                                    mTitles[curImageIndex]);
                        }
                        if (mShareInfoTexts != null
                                && mShareInfoTexts.length > curImageIndex) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    mShareInfoTexts[curImageIndex]);
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    mTitles[curImageIndex]);
                        }

                        shareIntent.setType("image/png");
                        progressDlg.dismiss();
                        PhotoGalleryFragment.this.getActivity().startActivity(Intent.createChooser(shareIntent,
                                Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$TitleShareVia}", null, null)));
                    }
                });
                t.start();
            }

        });
    }

    /**
     * Writes image as PNG, either to fileName on external storage or to a private internal file
     * named imageshare.png after deleting any older copy; fileName is ignored in the internal
     * case. A null image leaves the file opened but nothing written. Open and close failures are
     * swallowed, so callers cannot tell whether the write succeeded.
     */
    @SuppressLint("WorldReadableFiles")
    private void saveFileWorldReadAble(File fileName, Bitmap image,
            boolean isExternal) {

        FileOutputStream fos = null;
        try {
            if (isExternal)
                fos = new FileOutputStream(fileName);
            else {
                getActivity().deleteFile("imageshare.png");
                fos = getActivity().openFileOutput("imageshare.png",
                        Context.MODE_PRIVATE);
            }
            if (image != null)
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED, that is, mounted for reading
     * and writing.
     */
    private boolean checkWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can read and write the media
            // i.e. not read only
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces every array from args and moves to the selected index, which defaults to 0. It must
     * run after onCreateView because it writes to the labels and the pager, and the titles and
     * times must hold the selected index.
     */
    public void refresh(Bundle args) {
        mTitles = args.getStringArray(KEY_TITLES_ARR);
        mImageUrls = args.getStringArray(KEY_IMAGE_URLS);
        mImageTempUrls = args.getStringArray(KEY_IMAGE_TEMP_URLS);
        mTimesArr = args.getStringArray(KEY_TIMES_ARR);
        mShareInfoTitles = args.getStringArray(KEY_SHARE_INFO_TITLES);
        mShareInfoSubjects = args.getStringArray(KEY_SHARE_INFO_SUBJECTS);
        mShareInfoTexts = args.getStringArray(KEY_SHARE_INFO_TEXTS);
        
        int pagerPosition = args.getInt(KEY_SELECTED_IMAGE_INDEX, 0);
        mImageTitle.setText(getItemTitle(pagerPosition));
        mImageDate.setText(mTimesArr[pagerPosition]);
        
        // The adapter reads these fields directly, so the pager is told its data changed before it
        // is moved to the selected page.
        mPager.getAdapter().notifyDataSetChanged();
        mPager.setCurrentItem(pagerPosition);
    }

    /**
     * Flips the bars container between VISIBLE and GONE. A play press and a single tap each flip
     * it once, so a tap during a slideshow undoes the flip made by play.
     */
    private void toggleBarsVisibility() {
        View bars = getView().findViewById(R.id.bars_container);
        int visibility = bars.getVisibility();
        bars.setVisibility(visibility == View.VISIBLE ? View.GONE
                : View.VISIBLE);
    }

    /**
     * Implemented by the host activity, which is called when the close button is pressed.
     */
    public static interface PhotoGalleryFragListener {
        public void onCloseClicked();
    }

    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * getActivity() is read when the adapter is built in onCreateView, after onAttach has run.
         */
        private LayoutInflater inflater = getActivity().getLayoutInflater();

        ImagePagerAdapter() {
        }

        @Override
        public int getCount() {
            // The page count follows the image URL array, which stays null until refresh(), so the
            // pager has no pages before then.
            return mImageUrls == null ? 0 : mImageUrls.length;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View view, int position) {
            View imageLayout = inflater.inflate(R.layout.gallery_photo, null);
            TouchImageView imageView = (TouchImageView) imageLayout
                    .findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.loading);
            imageView.setGalleryFrag(PhotoGalleryFragment.this);
            imageView.setGalleryFrag(PhotoGalleryFragment.this);
            spinner.setVisibility(View.VISIBLE);

            Bitmap preset = null;

            try {
                // Uses AQuery's cached low-resolution image for this position, if there is one, as
                // a placeholder and hides the spinner. A missing entry or a temp array shorter
                // than the URL array throws, and the exception is caught and ignored.
                if (mImageTempUrls != null) {
                    preset = aq.getCachedImage(mImageTempUrls[position]);
                    // for letting the user know there is small image somehow
                    if (preset != null)
                        spinner.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }

            BitmapAjaxCallback cb = new BitmapAjaxCallback() {

                @Override
                public void callback(String url, ImageView iv, Bitmap bm,
                        AjaxStatus status) {
                    // On any non-200 status a toast shows the message. The delete icon replaces
                    // the image only when nothing, not even the preset, is shown yet.
                    if (status.getCode() != 200) {
                        Toast.makeText(getActivity(), status.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        if (iv.getDrawable() == null) {
                            iv.setImageResource(android.R.drawable.ic_delete);
                        }

                    } else {
                        iv.setImageBitmap(bm);
                        // Only a successful full load reveals the share button.
                        mShareButton.setVisibility(View.VISIBLE);
                    }
                    spinner.setVisibility(View.GONE);
                }
            };

            // Points the callback at this view, turns on AQuery's file cache, shows the preset
            // while loading and fetches the full URL.
            cb.imageView(imageView).fileCache(true).preset(preset)
                    .url(mImageUrls[position]).animation(-1);
            
            ImageLoader.getInstance().loadImage(imageView, mImageUrls[position]);
            aq.id(imageView).image(cb);
            ((ViewPager) view).addView(imageLayout, 0);

            // The page view is tagged with its position and also returned as the page key, which
            // isViewFromObject compares with equals.
            imageLayout.setTag(Integer.valueOf(position));

            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so restoreState has nothing to restore.
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the slideshow timer so no further ticks run after the fragment is destroyed.
        cancelTimer();
    }

    private void cancelTimer() {
        if (mSlideshowTimer != null)
            mSlideshowTimer.cancel();
    }

    /**
     * Package-private entry point for a single tap: stops any slideshow and flips the bars.
     */
    void onSingleTap() {
        cancelTimer();
        toggleBarsVisibility();
    }
}
