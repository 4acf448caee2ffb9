/*
 * Full-screen camera screen that shows a live preview beneath a chosen overlay image and saves one
 * captured photo, with the overlay drawn on it, as a JPEG. onCreate reads the overlay lists from
 * the launching intent and builds a tappable thumbnail for each one; a tap loads that overlay's
 * full image into the overlay view. The inner surface view owns the camera's lifetime: it opens
 * the camera when the surface appears, sizes and orients the preview when the surface changes, and
 * releases the camera when the surface goes away. The capture button triggers the picture
 * callback, which decodes, rotates, composites and writes the photo to the path from the intent,
 * then finishes with that path as the result.
 */
package com.zalnovio.app.pages.livealbum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class LiveAlbumCameraActivity extends Activity {
	private static final String TAG = "LiveAlbum";
	public static final int REQUEST_TAKE_PICTURE = 2;	
	public static final String EXTRA_THUMBNAILS 	= "THUMBNAILS";
	public static final String EXTRA_NAMES 			= "NAMES";
	public static final String EXTRA_IMAGES 		= "IMAGES";
	public static final String EXTRA_IDS 			= "IDS";
	public static String EXTRA_IMG_URI 				= "ImageUri";
	/**
	 * Non-null only while the surface exists, which is why the capture button and surfaceChanged
	 * check it before use.
	 */
	public Camera mCamera;
	/**
	 * Starts true so the first surfaceChanged stops the preview that surfaceCreated already
	 * started before changing its parameters.
	 */
	boolean isPreviewRunning = true;
	private CameraSurfaceView mSurfaceView = null;
	private AQuery mOverlayImage;
	private String[] mImages;
	/**
	 * Index into mImages of the last tapped overlay; the picture callback uses the overlay view's
	 * current drawable, not this index.
	 */
	private int mSelectedOverlayIndex;
	private String mImgUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mSurfaceView = new CameraSurfaceView(this);
		setContentView(R.layout.live_album_camera_preview);

		final FrameLayout root = (FrameLayout)findViewById(R.id.live_album_camera_preview_root);

		// Index 0 puts the preview beneath every other child of the FrameLayout, so the overlay
		// image and buttons draw on top of it.
		root.addView(mSurfaceView, 0);
		AQuery aq = new AQuery(this, root);

		mOverlayImage = aq.id(R.id.live_album_camera_preview_overlay_image);
		
		Button captureButton = (Button) findViewById(R.id.live_album_preview_button_done);
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (mCamera != null) {
					mCamera.takePicture(null, null, mPicture); 
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.live_album_preview_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		String[] thumbnails = getIntent().getStringArrayExtra(EXTRA_THUMBNAILS);
		String[] names = getIntent().getStringArrayExtra(EXTRA_NAMES);
		mImages = getIntent().getStringArrayExtra(EXTRA_IMAGES);
		int[] ids = getIntent().getIntArrayExtra(EXTRA_IDS);
		
		mImgUri = getIntent().getStringExtra(EXTRA_IMG_URI);

        LinearLayout overaysContainer = (LinearLayout)findViewById(R.id.live_album_everlays_container);
        LayoutInflater inflater = getLayoutInflater();
        // The ids array sets how many thumbnails are built; thumbnails and names are read at the
        // same index, so each needs at least ids.length entries, and mImages needs an entry for
        // every index a thumbnail can select.
        for (int i = 0; i < ids.length; i++) {
        	LinearLayout overlay = (LinearLayout)inflater.inflate(R.layout.live_album_overlay_image, null);
        	AQuery overlayAq = new AQuery(this, overlay);
        	ImageLoader.getInstance().loadImage(overlayAq.id(R.id.live_album_overlay_thumbnail_img).getImageView(), thumbnails[i]);
        	overlayAq.id(R.id.live_album_overlay_thumbnail_txt).text(names[i]);
            // Each listener keeps its own copy of the loop index, so a tap selects the overlay at
            // that thumbnail's position.
            overlay.setOnClickListener(new OverlayClickListener(i));
            overaysContainer.addView(overlay);
        }					
        LayoutApplier.getInstance().applyColors(root);
	}
	
	private class OverlayClickListener implements View.OnClickListener {
		
		private int mIndex = 0;
		
		public OverlayClickListener(int index) {
			mIndex = index;
		}

		@Override
		public void onClick(View v) {
			selectOverlay(mIndex);
		}
	}

	private void selectOverlay(int index) {
		mSelectedOverlayIndex = index;
    	ImageLoader.getInstance().loadImage(mOverlayImage.getImageView(), mImages[mSelectedOverlayIndex]);
	}

	private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		private SurfaceHolder mHolder; 
		/**
		 * Largest width gap, in pixels, for a supported preview size to count as a near match when
		 * there is no exact match.
		 */
		private static final int MIN_WIDTH_DELTA = 100;

		@SuppressWarnings("deprecation")
		public CameraSurfaceView(Context context) {
			super(context);
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Camera preview needs push-buffer surfaces on old Android versions; newer versions
			// ignore this setting.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (mCamera == null) {
				return;
			}
			// The surface width and height are passed in that order, which binds them to
			// getFixedCameraSize's height and width parameters respectively.
			Camera.Size previewSize = getFixedCameraSize(width, height);
			int previewHeight = previewSize.height;
			int previewWidth = previewSize.width;
			if(isPreviewRunning) {
				mCamera.stopPreview();
			}

			Camera.Parameters parameters = mCamera.getParameters();
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// Each rotation sets the preview size in its own order; the display orientation is
			// changed only for ROTATION_0 (90 degrees) and ROTATION_270 (180 degrees), so the
			// other two rotations keep the orientation set earlier.
			if(display.getRotation() == Surface.ROTATION_0)
			{
				parameters.setPreviewSize(previewWidth, previewHeight);                                        
				mCamera.setDisplayOrientation(90);
			}

			if(display.getRotation() == Surface.ROTATION_90)
			{
				parameters.setPreviewSize(previewHeight, previewWidth);                                        
			}

			if(display.getRotation() == Surface.ROTATION_180)
			{
				parameters.setPreviewSize(previewWidth, previewHeight);                 
			}

			if(display.getRotation() == Surface.ROTATION_270)
			{
				parameters.setPreviewSize(previewHeight, previewWidth);                                        
				mCamera.setDisplayOrientation(180);
			}
			
			// Parameters are applied while the preview is stopped; previewCamera then reattaches
			// the holder and restarts the preview.
			mCamera.setParameters(parameters);
			previewCamera();
		}

		/**
		 * Returns an exact width and height match as soon as one is found; otherwise the last size
		 * whose height equals height and whose width is within MIN_WIDTH_DELTA of width; otherwise
		 * the first supported size. Example: with height 720 and width 1280, a listed 1280x720 is
		 * returned at once, while a list holding only 1216x720 and 1920x1080 yields 1216x720,
		 * since the gap of 64 is under 100.
		 */
		private Camera.Size getFixedCameraSize(int height, int width) {		
			List<Camera.Size> sizes  = mCamera.getParameters().getSupportedPreviewSizes();
			Camera.Size candidateSize = null;
			Camera.Size size;
			for (int i = 0; i < sizes.size(); i++) {
				size = sizes.get(i);
				if (Math.abs(width - size.width) < MIN_WIDTH_DELTA && size.height == height) {
					candidateSize = size;
				}
				if (size.width == width && size.height == height) {
					return size;
				}
			}
			if (candidateSize != null) {
				return candidateSize;
			}
			return sizes.get(0);
		}

		public void previewCamera() {
			try {
				// Exceptions are swallowed here, so a failed restart leaves isPreviewRunning at
				// its previous value.
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
				isPreviewRunning = true;
			}
			catch(Exception e) {

			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {		
				// Camera.open() with no arguments opens the first back-facing camera and returns
				// null if there is none; a camera held elsewhere throws a RuntimeException, which
				// is caught below and closes the screen.
				mCamera = Camera.open();                     
				if (mCamera == null) {
					Log.e(TAG, "No camera available");
					finish();
					return;
				}
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();                  
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				Log.e(TAG, "Cannot open camera", e);
				finish();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if(mCamera != null) {    
				// The camera is released when the surface goes away, and the field is cleared so
				// later clicks and surface changes do nothing.
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}    
	}

	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		// Pixel bound passed as both the width and the height limit when the sample size is
		// calculated.
		private static final int MAX_SIZE = 1024;

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass only reads the JPEG's dimensions into options without allocating
			// pixels, so the sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = Utils.Images.calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
			Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);			
			Matrix matrix = new Matrix();
	    	// The photo is always turned 90 degrees, whatever the display rotation; a picture
	    	// decoded as 1024x768 becomes 768x1024.
	    	matrix.postRotate(90);
			Bitmap rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, false);
			decodedBitmap.recycle();
			// The overlay is whatever drawable the overlay view holds at this moment; if no
			// overlay has been selected, the photo is saved without one.
			Drawable imageDrawable = mOverlayImage.getImageView().getDrawable();
			
			if (imageDrawable != null) {
				Bitmap overlay = ImageLoader.getBitmap(imageDrawable);
				Canvas capturedImgCanvas = new Canvas(rotatedBitmap);
				Matrix overlayMatrix = new Matrix();
				int cWidth = rotatedBitmap.getWidth();
				int cHeight = rotatedBitmap.getHeight();		
				int oWidth = overlay.getWidth();
				int oHeight = overlay.getHeight();	

				float scaleX = 1f;			
				float scaleY = 1f;		
				float translateX = 0f;		
				float translateY = 0f;

				// Compares aspect ratios by cross-multiplying: a relatively wider overlay is
				// scaled to the photo's height and centred horizontally, otherwise it is scaled to
				// the width and centred vertically, so it covers the whole photo. Example: for a
				// 768x1024 photo and a 600x600 overlay, 614400 > 460800, so the scale is 1024/600
				// ≈ 1.707 and translateX is (768 - 1024) * 0.5 = -128, cropping 128 pixels from
				// each side.
				if ((oWidth * cHeight) > (cWidth * oHeight)) {
					scaleX = (float)cHeight / oHeight;
					scaleY = scaleX;				
					translateX = (cWidth - oWidth * scaleX) * 0.5f;
				}
				else {
					scaleX = (float)cWidth / oWidth;
					scaleY = scaleX;
					translateY = (cHeight - oHeight * scaleY) * 0.5f;
				}
				overlayMatrix.setScale(scaleX, scaleY);
				overlayMatrix.postTranslate(translateX, translateY);
				capturedImgCanvas.drawBitmap(overlay, overlayMatrix, null);
				overlay.recycle();
			}	
			
			File myImage = new  File(mImgUri);
		
			// A failed open or write is only logged; execution continues and still reports
			// RESULT_OK with the path below.
			try {
				FileOutputStream ostream = new FileOutputStream(myImage);
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
				ostream.flush();
				ostream.close();

			} catch (FileNotFoundException e) {
				Log.d("In Saving File", e + "");
			} catch (IOException e) {
				Log.d("In Saving File", e + "");
			}
			rotatedBitmap.recycle();
			
			Intent intent = new Intent();
			intent.putExtra(EXTRA_IMG_URI,("file://" + mImgUri));
			
			setResult(RESULT_OK, intent);
			finish();
		}
	};

}
