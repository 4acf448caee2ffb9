/*
 * Loads the images for a notification-center notification off the main thread, then hands the
 * notification and the images to NotificationHandler for display. doInBackground fetches the big
 * image by URL, crops a square thumbnail from it, and decodes the app's notification icon
 * resource. It keys each bitmap by the image URL, KEY_NOTIFICATION_IMAGE_THUMBNAIL or
 * ICON_NOTIFICATION. The notification it receives is kept in mData, which onPostExecute later
 * reads, so both calls must run on the same instance. mContext is cleared once the notification is
 * displayed.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.zalnovio.app.Utils;
import com.zalnovio.app.utils.ImageLoader.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class DownloadNotificationImages extends AsyncTask<Notification.NotificationCenter, Void, Map<String,Bitmap>>
{
    private static final String TAG = "DownloadNotificationImages";

    public static final String KEY_NOTIFICATION_IMAGE_THUMBNAIL = "image_thumbnail";
    public static final String ICON_NOTIFICATION = "drawable/notification_icon";

    Notification.NotificationCenter mData;
    private Context mContext;

    public DownloadNotificationImages(Context context)
    {
        mContext = context;
    }

    @Override
    protected Map<String, Bitmap> doInBackground(Notification.NotificationCenter... notificationCenters) {

        // Stays null when no notification is passed, and onPostExecute still forwards that null
        // map.
        Map<String, Bitmap> result = null;
        if(notificationCenters != null && notificationCenters.length > 0)
        {
            mData = notificationCenters[0];
            if(mData != null)
            {
                result = new HashMap<String, Bitmap>();

                String bigImageUrl = mData.getImageUrl();
                Utils.Log.i(TAG, "doInBackground - notification big image: " + bigImageUrl);
                Bitmap bigImage = ImageLoader.getInstance().syncLoadImage(bigImageUrl);
                if(bigImage != null)
                {
                    // The URL itself is the key, so whoever displays the notification finds the
                    // big image through getImageUrl().
                    result.put(bigImageUrl, bigImage);
                    try {
                        // 64 dp is converted to pixels, and the thumbnail is scaled and cropped to
                        // a square of that size. If thumbnailing fails, the map holds only the big
                        // image.
                        int width = Utils.UI.convertDpToPx(64.0F);
                        Bitmap smallImage = ThumbnailUtils.extractThumbnail(bigImage, width, width);
                        result.put(KEY_NOTIFICATION_IMAGE_THUMBNAIL, smallImage);
                    }
                    catch (Throwable t)
                    {
                        // Nothing to do...
                    }
                }

                if(mContext != null)
                {
                    Utils.Log.i(TAG, "doInBackground - loading system image");
                    String packageName = mContext.getPackageName();
                    Resources resources = mContext.getResources();
                    // The name includes its "drawable/" type, so defType is null. If the name does
                    // not resolve, no bitmap results and the icon key is left out.
                    int id = resources.getIdentifier(ICON_NOTIFICATION, null, packageName);
                    Bitmap notificationIcon = getBitmapFromResources(resources, id);
                    if (notificationIcon != null) {
                        result.put(ICON_NOTIFICATION, notificationIcon);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null instead of propagating any Throwable from decoding, Errors included.
     */
    private static Bitmap getBitmapFromResources(Resources resources, int id)
    {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(resources, id);
        }
        catch (Throwable t)
        {
            // Nothing to do...
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Map<String, Bitmap> map) {
        super.onPostExecute(map);
        // Runs on the main thread after doInBackground, so mData is already set. Clearing mContext
        // afterwards stops the task from keeping the Context alive.
        NotificationHandler.getInstance().displayCenterNotification(mContext, mData , map);
        mContext = null;
    }
}
