package com.zalnovio.app.gcm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ILocalization;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.loyaltyprogram.helper.MediaPlayerHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a dialog for displaying a rich push notification.
 * <br>Can be selected of multiple ways for displaying html content or image, hiding icon.
 * <br>Contain action buttons that trigger pre-defined sets of action when pressed.
 * 
 *
 */
public class NotificationDialogFragment extends DialogFragment {
	
	/**
	 * Private member to hold the rich message's data
	 */
	private Notification.InApp mNotificationData = null;
	
	/**
	 * Tag for log
	 */
	private static final String TAG = "NotificationDialogFragment";
		
	
	
	/**
	 * M'ctor
	 */
	public NotificationDialogFragment() {
	}
	
	
	
	/**
	 * Creates and initializes the rich message dialog.
	 * @param inAppData
	 * @return The NotificationDialogFragment object if the object was initialized correctly, null otherwise.
	 */
	public static NotificationDialogFragment newInstance(Parcelable inAppData) {
		
		NotificationDialogFragment f = null;
		
		if (inAppData != null && inAppData instanceof Notification.InApp) {
			f = new NotificationDialogFragment();
			f.mNotificationData = (Notification.InApp)inAppData;
		}
		
		return f;
	}
	
	/**
	 * Creates and initializes the rich message dialog.
	 * @param inAppData
	 * @return The NotificationDialogFragment object if the object was initialized correctly, null otherwise.
	 */
	public static NotificationDialogFragment newInstance(String inAppData) {

		NotificationDialogFragment f = null;
		
		if (!Utils.Strings.isBlankString(inAppData)) {
			try {
				JSONObject inAppObject = new JSONObject(inAppData);
				f = new NotificationDialogFragment();
				f.mNotificationData = new Notification.InApp(inAppObject);
			} catch (JSONException jsonE) {
			}
		}
		
		return f;
	}
		
	/** (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String title = mNotificationData.getTitle();
		String htmlBody = mNotificationData.getHtml();
		String imageUrl = mNotificationData.getImageUrl();
		String textContent = mNotificationData.getText();
		boolean hasBody = !Utils.Strings.isBlankString(htmlBody);
		boolean hasImage = !Utils.Strings.isBlankString(imageUrl);
		boolean hasText = !Utils.Strings.isBlankString(textContent);
		
		/*
		 * no html, no text && no image - the title is shown as text
		 */
		if (!hasBody && !hasImage && !hasText) {
			title = null;
			textContent = mNotificationData.getTitle();
			hasText = !Utils.Strings.isBlankString(textContent);
		}
		
		
		
		if (Utils.Strings.isBlankString(title)) {
			
			title = Injector.getInstance().inject(ILocalization.class).getTranslatedString("{$PushNotificationTitle}", null, null);
			if (Utils.Strings.isBlankString(title)) {
				//in case standard key is not found
				title = "New Notification";
			}
		}
		
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
			
		builder.setTitle(title);
		
		try{
		
			if (!hasBody && !hasImage) {
				//no content to show
				if (hasText) {
					builder.setMessage(textContent);
				}
			
			} else {
				
				View view = getActivity().getLayoutInflater().inflate(R.layout.notification_webview, null);
				builder.setView(view);
				
				WebView webView = (WebView) view.findViewById(R.id.notificationWebView);
				ImageView notificationImage = (ImageView) view.findViewById(R.id.image);
				TextView content = (TextView) view.findViewById(R.id.description);
				final View contentContainer = view.findViewById(R.id.container);
				
				if (hasBody) {
					String html = "<font color='white'>" + htmlBody + "</font>";
					String mime = "text/html";
					String encoding = "utf-8";
					webView.setBackgroundColor(Color.TRANSPARENT);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.loadDataWithBaseURL(null, html, mime, encoding, null);

					contentContainer.setVisibility(View.GONE);
				} else {
					webView.setVisibility(View.GONE);
					if (hasText) {
						content.setText(textContent);
					} else {
						contentContainer.setVisibility(View.GONE);
					}
				}
					        
				if (hasImage) {
					
					AQuery aq = new AQuery(notificationImage);
					aq.id(notificationImage).image(imageUrl);
					
				} else {
					notificationImage.setVisibility(View.GONE);
				}
				
			}
			ILocalization localization = Injector.getInstance().inject(ILocalization.class);
			String dialogString = localization.getTranslatedString("{$ButtonClose}", null, null);
			//if we can't get a translation for the word close it will be Close
			if(dialogString.equals(""))dialogString = "Close";
			builder.setNegativeButton(dialogString,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					}
			);
			
			int buttonsCount = mNotificationData.getButtonsCount();
			int currentButton = 0;
			
			if (buttonsCount > currentButton) {
				//we have 1 button
				final Notification.Button button = mNotificationData.getButton(currentButton);
				builder.setPositiveButton(localization.getTranslatedString(button.getTitle(), null, null), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						//get the item actions
						ArrayList<Notification.Action> actions = button.getActions();
						broadcastNotificationsActions(actions);
					}
				});
				
				currentButton++;
			}
			
			if (buttonsCount > currentButton) {
				//we have 2 buttons
				final Notification.Button button = mNotificationData.getButton(currentButton);
				builder.setNeutralButton(localization.getTranslatedString(button.getTitle(), null, null), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						//get the item actions
						ArrayList<Notification.Action> actions = button.getActions();
						broadcastNotificationsActions(actions);
					}
				});
				
				currentButton++;
			}
		
		} catch (Exception e) {
			Utils.Log.e(TAG, "InApp dialogFragment from rich push create error", e);
		}
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				playSound();
			}
		});
		return dialog;
	}
	
	/**
	 * Plays the notification sound unless the notification center already played it
	 */
	private void playSound(){
		//we have some sound
		if(!Utils.Strings.isBlankString(mNotificationData.getSound())
				//if the message was displayed on the notificationcenter it's going to play the sound itself (avoid duplicate sound)
			&& !mNotificationData.getNotificationDisplayedInCenter()){
			
			try{
			int result = getResources().getIdentifier(mNotificationData.getSound(), "raw", getActivity().getPackageName());
			if (result != 0) {
				MediaPlayerHandler.getInstance().playSound(getActivity(), result);
			}
			}catch (Exception e) {
				Utils.Log.e(TAG, "Error playing audio file: " + mNotificationData.getSound() , e);
			}
		}
	}
	
	/** (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		removeAllPushObjectsFromSharedPref();
	}
	
	/** (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		removeAllPushObjectsFromSharedPref();
	}
	
	/**
	 * Remove all rich push data from shared preferences
	 */
	private void removeAllPushObjectsFromSharedPref() {
		PreferencesWrapper.removeValue("notification_inapp", false);
		PreferencesWrapper.commit();
	}
	
	/**
	 * Broadcast the notification actions so that core can read them and execute them. 
	 * @param richPushActions
	 */
	private void broadcastNotificationsActions(ArrayList<Notification.Action> richPushActions) {
		Intent i = new Intent();
        i.setAction("notificationActions");
        i.setPackage(getActivity().getPackageName());
        i.putParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS, richPushActions);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}
	
}
