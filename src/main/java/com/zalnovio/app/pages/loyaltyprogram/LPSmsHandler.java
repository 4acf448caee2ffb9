/*
 * Watches incoming SMS broadcasts and extracts a code for a callback. It accepts only messages
 * whose sender matches one of the configured service numbers and takes the first bracketed text in
 * the body. registerSmsReceiver must run first: it stores the numbers and the callback, and it
 * registers the receiver only when the manifest declares RECEIVE_SMS. unRegisterSmsReceiver acts
 * only when that registration happened.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LPSmsHandler {

  /**
   * Set by registerSmsReceiver and invoked from the receiver with the extracted code.
   */
  private CallBack<String> mCallback;
  private ArrayList<String> mSMSServicePhoneNumbers;
  /**
   * Becomes true only after a successful registerReceiver call and guards unRegisterSmsReceiver.
   */
  private boolean mRegistered = false;

  private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
    private String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

      Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
      SmsMessage[] msgs = null;
      if (bundle != null) {
        //---retrieve the SMS message received---
        Object[] pdus = (Object[]) bundle.get("pdus");
        msgs = new SmsMessage[pdus.length];
        for (int i = 0; i < msgs.length; i++) {
          msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

          SmsMessage msg = msgs[i];
          String from = msg.getOriginatingAddress();
          if (validateOriginatingAddress(msg)) {
            String messageBody = msg.getMessageBody().toString();
            // The non-greedy group stops at the first closing bracket, so "Code [4821] valid
            // [today]" yields "4821".
            Pattern p = Pattern.compile("\\[(.*?)\\]");
            Matcher matcher = p.matcher(messageBody);
            if (matcher.find()) {
              String code = matcher.group(1);
              mCallback.success(code);
              // The loop stops after the first code found, so each broadcast triggers the callback
              // at most once.
              break;
            }
          }
        }
      }
    }

  };

  /**
   * Returns false for a null message, unset numbers or a blank sender. Otherwise it needs an exact
   * match, or a PhoneNumberUtils.compare match that treats different formats of the same number as
   * equal.
   */
  private boolean validateOriginatingAddress(final SmsMessage smsMessage) {
    // Only messages sent from one of the SMS service phone numbers are accepted
    if (smsMessage == null || mSMSServicePhoneNumbers == null) {
      return false;
    }
    final String from = smsMessage.getOriginatingAddress();
    if (Utils.Strings.isBlankString(from)) {
      return false;
    }
    for (String number : mSMSServicePhoneNumbers) {
      // Blank entries in the configured list are skipped, so they never match anything.
      if (!Utils.Strings.isBlankString(number)
          && (number.equals(from) || PhoneNumberUtils.compare(number, from))) {
        return true;
      }
    }
    return false;
  }

  /**
   * The numbers and callback are stored even when registration is skipped for a null context or a
   * missing permission.
   */
  public void registerSmsReceiver(final Context context, final ArrayList<String> smsServicePhoneNumbers, final CallBack<String> callBack) {
    mSMSServicePhoneNumbers = smsServicePhoneNumbers;
    mCallback = callBack;
    if (context != null) {
      boolean permissionGranted = hasPermission(context, Manifest.permission.RECEIVE_SMS);
      if (mSmsReceiver != null && permissionGranted) {
        // The SMS_RECEIVED broadcast action delivers incoming text messages to the receiver.
        IntentFilter iFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        context.registerReceiver(mSmsReceiver, iFilter);
        mRegistered = true;
      }
    }

  }

  public void unRegisterSmsReceiver(final Context context) {
    if (context != null && (mSmsReceiver != null) && mRegistered) {
      try {
        // Any exception from unregistering is swallowed, so calling this twice does not throw.
        context.unregisterReceiver(mSmsReceiver);
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * Checks only the permission names the package requests in its manifest. It returns false when
   * the list is absent or the package lookup throws.
   */
  public boolean hasPermission(Context context, String requestedPermission) {
    PackageInfo info;
    try {
      info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      if (info != null && info.requestedPermissions != null) {
        for (String permission : info.requestedPermissions) {
          if (permission.equals(requestedPermission)) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      Utils.Log.e(getClass().getSimpleName(), e.getMessage());
    }

    return false;
  }

}
