/*
 * Loads images into ImageViews and picks a path from the source string. URLs ending in .svg,
 * checked case-insensitively, are downloaded once by SVGWorkerTask, turned into a white silhouette
 * bitmap, kept in a static LRU cache and handed to every request waiting on that URL. Other URLs
 * go to Glide. Integer resource ids are set directly when their type is drawable, and are
 * otherwise parsed as SVG on a background task. Pending SVG requests are grouped per URL in a
 * static map: loadSvg creates the entry and notifyRequests removes it once the download ends, and
 * both do this under the map's monitor.
 */
package com.zalnovio.app.utils.ImageLoader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.SyncHttpRequest;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Implements Singleton pattern
 *
 */
public class ImageLoader {

	public static final String EXTENSION_SVG = ".svg";
	public static final String EXTENSION_GIF = ".gif";
	public static final String TAG = "ImageLoader";
	private static ImageLoader mInstance = null;

	/**
	 * 
	 * Implement this interface in case if the callback after loading image is required
	 * 
	 *
	 */
	public interface ImageLoaderCallback {

		/**
		 * Status passed to success for cache hits and Glide loads; the SVG download path passes
		 * the HTTP status it read, which is 200 whenever a bitmap exists.
		 */
		static final int STATUS_OK = 200;

		/**
		 * Call in case of success
		 * 
		 * @param imageUrl
		 * @param imageView
		 * @param bitmap
		 * @param statusCode
		 */
		void success(String imageUrl, ImageView imageView, Bitmap bitmap, int statusCode);

		/**
		 * Call in case of error
		 * 
		 * @param exception
		 * @param errorDrawable
		 */
		void fail(Exception exception, Drawable errorDrawable);
	}

	/**
	 * One caller waiting for an SVG URL. The view and callback are held weakly, so a queued
	 * request does not keep them reachable, and either getter returns null once its referent is
	 * collected.
	 */
	private class ImageLoadingRequest {
		
		private final WeakReference<ImageView> mImageView;
		private final WeakReference<ImageLoaderCallback> mCallback;
		
		public ImageLoadingRequest(ImageView imageView, ImageLoaderCallback callback){
			if (imageView != null){
				this.mImageView = new WeakReference<ImageView>(imageView);
			} else {
				this.mImageView = null;
			}
			
			if (callback != null){
				this.mCallback = new WeakReference<ImageLoaderCallback>(callback);
			} else {
				this.mCallback = null;
			}
		}

		public ImageView getImageView() {
			return (mImageView != null && mImageView.get() != null)? mImageView.get() : null;
		}

		public ImageLoaderCallback getCallback() {
			return (mCallback != null && mCallback.get() != null)? mCallback.get() : null;
		}		
	} 
	
	/**
	 * Shared by all callers of the singleton and written from background tasks, so every access
	 * locks on the cache object; capacity and sizeOf are both in kilobytes.
	 */
	private static final LruCache<String, Bitmap> mSVGCache;   
    /**
     * Maps an SVG URL to the requests waiting for it; a present key means a download for that URL
     * is already running.
     */
    private static final Map<String, List<ImageLoadingRequest>> mRequestsList;

