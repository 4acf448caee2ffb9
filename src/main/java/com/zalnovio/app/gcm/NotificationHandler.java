package com.zalnovio.app.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Singleton class to handle notifications on devices and decide how to display the notifications.
 *
 */
public class NotificationHandler {
	
	/**
	 * Tag for log
	 */
	private static final String TAG = "NotificationHandler";
	
	/**
	 * Private member to hold the this object's single instance for singleton.
	 */
	private static NotificationHandler instance = null;
	
	/**
	 * Private member to hold the main activity.
	 */
	private Activity mainActivity;
	
	/**
	 * Protected default constructor for singleton.
	 */
	protected NotificationHandler() {}
	
	/**
	 * Returns the object's singleton instance or creates it if it's the first call.
	 */
	public static NotificationHandler getInstance() {
		if (instance == null) {
			instance = new NotificationHandler();
		}
		return instance;
	}
	
	/**
	 * String identifier used to distinguish between the action of getting a simple push message. 
	 */
	public static final String ACTION = "gotNotification";

	/**
	 * Intent extra key for the in app notification data.
	 */
	public static final String IN_APP_DATA = "inAppData";
	
	/**
	 * String identifier for the mains intents key for the rich push message. 
	 */
	public static final String RICH_PUSH_BUTTON_ACTIONS_MAIN_KEY = "richPushButtonActionsMainKey";
	 
	/**
	 * String identifier for the intents key rich push message's buttons actions.
	 */
	public static final String KEY_NOTIFICATION_ACTIONS = "notificationActions";
	
	/**
	 * Integer for NOTIFICATION_ID which can be used to refer to this notification
	 */
	public static final int NOTIFICATION_ID = 0;
	
	/**
	 * Removes the notification with the specified id from the notification center
	 */
	public void removeNotificationFromNotificationCenter(Context context, String tag, int id){
		
		Utils.Log.i(TAG, "removeNotificationFromNotificationCenter - removing notification from notification center");
		
		NotificationManager notifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMan.cancel(tag, id);
	}
	
	/**
	 * Shows the notification in the notification center and stores the in app data while no main activity is set,
	 * otherwise displays the in app notification right away.
	 */
	public void handleNotification(Context context, Notification.NotificationCenter notificationCenterData, Notification.InApp richPushData) {
		Utils.Log.i(TAG, "handleNotification - displaying notification");
		
		if (mainActivity == null) {
			Utils.Log.i(TAG, "handleNotification - application is on foreground.");
			if ((notificationCenterData != null)) {
				Utils.Log.i(TAG, "handleNotification - downloading notification center images.");						
				//download the images and dispaly the notification in center
				DownloadNotificationImages imagesDownloader = new DownloadNotificationImages(context);
				imagesDownloader.execute(notificationCenterData);
				
				if(richPushData!=null){
					richPushData.setNotificationDisplayedInCenter(true);
				}
			}
			
			if (richPushData != null) {
				Utils.Log.i(TAG, "handleNotification - saving in app notification data.");
					JSONObject richPushJSONData = richPushData.toJson(null);
					if (richPushJSONData != null) {

						PreferencesWrapper.init(context);
						String richPushDataString = richPushJSONData.toString();
					PreferencesWrapper.saveString("notification_inapp", richPushDataString, true);
					}
				}
		} else {
			// User is in the app so we send the message and use setMainActivity to send it
			Utils.Log.i(TAG, "handleNotification - application is on foreground.");
			if (richPushData != null) {
				displayNotificationFragmentDialog(context, richPushData);
			}
		}
	}
	
