package com.zalnovio.app;

import android.content.Context;
import android.os.Build;

import com.zalnovio.app.core.PreferencesWrapper;

import java.util.UUID;

/**
 * Static state filled by init; before it runs, every getter except getDevice returns 0.
 */
public class DeviceSettings {

    // The device variants.
    public static final int DEVICE_VARIANT_PARAM_DEFAULT = 0x0000;
    public static final int DEVICE_VARIANT_PARAM_AMAZON = 0x0001;

    // The different device layout types.
    public static final int DEVICE_LAYOUT_PARAM_NARROW = 0x0000;
    public static final int DEVICE_LAYOUT_PARAM_WIDE = 0x0001;

    //The different device types
    public static final int DEVICE_TYPE_PARAM_ANDROID = 0x0002;
    /**
     * Device type is a sum of flags: 0x0002 alone, or 0x0002 + 0x0080 = 0x0082 on a wide layout.
     */
    public static final int DEVICE_TYPE_PARAM_TABLET = 0x0080;

    private static int sDeviceVariant;
    private static int sDeviceLayout;
    private static int sDeviceType;

    private DeviceSettings() {
        // Nothing
    }

    //------------------------------------------------------
    // Public Methods
    //------------------------------------------------------

    public static void init(Context context) {

        sDeviceVariant = DEVICE_VARIANT_PARAM_DEFAULT;
        try {
            // The variant depends only on whether this class can be loaded; any exception falls
            // back to the default.
            Class.forName("com.amazon.geo.maps.MapView");
            sDeviceVariant = DEVICE_VARIANT_PARAM_AMAZON;
        } catch (Exception e) {
            sDeviceVariant = DEVICE_VARIANT_PARAM_DEFAULT;
        }

        sDeviceLayout = context.getResources().getBoolean(R.bool.isMultipane) ? DEVICE_LAYOUT_PARAM_WIDE : DEVICE_LAYOUT_PARAM_NARROW;
        // Reset before the tablet flag is added, so calling init again never adds it twice.
        sDeviceType = DEVICE_TYPE_PARAM_ANDROID;

        if (DEVICE_LAYOUT_PARAM_WIDE == sDeviceLayout) {
            sDeviceType += DEVICE_TYPE_PARAM_TABLET;
        }

        setDeviceID(context);

    }

    /**
     * Stores a device id in the preferences if none is stored yet, falling back to a random UUID.
     */
    private static void setDeviceID(Context context) {
        // An id already in preferences is kept across launches. Otherwise ANDROID_ID is used, or a
        // random UUID when it is null or the lookup throws; a blank id is not stored, so the
        // lookup repeats on the next init.
        String deviceId = PreferencesWrapper.getStringValue("device_udid", null);
        if (deviceId == null) {
            try {
                deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                if (deviceId == null) {
                    throw new Exception("Unable to get UDID from the device");
                }

            } catch (Exception e) {

                deviceId = UUID.randomUUID().toString();
            }
            if (!Utils.Strings.isBlankString(deviceId)) {
                PreferencesWrapper.saveString("device_udid", deviceId, true);
            }
        }
    }

    /**
     * @return The device as a integer value.
     */
    public static int getDevice() {
        // Always the plain Android constant, regardless of init; unlike getDeviceType it never
        // carries the tablet flag.
        return DEVICE_TYPE_PARAM_ANDROID;
    }

    /**
     * @return The device type as a integer bit-flags value.
     */
    public static int getDeviceType() {
        return sDeviceType;
    }

    /**
     * @return The device variant.
     */
    public static int getDeviceVariant() {
        return sDeviceVariant;
    }

    /**
     * @return The device layout type.
     */
    public static int getDeviceLayoutType() {
        return sDeviceLayout;
    }

    /**
     * Specifies if the device is a Kindle Fire
     *
     * @return True if device is a Kindle Fire
     */
    public static boolean isKindle() {
        return DEVICE_VARIANT_PARAM_AMAZON == sDeviceVariant;
    }

    /**
     * Specifies if the device is of type tablet.
     *
     * @return True if tablet, false if otherwise.
     */
    public static boolean isTablet() {
        return DEVICE_LAYOUT_PARAM_WIDE == sDeviceLayout;
    }

    /* Android OS Version */


    /**
     * @return True if android os version is equal or greater than Android OS 4.x.x, Jellybean (API 16)
     */
    public static boolean isOsVersionEqualOrGreaterThanJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }


    /**
     * @return True if android os version is equal or greater than Android OS 5.x.x, Lollipop (API 21)
     */
    public static boolean isOsVersionEqualOrGreaterThanLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