	static {
		
	    // Heap limit in kilobytes; the cache gets one eighth, e.g. a 256 MB limit is 262144 KB,
	    // giving a 32768 KB cache.
	    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

	    final int cacheSize = maxMemory / 8;		
		
		mSVGCache = new LruCache<String, Bitmap>(cacheSize) {
			
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	        	// getByteCount exists from API 12; e.g. a 100x100 ARGB_8888 bitmap is 40000 bytes,
	        	// counted as 39 KB. Older versions fall back to the pixel count.
	        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
	     	  	  
	        		return bitmap.getByteCount() / 1024;
	        		
	        	} else {
	        		
	        		return bitmap.getWidth() * bitmap.getHeight();
	        	}
	        }
	    };
	    
	    mRequestsList = new HashMap<String, List<ImageLoadingRequest>>();
	}

	private ImageLoader() {
	}

	/**
	 * Gets singleton instance
	 * 
	 * @return {@link ImageLoader} instance
	 */
	public static ImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}

	/**
	 * Loads image into the image view.
	 * 
	 * @param imageView
	 * @param imageUrl
	 */
	public void loadImage(ImageView imageView, String imageUrl) {
		// -1 means no placeholder was chosen; the callback path replaces it with
		// Utils.UI.PHOTO_PLACEHOLDER_ICON_ID.
		loadImage(imageView, imageUrl, null, -1);
	}

	/**
	 * Loads image into the image view.
	 * 
	 * @param imageView
	 * @param imageUrl
	 * @param placeHolderID
	 */
	public void loadImage(ImageView imageView, String imageUrl,
			int placeHolderID) {
		loadImage(imageView, imageUrl, null, placeHolderID);
	}

	/**
	 * Loads image into the image view.
	 * 
	 * @param imageView
	 * @param imageUrl
	 * @param callback
	 */
	public void loadImage(ImageView imageView, String imageUrl,
			ImageLoaderCallback callback) {
		loadImage(imageView, imageUrl, callback, -1);
	}

	/**
	 * Loads image into the image view.
	 * 
	 * @param imageView
	 * @param imageUrl
	 * @param placeHolderID
	 * @param callback
	 */
	public void loadImage(ImageView imageView, String imageUrl,
			int placeHolderID, ImageLoaderCallback callback) {
		loadImage(imageView, imageUrl, callback, placeHolderID);
	}

	/**
	 * Works with plain BitmapDrawable and Glide's GlideBitmapDrawable; a null drawable or any
	 * other drawable type gives null.
	 */
	public static Bitmap getBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable != null) {

			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else if (drawable instanceof GlideBitmapDrawable) {
				bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
			}
		}

		return bitmap;
	}
	
	public void loadImage(ImageView imageView, int image) {
		// Defaults siluet to true, so non-drawable resources are shown as white silhouettes.
		loadImage(imageView, image, true);
	}	

	public void loadImage(ImageView imageView, int image, boolean siluet) {
		
		if (imageView == null){
			return;
		}
		
    	// Only the type name decides: "drawable" is set synchronously, and any other type is
    	// parsed as SVG off the main thread.
    	final String imageResourceType = imageView.getResources().getResourceTypeName(image);
    	
    	if ("drawable".equalsIgnoreCase(imageResourceType)){
    	
    		imageView.setImageResource(image);
    		
    	} else {
			
			final SVGResourceLoader svgResourceLoader = 
					new SVGResourceLoader(imageView, siluet);
			
			startAsyncTaskInParallel(svgResourceLoader, image);
		}
	}
	
	/**
	 * Gets bitmap from in-memory image cache
	 * 
	 * @param key Bitmap key
	 * @return Loaded bitmap or null, if not found
	 */
	private Bitmap getBitmapFromMemCache(String key) {
		
		synchronized (mSVGCache){
			
			return mSVGCache.get(key);	
		}
	}
	
	private void loadImage(ImageView imageView, String imageSrc,
			final ImageLoaderCallback callback, int placeHolder) {

		try {

			if (imageView != null && imageSrc != null) {

				// The whole string is lowercased before the check, so "icon.SVG" takes the SVG
				// path while "icon.svg?v=2" falls through to Glide.
				if (imageSrc.toLowerCase().endsWith(EXTENSION_SVG)) {
                    // svg
                    loadSvg(imageView, imageSrc, callback, placeHolder);
				} else if (imageSrc.toLowerCase().endsWith(EXTENSION_GIF)) {

					Glide.with(imageView.getContext())
							.load(imageSrc)
							.asGif()
							.fitCenter()
							.placeholder(placeHolder)
							.diskCacheStrategy(
									DiskCacheStrategy.SOURCE)
							.into(imageView);

				} else {
					// Without a callback Glide sets the view itself; with one, it loads a Bitmap
					// into a BitmapImageViewTarget so the decoded bitmap can be handed to success.
					if (callback == null) {
						Glide.with(imageView.getContext())
								.load(imageSrc)
								.placeholder(placeHolder)
								.fitCenter()
								.dontAnimate()
								.diskCacheStrategy(
										DiskCacheStrategy.SOURCE)
								.into(imageView);
					} else {
						int placeHolderUse = placeHolder == -1 ? Utils.UI.PHOTO_PLACEHOLDER_ICON_ID : placeHolder;
						Glide.with(imageView.getContext()).load(imageSrc).asBitmap().fitCenter()
								.placeholder(placeHolderUse).diskCacheStrategy(DiskCacheStrategy.SOURCE)
								.into(new BitmapImageViewTarget(imageView) {

									@Override
									public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
										// The superclass call puts the bitmap into the view before
										// the callback sees it.
										super.onResourceReady(resource, glideAnimation);
										callback.success(imageSrc, imageView, resource, ImageLoaderCallback.STATUS_OK);

									}

									@Override
									public void onLoadFailed(Exception e, Drawable errorDrawable) {
										super.onLoadFailed(e, errorDrawable);
										callback.fail(e, errorDrawable);
									}
								});
					}
				}
			}

		} catch (Throwable error) {

			// Any Throwable is logged and swallowed, so the caller gets neither success nor fail.
			Utils.Log.e(this.getClass().getSimpleName(), error.getMessage());
		}
	}

	/**
	 * Builds a two-layer TransitionDrawable that fades from the placeholder resource to the given
	 * image over 500 ms.
	 */
	private void crossFadeDrawables(int placeHoler, Drawable image, ImageView imageView){
		final Drawable[] arrayDrawable = new Drawable[2];
		arrayDrawable[0] = imageView.getResources().getDrawable(placeHoler);
		arrayDrawable[1] = image;

		final TransitionDrawable mCrossfader = new TransitionDrawable(arrayDrawable);
		imageView.setImageDrawable(mCrossfader);
		imageView.setScaleType(ScaleType.FIT_CENTER);

		mCrossfader.startTransition(500);
	}

	/**
	 * Saves bitmap into the in-memory LRU cache
	 * 
	 * @param key Bitmap key
	 * @param bitmap Bitmap to be saved
	 */
	private void addBitmapToMemCache(String key, Bitmap bitmap) {
		
		// An existing entry for the key is kept, and a null bitmap from a failed decode is never
		// cached.
		if (getBitmapFromMemCache(key) == null && bitmap != null) {
			
	        synchronized (mSVGCache) {
	        	
	        	mSVGCache.put(key, bitmap);
	        }
	    }		
	}	
	
	private void loadSvg(ImageView imageView, String imageSrc,
			ImageLoaderCallback callback, int placeHolder){
		
		// Shows the placeholder while the SVG loads, unless it is 0.
		if (placeHolder != 0){
			imageView.setImageResource(placeHolder);
		}
		
		Bitmap bitmap = getBitmapFromMemCache(imageSrc);
		
		// A cache hit notifies at once on the calling thread with STATUS_OK and creates no queue
		// entry.
		if (bitmap != null){
			
			notifyImageLoader(callback, imageView, imageSrc, bitmap, ImageLoaderCallback.STATUS_OK);

			Utils.Log.i(TAG, "loadSvg - loaded from memory: " + imageSrc);
			
			return;
		} 
		
		Utils.Log.i(TAG, "loadSvg - creating request: " + imageSrc);
				
		final ImageLoadingRequest request = new ImageLoadingRequest(imageView, callback);
		
		// The first request for a URL creates its queue and starts one task, and later ones only
		// join it; e.g. three rows showing the same icon URL trigger one download and three
		// notifications.
		synchronized(mRequestsList){	
			
			if (mRequestsList.containsKey(imageSrc)){
				
				Utils.Log.i(TAG, "loadSvg - adding to exist queue: " + imageSrc);
				
				final List<ImageLoadingRequest> queue = mRequestsList.get(imageSrc);
				
				queue.add(request);
				
			} else {
				
				Utils.Log.i(TAG, "loadSvg - creating queue and running network request: " + imageSrc);				
				
				final List<ImageLoadingRequest> queue = new ArrayList<ImageLoadingRequest>();
				
				queue.add(request);
				
				mRequestsList.put(imageSrc, queue);
		    	
				final SVGWorkerTask task = new SVGWorkerTask();
				
				task.execute(imageSrc);
			}			
		}
		
	}
	
	/**
	 * Runs on the main thread from onPostExecute and gives the same bitmap, or null, to each
	 * queued request. Removing the entry afterwards lets the next loadSvg for that URL hit the
	 * cache or start a fresh download.
	 */
	private void notifyRequests(String imageUrl, Bitmap bitmap, int statusCode){
		
		synchronized (mRequestsList){
			
			final List<ImageLoadingRequest> requests = mRequestsList.get(imageUrl);
			
			for (ImageLoadingRequest request : requests){
				
				notifyImageLoader(request.getCallback(), request.getImageView(), imageUrl, bitmap, statusCode);
			}
			
			mRequestsList.remove(imageUrl);
		}		
	}
	
	private void notifyImageLoader(ImageLoaderCallback callback, ImageView imageView, String imageUrl, Bitmap bitmap, int resultCode){
		
		// A request whose view was collected is skipped even if its callback is still alive.
		if (imageView != null){
		
			// Without a callback the bitmap is set straight into the view; with one, the view is
			// left to the callback and a null bitmap becomes fail carrying the status code.
			if (callback == null) {

				final BitmapDrawable drawable = new BitmapDrawable(imageView.getResources(), bitmap);
				imageView.setImageDrawable(drawable);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}

				imageView.setVisibility(View.VISIBLE);

			} else if (bitmap == null) {
				callback.fail(new Exception("SVG loading failed, status: " + resultCode), null);
			} else {
				callback.success(imageUrl, imageView, bitmap, resultCode);
			}

		}
	}
	
	/**
	 * Renders the SVG at its intrinsic size into an ARGB_8888 bitmap, then sets each
	 * non-transparent pixel to white while keeping its alpha; e.g. half-transparent red 0x80FF0000
	 * becomes 0x80FFFFFF. A null SVG gives null. The loop makes width times height getPixel calls,
	 * which is why its callers run in background tasks.
	 */
	private Bitmap createSiluet(SVG svg){
		
	  	Bitmap bitmap = null;

  	  	if (svg != null){
  	  	  	
  	  	  final Drawable drawable = svg.createPictureDrawable();
  	  	  final int width = drawable.getIntrinsicWidth();
  	  	  final int height = drawable.getIntrinsicHeight();
  	  	  
		  bitmap  = 
			Bitmap.createBitmap (width, height, Config.ARGB_8888);
		  
		  Canvas externalCanvas = new Canvas(bitmap);
		  externalCanvas.drawPicture(svg.getPicture());
		  
		  for (int x = 0; x < width; x++){
			  
			  for (int y = 0; y < height; y++){
				  
				  int currentPixel = bitmap.getPixel(x, y);
				  
				  if (currentPixel != Color.TRANSPARENT){
					  
					  int alpha = Color.alpha(currentPixel);
					  
					  int color = Color.argb(alpha, 255, 255, 255);
					  
					  bitmap.setPixel(x, y, color);
				  }
			  }
		  }
	  	}
  	  	
  	  	return bitmap;
		
	}
	
	/**
	 * Runs the {@link SVGResourceLoader} task on the thread pool executor where
	 * available, otherwise with plain execute
	 * 
	 * @param task
	 * @param resourceId
	 */
    private void startAsyncTaskInParallel(SVGResourceLoader task, int resourceId) {

        // Before Honeycomb, execute already ran tasks in parallel; from Honeycomb on it is serial,
        // so the thread pool executor is requested explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
        	
	        task.execute(resourceId);
        	
	    } else {
        	
	        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resourceId);
        }
    }
	
	/**
	 * 
	 * Asynchronously loads SVG resource
	 *
	 */
    private class SVGResourceLoader extends AsyncTask<Integer, Void, Drawable> {

    	private final ImageView mImageView;
    	private final boolean mSiluet;

    	/**
		 * Creates instance of the {@link SVGResourceLoader}
		 * 
		 * @param imageView {@link ImageView} target image view
		 * @param siluet {@link Boolean} if true the color inside the image will be replaced by white
		 */
    	public SVGResourceLoader(ImageView imageView, boolean siluet) {

    		mImageView = imageView;
    		mSiluet = siluet;
    	}    	

        @Override
        protected Drawable doInBackground(Integer... resourceId) {
        	
        	Drawable drawable = null;
        	
        	// A missing argument becomes 0, which leaves the drawable null, so onPostExecute
        	// leaves the view untouched.
        	final int resource = 
        			(resourceId != null && resourceId.length > 0) ? resourceId[0] : 0;
        			
        	if (resource != 0){
        		
        		final Resources resources = mImageView.getResources();
        		
        		final SVG svg = SVGParser.getSVGFromResource(resources, resource);

        		// The silhouette path yields a plain bitmap, while the other path yields a picture
        		// drawable that onPostExecute pairs with a software layer.
        		if (mSiluet) {
            		
            		final Bitmap bitmap = createSiluet(svg);                      
            		
            		drawable = new BitmapDrawable(resources, bitmap);
                	
            	} else {

            		drawable = svg.createPictureDrawable();
            	} 
        	}

        	return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            
            if (drawable != null){

            	// picture drawables are drawn with a software layer
            	if (!mSiluet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            		mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            	}

                mImageView.setImageDrawable(drawable);                
            }
        }
    }	
    
    /**
	 * Loads SVG data without blocking main thread (used internally)
	 * 
	 */
    private class SVGWorkerTask extends AsyncTask<String, Void, Bitmap> {
        
        private String mImageUrl;
        /**
         * Stays -1 when no HttpResponse is obtained, so a failing callback then sees status -1.
         */
        private int mStatusCode = -1;

        @Override
        protected Bitmap doInBackground(String... imagesUrl) {
        	
        	Bitmap bitmap = null;

        	if (imagesUrl != null && imagesUrl.length > 0){
        		
        		mImageUrl = imagesUrl[0];	                            

        		if (mImageUrl != null){
        			
        			// Only an HttpResponse result is used; null or any other object leaves the
        			// bitmap null.
        			final Object response = SyncHttpRequest.http(mImageUrl);

        			if (response != null){

        				try {

        					if (response instanceof HttpResponse){

        						final HttpResponse httpResponse = (HttpResponse)response;

        						mStatusCode = httpResponse.getStatusLine().getStatusCode();

        						// Only a 200 response body is parsed; other statuses leave the
        						// bitmap null but keep the recorded status.
        						if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){

        							final SVG svg = SVGParser.getSVGFromInputStream(httpResponse.getEntity().getContent());

        							bitmap = createSiluet(svg);

        							// Caching under the URL lets later loadSvg calls return from
        							// memory instead of queueing.
        							addBitmapToMemCache(mImageUrl, bitmap);
        						}
        					}
        				} catch (IOException error) {

        					// An IOException while reading the body gives null, so every waiting
        					// request fails.
        					bitmap = null;
        				}
        			}
        		}
        	}

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Back on the main thread, the result fans out to every request queued for this URL.
            notifyRequests(mImageUrl, bitmap, mStatusCode);
        }
    }

    /**
	 * Loads image by url in synchronous mode, checking the in-memory cache first
	 * @param imageUrl
	 * @return bitmap or null in case error occurs
	 */
    public Bitmap syncLoadImage(String imageUrl) {
    	
    	// Does network I/O on the calling thread and decodes any format with BitmapFactory. It
    	// shares the cache with SVG silhouettes, so a URL loaded here is also a cache hit for
    	// loadSvg.
    	Bitmap bitmap = null;

    	if (imageUrl != null){
    		
    		bitmap = getBitmapFromMemCache(imageUrl);
    		
    		if (bitmap == null){
    		
    			// An empty string skips the download and returns null.
    			if (TextUtils.isEmpty(imageUrl) == false) {

    				Utils.Log.i(TAG, "getBitmapFromConnection - Downloading image: " + imageUrl);

    				try {

    					final URL url = new URL(imageUrl);
    					final URLConnection connection = url.openConnection();
    					final InputStream inputStream = connection.getInputStream();
    					// decodeStream returns null for undecodable data, which
    					// addBitmapToMemCache then skips; a malformed URL or an I/O error also
    					// ends with null.
    					bitmap = BitmapFactory.decodeStream(inputStream);  
    					addBitmapToMemCache(imageUrl, bitmap);

    				} catch (MalformedURLException e) {

    				} catch (IOException e) {

    				}
    			}
    		}
    	}

        return bitmap;                    
    }
}