	public void displayCenterNotification(Context context, Notification.NotificationCenter notificationCenterData, Map<String, Bitmap> notificationImagesBitmaps) {
		if (notificationCenterData != null) {
			
			Utils.Log.i(TAG, "displayCenterNotification - building notification");
			String title = notificationCenterData.getTitle();

			String message = notificationCenterData.getText();
			String packageName = context.getPackageName();
			Resources res = context.getResources();
			long currentTime = System.currentTimeMillis();
			
			if (TextUtils.isEmpty(title)) {
				title = context.getString(R.string.app_name);
			}

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(title)
				.setWhen(currentTime)
				.setContentText(message)
				.setTicker(message);
			
			int audioFile = 0;
			
			if (!TextUtils.isEmpty(notificationCenterData.getSound())) {
				audioFile =	res.getIdentifier(notificationCenterData.getSound(), "raw", packageName);
				if (audioFile != 0) {
					Uri uri = Uri.parse("android.resource://" +packageName+"/"+ audioFile);
					notificationBuilder.setSound(uri);
				}
			}
			
			Intent intent = new Intent(context, ConduitFragAct.class);
			
			if (notificationCenterData.getDefaultAction() != null) {
				intent.setAction(RICH_PUSH_BUTTON_ACTIONS_MAIN_KEY);
				intent.putParcelableArrayListExtra(KEY_NOTIFICATION_ACTIONS, notificationCenterData.getDefaultAction());
			}
			
			PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random(currentTime).nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);

			String imageURL = notificationCenterData.getImageUrl();
			int smallIcon = 0;
			if (!TextUtils.isEmpty(imageURL) && notificationImagesBitmaps.containsKey(imageURL)) {
				//will set image
				Utils.Log.i(TAG, "displayCenterNotification - Notification big image style");
				NotificationCompat.BigPictureStyle imageStyle = new NotificationCompat.BigPictureStyle()
						.bigPicture(notificationImagesBitmaps.get(imageURL))
						.setSummaryText(message);
				if (notificationImagesBitmaps.containsKey("drawable/notification_icon")) {
					imageStyle.bigLargeIcon(notificationImagesBitmaps.get("drawable/notification_icon"));
				}
				
				notificationBuilder.setStyle(imageStyle);
				
				if (notificationImagesBitmaps.containsKey("image_thumbnail")) {
					notificationBuilder.setLargeIcon(notificationImagesBitmaps.get("image_thumbnail"));
				} else {
					notificationBuilder.setLargeIcon(notificationImagesBitmaps.get(imageURL));
				}
				
				smallIcon = res.getIdentifier("drawable/notification_icon_small", null, packageName);
				
			} else {
				Utils.Log.i(TAG, "displayCenterNotification - Notification large text style");
				//no image will set large icon
				notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
				// check for custom notification icon
				if (notificationImagesBitmaps.containsKey("drawable/notification_icon")) {
					notificationBuilder.setLargeIcon(notificationImagesBitmaps.get("drawable/notification_icon"));
					smallIcon = res.getIdentifier("drawable/notification_icon_small", null, packageName);
				} else {
					//plain old icon
					smallIcon = res.getIdentifier("drawable/notification_icon", null, packageName);
				}
			}
			
			if (smallIcon == 0) {
				// No small icon found - we take the application icon
				smallIcon = res.getIdentifier("drawable/icon", null, packageName);
			}
			notificationBuilder.setSmallIcon(smallIcon);
			
			int buttonsCount = notificationCenterData.getButtonsCount();
			
			if (buttonsCount > 0) {
				//we have buttons
				Random random = new Random(System.currentTimeMillis());
				Utils.Log.i(TAG, "displayCenterNotification - Adding buttons. has " + buttonsCount +" buttons");
				for (int i = 0; i < buttonsCount; i++) {
					Notification.Button button = notificationCenterData.getButton(i);

					if (button != null) {
						//setup the intent to return to ourselfs
						Intent intentButton = new Intent(context, ConduitFragAct.class);
						intentButton.setAction(RICH_PUSH_BUTTON_ACTIONS_MAIN_KEY);
						intentButton.putParcelableArrayListExtra(KEY_NOTIFICATION_ACTIONS,  button.getActions());

						
						//Pending intent to push the data to our activity
						PendingIntent pi = PendingIntent.getActivity(context, random.nextInt(), intentButton, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
						
						int buttonIcon = 0;
						if (!TextUtils.isEmpty(button.getIconUrl())) {
							buttonIcon = res.getIdentifier("drawable/" + button.getIconUrl(), null, context.getPackageName());
						}
						
						
						String buttonTitle = button.getTitle();
						if (TextUtils.isEmpty(button.getTitle())) {
							buttonTitle = "";
						}
						
						ILocalization localization = Injector.getInstance().inject(ILocalization.class);
						String localizedTitle = localization.getTranslatedString(buttonTitle, null, null);
						
						
						notificationBuilder.addAction(buttonIcon, localizedTitle, pi);
						
					}
				}
			}

			// Get the NotificationManager
			NotificationManager notifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	

			android.app.Notification notification = notificationBuilder.build();				
			
			/**
			 * if we have a specific sound file it means that we should not play the default one
			 */
			if (audioFile == 0) {
				notification.defaults |= android.app.Notification.DEFAULT_SOUND;
			}
			notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
			notifMan.notify(NOTIFICATION_ID, notification);
		} else {
			Utils.Log.i(TAG, "displayCenterNotification - no notification to display");
		}

	}
	
	/**
	 * Broadcasts the in app notification so it is displayed as a dialog.
	 * @param inAppData
	 */
	private void displayNotificationFragmentDialog(Context context, Notification.InApp inAppData) {
		Utils.Log.i(TAG, "displayNotificationFragmentDialog - displaying in app notification.");
		
		Intent i = new Intent();
        i.setAction(ACTION);
        i.setPackage(context.getPackageName());
        i.putExtra(IN_APP_DATA, inAppData);

        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
	
	/**
	 * Sends a report to analytics if a push message id is stored.
	 */
	public void sendPushIndicationToAnalyticsIfHaveAny() {
		Utils.Log.i(TAG, "sendPushIndicationToAnalyticsIfHaveAny - sending usage report for message");
		
		//checking if we got a push message
		
		String simplePushMessageID = PreferencesWrapper.getStringValue("messageId");
		
		//we got a simple push message
		if (simplePushMessageID != null && simplePushMessageID.length() > 0) {
			Injector.getInstance().inject(IAnalytics.class)
					.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
							.action(3)
							.pushMessageId(simplePushMessageID)
							.build());
		}
	}
	
	public void setMainActivity(Activity _mainActivity) {
		this.mainActivity = _mainActivity;
	}
}
