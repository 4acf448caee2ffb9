/*
 * Shows a main image with a strip of filter thumbnails, and renders the tapped filter over the
 * full-size image in a background AsyncTask. setLiveAlbumImage is the entry point. It captures the
 * original pixels once, optionally downloads a watermark to overlay, and builds one thumbnail per
 * FilterData, each rendered by its own FilterApplier from a small center-cropped copy. Filter
 * settings come from the built-in default list or from JSON through parseFilter, which maps a
 * numeric id to a FilterData subclass holding that filter's parameters. Click handlers and tasks
 * share several fields: the selected filter id, the captured original bitmap with its size and
 * pixel array, and the watermark.
 */
package com.zalnovio.app.pages.livealbum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.livealbum.filters.BumpFilter;
import com.zalnovio.app.pages.livealbum.filters.ContourFilter;
import com.zalnovio.app.pages.livealbum.filters.ContrastFilter;
import com.zalnovio.app.pages.livealbum.filters.EdgeFilter;
import com.zalnovio.app.pages.livealbum.filters.EmbossFilter;
import com.zalnovio.app.pages.livealbum.filters.GainFilter;
import com.zalnovio.app.pages.livealbum.filters.GammaFilter;
import com.zalnovio.app.pages.livealbum.filters.GrayscaleFilter;
import com.zalnovio.app.pages.livealbum.filters.InvertFilter;
import com.zalnovio.app.pages.livealbum.filters.SolarizeFilter;
import com.zalnovio.app.pages.livealbum.filters.StampFilter;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;
import com.zalnovio.app.utils.ImageLoader.ImageLoaderCallbackWrapper;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class LiveAlbumPicker extends RelativeLayout {
    /**
     * Id for the unfiltered original. It is also the initial selection, and the value
     * getSelectedFilter reports until a filter finishes rendering on the main image.
     */
    public static final int NO_FILTER = 0;
    
    /**
     * Filter ids 1 to 11. The same numbers are read from a filter's JSON "id", matched in
     * FilterData.getFilterData and switched on in FilterApplier.doInBackground.
     */
    private static final int STAMP = 1;
    private static final int BUMP = 2;
    private static final int CONTOUR = 3;
    private static final int GRAYSCALE = 4;

    private static final int CONTRAST = 5;
    private static final int GAIN = 6;
    private static final int GAMMA = 7;
    private static final int INVERT = 8;
    private static final int EMBOSS = 9;
    private static final int SOLARIZE = 10;
    private static final int EDGE = 11;
    
    /**
     * Thumbnail edge in dp. LiveAlbumUtils.dipTopx converts it to pixels before the square
     * thumbnail bitmap is made.
     */
    private static final int IMAGE_FILTER_SIZE = 64;
    
    /**
     * Filters shown when setLiveAlbumImage receives a null list. The insertion order below is the
     * thumbnail order, after the leading "No filter" entry.
     */
    private static final ArrayList<FilterData> mDefultFilters;
    
    static {
        mDefultFilters = new ArrayList<FilterData>();
        
        // The radius field is not set here, so this default stamp filter keeps radius 0. The black
        // and white colors pass through getColorValue before reaching StampFilter.
        StampFilterData stampFilterData = new StampFilterData(STAMP);
        stampFilterData.mFilterName = "Stamp";
        stampFilterData.mThreshold = 0.46f;
        stampFilterData.mSoftness = 0.58f;
        stampFilterData.mBlack = 0xff2f3333;
        stampFilterData.mWhite = 0xffffffff;
        
        // The three-argument constructor sets only name and repeat count. So Bump runs three times
        // in a row, Grayscale twice, and Solarize and Edge three times each.
        FilterData bumpFilterData = new FilterData(BUMP, "Bump", 3);
        
        ContourFilterData contourFilterData = new ContourFilterData(CONTOUR);
        contourFilterData.mFilterName = "Contour";
        contourFilterData.mLevel = 11;
        contourFilterData.mOffset = 0.44f;
        contourFilterData.mScale = 0.7f;
        
        FilterData greyScaleFilterData = new FilterData(GRAYSCALE, "GrayScale", 2);

        ContrastFilterData contrastFilterData = new ContrastFilterData(CONTRAST);
        contrastFilterData.mFilterName = "Contrast";
        // Stored as hundredths: FilterApplier.getValue turns 148 into brightness 1.48 and 122 into
        // contrast 1.22.
        contrastFilterData.mBrightness = 148;
        contrastFilterData.mContrast = 122;
        
        GainFilterData gainFilterData = new GainFilterData(GAIN);
        gainFilterData.mFilterName = "Gain";
        gainFilterData.mGain = 0.47f;
        gainFilterData.mBias = 0.22f;
        
        GammaFilterData gammaFilterData = new GammaFilterData(GAMMA);
        gammaFilterData.mFilterName = "Gamma";
        gammaFilterData.mGamma = 4.5f;
        
        // A count of 0 has no effect for Invert, because doInBackground applies InvertFilter
        // exactly once without reading the count.
        FilterData invertFilterData = new FilterData(INVERT, "Invert", 0);
        
        EmbossFilterData embossFilterData = new EmbossFilterData(EMBOSS);
        embossFilterData.mFilterName = "Emboss";
        embossFilterData.mAzimuth = 4.24f;
        embossFilterData.mElevation = 0.29f;
        embossFilterData.mBumpHeight = 0.0f;
        
        FilterData solarizeFilterData = new FilterData(SOLARIZE, "Solarize", 3);
        
        FilterData edgeFilterData = new FilterData(EDGE, "Edge", 3);

        mDefultFilters.add(stampFilterData);
        mDefultFilters.add(bumpFilterData);
        mDefultFilters.add(contourFilterData);
        mDefultFilters.add(greyScaleFilterData);
        mDefultFilters.add(contrastFilterData);
        mDefultFilters.add(gainFilterData);
        mDefultFilters.add(gammaFilterData);
        mDefultFilters.add(invertFilterData);
        mDefultFilters.add(embossFilterData);
        mDefultFilters.add(solarizeFilterData);
        mDefultFilters.add(edgeFilterData);
    }
    
    public LiveAlbumPicker(Context context) {
        super(context);
    }

    public LiveAlbumPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LiveAlbumPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The main image as it was before any filter or watermark, captured once by
     * setOriginalImageParams. The "No filter" entry restores it.
     */
    private Bitmap mOrigBitmap;
    private ImageView mMainImage;
    /**
     * Null until the image loader's success callback runs. mWaterMarkData is set before the
     * download starts, so the drawing code checks both fields.
     */
    private Bitmap mWaterMark;
    private ImageWaterMark mWaterMarkData;
    
    private int mSelectedFilter = NO_FILTER;
    
    /**
     * Only the task rendering the main image is kept, so a later selection can cancel it.
     * Thumbnail tasks are not tracked.
     */
    private FilterApplier mCurrentFilterApplier;
    
    /**
     * Size and ARGB pixel array of mOrigBitmap. They stay -1 and null until setOriginalImageParams
     * runs, and are the input for every full-size filter run.
     */
    private int mainImageWidth = -1;
    private int mainImageHeight = -1;
    private int[] originalColors = null;
    
    /**
     * Looks up live_album_image, live_album_image_filters_container and live_album_filters with
     * findViewById, so those views must already be inflated inside this layout. A null filtersData
     * shows the default filters; an empty list hides the strip.
     */
    public void setLiveAlbumImage(final Bitmap bitmap, ArrayList<FilterData> filtersData, final ImageWaterMark waterMark) {
        mMainImage = (ImageView)findViewById(R.id.live_album_image);
        mMainImage.setImageBitmap(bitmap);
        // Must run right after the plain bitmap is set and before any watermark is drawn, so the
        // captured original and its pixel array never contain the watermark.
        setOriginalImageParams();
        
        // The watermark is set up only when one is given and its URL is not blank. Otherwise
        // mWaterMarkData stays null and no overlay is ever drawn.
        if (waterMark != null &&
                Utils.Strings.isBlankString(waterMark.getImageUrl()) == false) {
            mWaterMarkData = waterMark;
            ImageView iv = new ImageView(getContext());
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            new AQuery(iv);
            ImageLoader.getInstance().loadImage(iv, mWaterMarkData.getImageUrl(), new ImageLoaderCallbackWrapper() {
                         @Override
                         public void success(String imageUrl, ImageView imageView,
                         final Bitmap bitmapLogo, int size) {
                            mWaterMark = bitmapLogo;
                            // If no filter has been rendered yet, the mark goes on the plain
                            // bitmap. Otherwise it goes on the current drawable, which holds the
                            // filtered pixels, so a filter that finished before the download keeps
                            // its look.
                            mMainImage.setImageBitmap(
                                    addWaterMark(mSelectedFilter == NO_FILTER ? bitmap : LiveAlbumUtils.drawableToBitmap(mMainImage.getDrawable()), mWaterMark, 
                                            waterMark.getTop(), 
                                            waterMark.getLeft()));
                         }
            });
        }
        
        if (filtersData != null && filtersData.isEmpty() == true) {
            findViewById(R.id.live_album_image_filters_container).setVisibility(View.GONE);
        } else {
            int size = LiveAlbumUtils.dipTopx(IMAGE_FILTER_SIZE, getContext());
            // A center-cropped square of size×size pixels. Each thumbnail task then filters a
            // small pixel array instead of the full image.
            Bitmap scaled = getRoundedCornerBitmap(bitmap, size, size, true);
            addFilters(filtersData == null ? mDefultFilters : filtersData, scaled, size, (ViewGroup)findViewById(R.id.live_album_filters));
        }
    }
    /**
     * Adds one tappable thumbnail view per entry to container. The local width, height and
     * originalColors describe the small thumbnail and shadow the fields of the same names, which
     * describe the full-size original.
     */
    private void addFilters(ArrayList<FilterData> filtersData, final Bitmap bitmap, int imageSize, ViewGroup container) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] originalColors = LiveAlbumUtils.bitmapToIntArray(bitmap);
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View filterContainer = inflater.inflate(R.layout.live_album_filter_image, container, false);
        ImageView filterImage = (ImageView)filterContainer.findViewById(R.id.live_album_filter_image_filter_image);
        TextView filterName = (TextView)filterContainer.findViewById(R.id.live_album_filter_image_filter_name);
        // The first entry is always "No filter" and shows the unfiltered thumbnail.
        filterName.setText("No filter");
        filterImage.setImageBitmap(bitmap);
        container.addView(filterContainer);
            
        filterImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a filter is shown, this restores mOrigBitmap and re-adds the watermark if
                // it has loaded. When nothing is selected, the tap does nothing.
                if (mSelectedFilter != NO_FILTER) {
                    setOriginalImageParams();
                    mSelectedFilter = NO_FILTER;
                    mMainImage.setImageBitmap(mWaterMark != null && mWaterMarkData != null ? addWaterMark(mOrigBitmap, mWaterMark, mWaterMarkData.getTop(), mWaterMarkData.getLeft()) : mOrigBitmap);
                }
            }
        });
        
        for (final FilterData filter : filtersData) {
            // Null entries get no view.
            if (filter != null) {
                View view = inflater.inflate(R.layout.live_album_filter_image, container, false);
                filterImage = (ImageView)view.findViewById(R.id.live_album_filter_image_filter_image);
                filterName = (TextView)view.findViewById(R.id.live_album_filter_image_filter_name);
                filterName.setText(filter.getFilterName());
                filterImage.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // mSelectedFilter changes only in onPostExecute, so this compares against
                        // the filter last rendered on the main image. Tapping the filter already
                        // shown does nothing.
                        if (mSelectedFilter != filter.getFilterId()) {
                            setOriginalImageParams();
                            // Cancels an earlier main-image task that is still pending or running,
                            // so an older selection does not reach onPostExecute after this one.
                            cancelCurrnetFilterApplier();
                            // Uses the field pixel array and the main image size, not the
                            // thumbnail locals shadowing them here.
                            mCurrentFilterApplier = new FilterApplier(mMainImage, LiveAlbumPicker.this.originalColors, filter);
                            mCurrentFilterApplier.execute(mainImageWidth, 
                                    mainImageHeight, filter.getFilterId());
                        }
                    }
                    
                });
                // Renders this entry's preview from the small pixel array at thumbnail size. The
                // view is added right away, and setModifyView fills in the image when the task
                // completes.
                FilterApplier filterApplier = new FilterApplier(filterImage, originalColors, filter);
                filterApplier.execute(width, height, filter.getFilterId());
                container.addView(view);
            }
        }
        
    }

    /**
     * One-time capture: only a call made while mOrigBitmap is null copies the main image's
     * drawable, size and pixels. Later calls, made on every tap, do nothing. mMainImage must be
     * set and hold a drawable.
     */
    private void setOriginalImageParams() {
        if (mOrigBitmap == null) {
            mOrigBitmap = LiveAlbumUtils.drawableToBitmap(mMainImage.getDrawable());
            mainImageWidth = mOrigBitmap.getWidth();
            mainImageHeight = mOrigBitmap.getHeight();
            originalColors = LiveAlbumUtils.bitmapToIntArray(mOrigBitmap);
        }
    }
    
    /**
     * Cancels the tracked main-image task only if it is pending or running; a null or finished
     * task is left alone. cancel(true) may interrupt the background thread.
     */
    public void cancelCurrnetFilterApplier() {
        if (mCurrentFilterApplier != null) {
            AsyncTask.Status status = mCurrentFilterApplier.getStatus();
            if (status == AsyncTask.Status.PENDING || status == AsyncTask.Status.RUNNING) {
                mCurrentFilterApplier.cancel(true);
            }
        }
    }
    
    
    /**
     * Draws the bitmap into a new bitmap of destWidth x destHeight,
     * optionally cropping the source around its center to keep the aspect ratio.
     * @param bitmap
     * @param destWidth
     * @param destHeight
     * @return the new bitmap, or null when a size is not positive
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float destWidth, float destHeight, boolean crop) {
        Bitmap output;
        if (destWidth <= 0 || destHeight <= 0) {
            output = null;
        } else {
            // The casts truncate fractional sizes, so 63.9 becomes 63.
            output = Bitmap.createBitmap((int)destWidth, (int)destHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // With crop off, srcRect stays null, so drawBitmap scales the whole source into
            // destRect and stretches it when the aspect ratios differ.
            Rect srcRect = null;
            Rect destRect = new Rect(0, 0, (int)destWidth, (int)destHeight);

            // Clears the new bitmap to fully transparent before drawing.
            canvas.drawARGB(0, 0, 0, 0);

            if (crop) {
                srcRect = new Rect();
                final float srcWidth = bitmap.getWidth();
                final float srcHeight = bitmap.getHeight();
                
                // srcRatio is source pixels per destination pixel horizontally, and destRatio the
                // same vertically. The axis with the larger ratio has extra pixels and is trimmed,
                // so both axes use the smaller ratio.
                float srcRatio = srcWidth / destWidth;
                float destRatio = srcHeight / destHeight;
                
                float newSrcHeight;
                float newSrcWidth;
                
                // Example: a 200×100 source into 64×64 gives ratios 3.125 and 1.5625. The height
                // is kept, and the width becomes 64 × 1.5625 = 100. The centered source rectangle
                // is then (50, 0, 150, 100).
                if (srcRatio > destRatio) {
                    newSrcHeight = srcHeight;
                    newSrcWidth = destWidth * destRatio;
                } else {
                    newSrcWidth = srcWidth;
                    newSrcHeight = destHeight * srcRatio;
                }
                
                RectF srcRectf = new RectF(srcWidth / 2 - newSrcWidth / 2, srcHeight / 2 - newSrcHeight / 2, srcWidth / 2 + newSrcWidth / 2, srcHeight / 2 + newSrcHeight / 2);
                // Rounds each float edge to the nearest integer into srcRect.
                srcRectf.round(srcRect);
            }

            canvas.drawBitmap(bitmap, srcRect, destRect, null);

        }
        
        return output;
    }
    
    /**
     * Wraps the filtered ARGB pixels (row stride = width) in a new bitmap and shows it. Only the
     * main image, recognized by its view id, gets the watermark, so thumbnails stay unmarked.
     * modifiedColors must hold at least width×height entries.
     */
    private void setModifyView(final int[] modifiedColors, int width, int height, ImageView view) {
        // Drawing is suppressed while the bitmap is swapped. It is then re-enabled, and
        // postInvalidate schedules a redraw.
        view.setWillNotDraw(true);
        final Bitmap modifiedBitmap = Bitmap.createBitmap(modifiedColors, 0, width, width, height, Bitmap.Config.ARGB_8888);
        if (view.getId() == mMainImage.getId() && mWaterMarkData != null && mWaterMark != null) {
            view.setImageBitmap(addWaterMark(modifiedBitmap, mWaterMark, mWaterMarkData.getTop(), mWaterMarkData.getLeft()));
        } else {
            view.setImageBitmap(modifiedBitmap);            
        }
        view.setWillNotDraw(false);
        view.postInvalidate();
    }

    /**
     * Returns a new bitmap with the watermark drawn at (left, top). If that offset lies past the
     * right or bottom edge, the main bitmap itself is returned. Neither input bitmap is modified.
     */
    private Bitmap addWaterMark(Bitmap mainBitmap, Bitmap waterMarkBitmap, int top, int left) {
        Bitmap result;
        if (mainBitmap.getWidth() < left || mainBitmap.getHeight() < top) {
            result = mainBitmap;
        } else {
            int mainWidth = mainBitmap.getWidth();
            int mainHeight = mainBitmap.getHeight();
            
            // Copy of the main bitmap in the same config, so the overlay never touches the source
            // bitmap.
            result = Bitmap.createBitmap(mainWidth, mainHeight, mainBitmap.getConfig());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            Canvas c = new Canvas(result);
            c.drawBitmap(mainBitmap, 0, 0, paint);
            
            Matrix matrix = new Matrix();
            // If the mark at full size would run past the right or bottom edge, it is scaled
            // uniformly to one tenth of the main height. Example: a 400×300 image with a 100×50
            // mark at left 350. Since 350 + 100 > 400, scale = 300 × 0.1 / 50 = 0.6, and the mark
            // is drawn 60×30 from x 350.
            if(mainBitmap.getWidth() < left + waterMarkBitmap.getWidth() ||
                        mainBitmap.getHeight() < top + waterMarkBitmap.getHeight()) {
                final float scale = (float)(mainHeight * .1 / waterMarkBitmap.getHeight());
                matrix.postScale(scale, scale);
                
                RectF r = new RectF(0, 0, waterMarkBitmap.getWidth(), waterMarkBitmap.getHeight());
                matrix.mapRect(r);
            }
            // The translate comes after the scale, so the offset is applied in unscaled pixels.
            matrix.postTranslate(left, top);
            c.drawBitmap(waterMarkBitmap, matrix, paint);
        }
        return result;
    }
    
    /**
     * Runs one filter over an ARGB pixel array off the main thread and shows the result in the
     * given ImageView. execute takes width, height and filter id, in that order. PROGRESS_START
     * and PROGRESS_END show and dismiss a progress dialog; each instance, thumbnail tasks
     * included, opens its own.
     */
    private class FilterApplier extends AsyncTask<Integer, Integer, int[]> {
        private static final int PROGRESS_START = 0;
        private static final int PROGRESS_END = 1;
        private int mWidth;
        private int mHeight;
        private int[] mOriginalColor;
        private ImageView mImageView;
        private int mFilterType;
        private FilterData mFilterData;
        
        /**
         * Created when START is handled and dismissed when END is handled, both on the main
         * thread.
         */
        ProgressDialog mProgressDialog;

        public FilterApplier(ImageView image, int[] originalColors, FilterData filterData) {
            mImageView = image;
            mOriginalColor = originalColors;
            mFilterData = filterData;
        }

        @Override
        protected int[] doInBackground(Integer... params) {
            // Read only by the filters that repeat: Grayscale, Bump, Solarize and Edge.
            int applyTimes = mFilterData.getApplyTimes();
            mWidth = params[0];
            mHeight = params[1];
            mFilterType = params[2];
            
            // Starts as the original array. For NO_FILTER, an unknown id or a repeating filter
            // with count 0, that same array is returned unchanged.
            int[] filterColor = mOriginalColor;
            // Hands START to onProgressUpdate on the main thread, so the dialog appears while
            // filtering runs.
            publishProgress(PROGRESS_START);

            switch (mFilterType) {
                case NO_FILTER:
                    filterColor = mOriginalColor;
                    break;
                case CONTRAST:
                    ContrastFilter contrastFilter = new ContrastFilter();
                    // This cast needs a ContrastFilterData for id CONTRAST, as getFilterData and
                    // the defaults build. A base FilterData with this id would throw
                    // ClassCastException, and the other parametric cases cast the same way.
                    ContrastFilterData contrastFilterData = (ContrastFilterData)mFilterData;
                    contrastFilter.setBrightness(getValue(contrastFilterData.mBrightness));
                    contrastFilter.setContrast(getValue(contrastFilterData.mContrast));
                    filterColor = contrastFilter.filter(mOriginalColor, mWidth, mHeight);
                    break;
                case GRAYSCALE:
                    GrayscaleFilter grayscaleFilter = new GrayscaleFilter();
                    // Each pass filters the previous pass's output, starting from the original
                    // pixels. With applyTimes 2, grayscale is applied to an already grayscale
                    // result.
                    for(int i = 0; i < applyTimes; i++) {
                        filterColor = grayscaleFilter.filter(filterColor, mWidth, mHeight);
                    }
                    break;
                case CONTOUR:
                    ContourFilter contourFilter = new ContourFilter();
                    ContourFilterData contourFilterData = (ContourFilterData)mFilterData;
                    contourFilter.setLevels(contourFilterData.mLevel);
                    contourFilter.setOffset(contourFilterData.mOffset);
                    contourFilter.setScale(contourFilterData.mScale);
                    
                    // Parametric filters run once on the original pixels and ignore applyTimes.
                    filterColor = contourFilter.filter(mOriginalColor, mWidth, mHeight);
                    break;
                case STAMP:
                    StampFilter stampFilter = new StampFilter();
                    StampFilterData stampFilterData = (StampFilterData)mFilterData;
                    stampFilter.setRadius(stampFilterData.mRaiuds);
                    stampFilter.setThreshold(stampFilterData.mThreshold);
                    stampFilter.setSoftness(stampFilterData.mSoftness);
                    stampFilter.setBlack(getColorValue(stampFilterData.mBlack));
                    stampFilter.setWhite(getColorValue(stampFilterData.mWhite));
                    
                    filterColor = stampFilter.filter(mOriginalColor, mWidth, mHeight);
                    break;
                case BUMP:
                    BumpFilter bumpFilter = new BumpFilter();
                    for(int i = 0; i < applyTimes; i++) {
                        filterColor = bumpFilter. filter(filterColor, mWidth, mHeight);
                    }
                    break;
                case GAIN:
                    GainFilter gainFilter = new GainFilter();
                    GainFilterData gainFilterData = (GainFilterData)mFilterData;
                    gainFilter.setGain(gainFilterData.mGain);
                    gainFilter.setBias(gainFilterData.mBias);
                    
                    filterColor = gainFilter.filter(mOriginalColor, mWidth, mHeight);
                    break;
                case GAMMA:
                    GammaFilter gammaFilter = new GammaFilter();
                    GammaFilterData gammaFilterData = (GammaFilterData)mFilterData;
                    gammaFilter.setGamma(gammaFilterData.mGamma);
                    
                    filterColor = gammaFilter.filter(mOriginalColor, mWidth, mHeight);
                    break;
                case INVERT:
                    InvertFilter invertFilter = new InvertFilter();
                    // Applied once, whatever applyTimes holds.
                    filterColor = invertFilter.filter(filterColor, mWidth, mHeight);
                    break;
                case EMBOSS:
                    EmbossFilter embossFilter = new EmbossFilter();
                    EmbossFilterData embossFilterData = (EmbossFilterData)mFilterData;
                    embossFilter.setAzimuth(embossFilterData.mAzimuth);
                    embossFilter.setElevation(embossFilterData.mElevation);
                    embossFilter.setBumpHeight(embossFilterData.mBumpHeight);
                    
                    filterColor = embossFilter.filter(mOriginalColor, mWidth, mHeight);
                    break;
                case SOLARIZE:
                    SolarizeFilter solarizeFilter = new SolarizeFilter();
                    for(int i = 0; i < applyTimes; i++) {
                        filterColor = solarizeFilter.filter(filterColor, mWidth, mHeight);
                    }
                    break;
                case EDGE:
                    EdgeFilter edgeFilter = new EdgeFilter();
                    for(int i = 0; i < applyTimes; i++) {
                        filterColor = edgeFilter.filter(filterColor, mWidth, mHeight);
                    }
                    break;
            }

            // END reaches onProgressUpdate, which dismisses this task's dialog.
            publishProgress(PROGRESS_END);
            return filterColor;
        }

        @Override
        protected void onPostExecute(int[] result) {
            super.onPostExecute(result);
            setModifyView(result, mWidth, mHeight, mImageView);
            if (mImageView == mMainImage) {
                mSelectedFilter = mFilterType;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // START shows an indeterminate dialog. Cancelling it with the back key cancels this
            // task too.
            if (values[0] == PROGRESS_START) {
                mProgressDialog = ProgressDialog.show(getContext(), 
                        null, "wait..", true, false);
                // show(..., false) created it non-cancelable; this re-enables the back key, while
                // touches outside still do not dismiss it.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Status status = FilterApplier.this.getStatus();
                        if (status == Status.PENDING || status == Status.RUNNING) {
                            FilterApplier.this.cancel(true);
                        }
                    }
                });
            } else if (values[0] == PROGRESS_END) {
                mProgressDialog.dismiss();
            } 
        }
        
        /**
         * Converts an integer stored in hundredths to a float: 148 becomes 1.48, and 0 stays 0.0.
         */
        private float getValue(int i) {
            return ( float)i / 100.0f;
        }
        
        /**
         * Subtracts 1 << 24 (16777216), which lowers the top byte by one for these values. For
         * example, 0xffffffff becomes 0xfeffffff, and 0xff2f3333 becomes 0xfe2f3333.
         */
        private int getColorValue(int colorValue) {
            return colorValue - (1 << 24);
        }
    }
    
    /**
     * Id of the filter last rendered on the main image, or NO_FILTER after a restore.
     */
    public int getSelectedFilter() {
        return mSelectedFilter;
    }
    
    /**
     * Returns what the main image currently shows, including any filter and watermark. Calling it
     * before setLiveAlbumImage fails with NullPointerException, because mMainImage is still null.
     */
    public Bitmap getselectedBitmap() {
        return LiveAlbumUtils.drawableToBitmap(mMainImage.getDrawable());
    }
    
    /**
     * Overlay settings: the image URL and the pixel offsets of the watermark's top-left corner
     * within the main bitmap.
     */
    public static class ImageWaterMark {
        private static final String KEY_URL = "url";
        private static final String KEY_LOCATION = "location";
        private static final String KEY_TOP_POINT = "top";
        private static final String KEY_LEFT_POINT = "left";
        
        private String mImageUrl;
        private int mTop;
        private int mLeft;
        
        public ImageWaterMark(String imageUrl, int top, int left) {
            mImageUrl = imageUrl;
            mTop = top;
            mLeft = left;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public int getTop() {
            return mTop;
        }

        public int getLeft() {
            return mLeft;
        }
    }
    
    /**
     * Reads {"url": ..., "location": {"top": ..., "left": ...}}. It returns null when data or
     * location is missing; an absent top or left defaults to 0 through optInt.
     */
    public static ImageWaterMark parseWaterMark(JSONObject data) {
        ImageWaterMark result;
        if (data != null) {
            String imgUrl = data.optString(ImageWaterMark.KEY_URL);
            JSONObject location = data.optJSONObject(ImageWaterMark.KEY_LOCATION);
            if (location != null) {
                int top = location.optInt(ImageWaterMark.KEY_TOP_POINT);
                int left = location.optInt(ImageWaterMark.KEY_LEFT_POINT);
                
                result = new ImageWaterMark(imgUrl, top, left);
            } else {
                result = null;
            }
        } else { result = null;}
        
        return result;
    }
    
    /**
     * data must not be null. A missing id defaults to -1, which is unsupported, so it yields null
     * like any unknown id. Otherwise a new object of the matching class is filled by parseData.
     */
    public static FilterData parseFilter(JSONObject data) {
        FilterData result;
        int filterId = data.optInt(FilterData.KEY_ID, -1);
        result = FilterData.getFilterData(filterId);
        if (result != null) {
            result.parseData(data);
        }
        
        return result;
    }
    
    /**
     * Settings shared by all filters: id, display name and repeat count. Subclasses override
     * parseParams to read their own parameters from the same JSON "params" object.
     */
    public static class FilterData {
        private static final String KEY_ID = "id";
        private static final String KEY_FILTER_NAME = "name";
        private static final String KEY_PARAMS = "params";
        private static final String KEY_APPLY_TIMES = "applyTimes";
        
        protected String mFilterName;
        private int mFilterId;
        private int mApplyTimes;
        
        /**
         * Holds all eleven ids, 1 to 11. NO_FILTER is absent, so id 0 never parses into a filter.
         */
        static final HashSet<Integer> sSupportedFilters = new HashSet<Integer>();
        
        static {
            sSupportedFilters.add(LiveAlbumPicker.BUMP);
            sSupportedFilters.add(LiveAlbumPicker.CONTOUR);
            sSupportedFilters.add(LiveAlbumPicker.GRAYSCALE);
            sSupportedFilters.add(LiveAlbumPicker.GAIN);
            sSupportedFilters.add(LiveAlbumPicker.GAMMA);
            sSupportedFilters.add(LiveAlbumPicker.INVERT);
            sSupportedFilters.add(LiveAlbumPicker.EMBOSS);
            sSupportedFilters.add(LiveAlbumPicker.SOLARIZE);
            sSupportedFilters.add(LiveAlbumPicker.EDGE);
            sSupportedFilters.add(LiveAlbumPicker.CONTRAST);
            sSupportedFilters.add(LiveAlbumPicker.STAMP);
        }
        
        /**
         * Six ids get a parameter subclass; the other supported ids get a base FilterData, which
         * carries only applyTimes. The result has no name or parameters until parseData fills
         * them.
         */
        public static FilterData getFilterData(int filterId) {
            FilterData filterData;
            if (sSupportedFilters.contains(filterId) == false) {
                filterData = null;
            } else {
                switch (filterId) {
                    case STAMP:
                        filterData = new StampFilterData(filterId);
                        break;
                    case CONTOUR:
                        filterData = new ContourFilterData(filterId);
                        break;
                    case GAIN:
                        filterData = new GainFilterData(filterId);
                        break;
                    case GAMMA:
                        filterData = new GammaFilterData(filterId);
                        break;
                    case EMBOSS:
                        filterData = new EmbossFilterData(filterId);
                        break;
                    case CONTRAST:
                        filterData = new ContrastFilterData(filterId);
                        break;
                    default:
                        filterData = new FilterData(filterId);
                }
            }
            
            return filterData;
        }
        
        public int getApplyTimes() {
            return mApplyTimes;
        }
        
        public FilterData(int filterId) {
            mFilterId = filterId;
        }
        
        public FilterData(int filterId, String filterName, int applyTimes) {
            this(filterId);
            mFilterName = filterName;
            mApplyTimes = applyTimes;
        }

        public int getFilterId() {
            return mFilterId;
        }

        public String getFilterName() {
            return mFilterName;
        }

        public void parseData(JSONObject data) {
            // The name comes from "name". "params" is optional; without it parseParams never runs,
            // and numeric fields keep their Java default of 0.
            mFilterName = data.optString(KEY_FILTER_NAME);
            JSONObject params = data.optJSONObject(KEY_PARAMS);
            
            if (params != null) {
                parseParams(params);
            }
        }
        /**
         * Subclasses override this without calling it, so the parsed applyTimes is set only on
         * base FilterData objects, which are the only ones doInBackground repeats.
         */
        protected void parseParams(JSONObject params) {
            mApplyTimes = params.optInt(KEY_APPLY_TIMES);
        }
    }
    
    public static class ContrastFilterData extends FilterData {
        private static final String KEY_BRIGHTNESS = "brightness";
        private static final String KEY_CONTRAST = "contrast";
        private int mBrightness;
        private int mContrast;
        
        public ContrastFilterData(int filterId) {
            super(filterId);
        }
        
        @Override
        protected void parseParams(JSONObject params) {
            // Both are hundredths that getValue divides by 100 later; a missing key gives 0.
            mBrightness = params.optInt(KEY_BRIGHTNESS);
            mContrast = params.optInt(KEY_CONTRAST);
        }
    }
    
    public static class StampFilterData extends FilterData {
        private static final String KEY_RADIUS = "radius";
        private static final String KEY_THRESHOLD = "threshold";
        private static final String KEY_SOFTNESS = "softness";
        private static final String KEY_BLACK_COLOR = "black";
        private static final String KEY_WHITH_COLOR = "white";
        
        protected int mRaiuds;
        protected float mThreshold;
        protected float mSoftness;
        protected int mBlack;
        protected int mWhite;

        public StampFilterData(int filterId) {
            super(filterId);
        }
        
        @Override
        protected void parseParams(JSONObject params) {
            // A missing threshold or softness becomes NaN through optDouble. A missing radius or
            // color becomes 0. The colors are ARGB ints passed through getColorValue before use.
            mRaiuds = params.optInt(KEY_RADIUS);
            mThreshold = (float)params.optDouble(KEY_THRESHOLD);
            mSoftness = (float)params.optDouble(KEY_SOFTNESS);
            mBlack = params.optInt(KEY_BLACK_COLOR);
            mWhite = params.optInt(KEY_WHITH_COLOR);
        }

        /**
         * @return the threshold
         */
        public float getThreshold() {
            return mThreshold;
        }

        /**
         * @return the softness
         */
        public float getSoftness() {
            return mSoftness;
        }

        /**
         * @return the black
         */
        public int getBlack() {
            return mBlack;
        }

        /**
         * @return the white
         */
        public int getWhite() {
            return mWhite;
        }
    }
    
    public static class ContourFilterData extends FilterData {
        private static final String KEY_LEVEL = "level";
        private static final String KEY_OFFSET = "offset";
        private static final String KEY_SCALE = "scale";
        
        private int mLevel;
        private float mOffset;
        private float mScale;

        public ContourFilterData(int filterId) {
            super(filterId);
        }
        
        @Override
        protected void parseParams(JSONObject params) {
            // A missing level becomes 0; a missing offset or scale becomes NaN through optDouble.
            mLevel = params.optInt(KEY_LEVEL);
            mOffset = (float)params.optDouble(KEY_OFFSET);
            mScale = (float)params.optDouble(KEY_SCALE);
        }
    }
    
    public static class GainFilterData extends FilterData {
        private static final String KEY_GAIN = "gain";
        private static final String KEY_BIAS = "bias";
        
        private float mGain;
        private float mBias;

        public GainFilterData(int filterId) {
            super(filterId);
        }
        
        @Override
        protected void parseParams(JSONObject params) {
            // A missing gain or bias becomes NaN through optDouble.
            mGain = (float)params.optDouble(KEY_GAIN);
            mBias = (float)params.optDouble(KEY_BIAS);
        }
    }
    
    public static class GammaFilterData extends FilterData {
        private static final String KEY_GAMMA = "gamma";
        
        private float mGamma;

        public GammaFilterData(int filterId) {
            super(filterId);
        }
        
        @Override
        protected void parseParams(JSONObject params) {
            // A missing gamma becomes NaN through optDouble.
            mGamma = (float)params.optDouble(KEY_GAMMA);
        }
    }
    
    public static class EmbossFilterData extends FilterData {
        private static final String KEY_AZIMUTH = "azimuth";
        private static final String KEY_ELEVATION = "elevation";
        private static final String KEY_BUMP_HEIGHT = "bumgHeight";
        
        private float mAzimuth;
        private float mElevation;
        private float mBumpHeight;

        public EmbossFilterData(int filterId) {
            super(filterId);
        }
        
        @Override
        protected void parseParams(JSONObject params) {
            // Each value is read under the key named by its constant. A missing key gives NaN
            // through optDouble.
            mAzimuth = (float)params.optDouble(KEY_AZIMUTH);
            mElevation = (float)params.optDouble(KEY_ELEVATION);
            mBumpHeight = (float)params.optDouble(KEY_BUMP_HEIGHT);
        }
    }
    
    public static class OilFilterData extends FilterData {
        private static final String KEY_LEVEL = "level";
        private static final String KEY_RANGE = "range";
        
        private int mLevel;
        private int mRange;

        public OilFilterData(int filterId) {
            super(filterId);
        }
        
        @Override
        protected void parseParams(JSONObject params) {
            // A missing level or range becomes 0 through optInt.
            mLevel = params.optInt(KEY_LEVEL);
            mRange = params.optInt(KEY_RANGE);
        }
    }
}
