/*
 * Sets up app-wide services when the process starts and reports usage events as the app moves
 * between foreground and background. onCreate configures environment, preferences, device data and
 * translations, binds each interface to its implementation in the Injector, picks a download
 * folder, sets the app id and finally starts AppEngine. The class also receives every activity's
 * lifecycle callbacks and stores the latest one in one shared field. onTrimMemory reads that field
 * to detect going to background. sendUsage then posts analytics records: type 0 on the first
 * activity creation, 2 on going to background and 1 on returning.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.bumptech.glide.request.target.ViewTarget;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.AnalyticsImpl;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Location.LocationManagerImpl;
import com.zalnovio.app.core.DownloadTask;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.MigrationManager;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.SharedPreferencesCacheManager;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.ServiceMapImpl;
import com.zalnovio.app.core.services.ServicesImpl;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.data.initialization.DeveloperModeSettings;
import com.zalnovio.appx.analytics.AnalyticsManager;
import com.zalnovio.appx.analytics.IAnalyticsManager;

import java.io.File;

public class ConduitApplication extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * States track the last callback from any activity, not per activity, so with several
     * activities the value reflects whichever fired most recently.
     */
    private static enum lifeCycle {
        CREATE,
        START,
        RESUME,
        PAUSE,
        STOP,
        DESTROY,
        NONE
    }
    public lifeCycle mStateOfLifeCycle = lifeCycle.NONE;
    /**
     * Set only by onTrimMemory; cleared by activity create, start and destroy, so only a start
     * that follows a background trim reports a return.
     */
    public boolean mWasInBackground = false;
    public boolean mApplicationCreated = false;
    /**
     * Static and starting at -1, so the first sendUsage call always posts; it blocks repeats of
     * the same type in a row.
     */
    static int mLastState = -1;
    private Class<?> mAudioResumeActivityClass;

    public ConduitApplication() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DeveloperModeSettings.getInstance().init(this);
        registerActivityLifecycleCallbacks(this);

        // Must run before the shouldSaveToStorage check below, since that check reads the
        // attributes chosen here.
        EnvironmentSettings.getInstance().setEnvironment(getResources().getInteger(R.integer.environment));
        // DeviceSettings.init reads the stored device id through PreferencesWrapper, so the
        // wrapper is initialised first.
        PreferencesWrapper.init(this);
        DeviceSettings.init(this);
        MigrationManager.migrate(this, getString(R.string.app_version));
        Utils.init(this);

        Injector.getInstance().registerInjection(ILocalization.class, LocalizationManager.class, true, null);
        // Loads the cached translation file if present, otherwise the bundled raw one, into the
        // dictionary.
        Injector.getInstance().inject(ILocalization.class).readTranslation(this);

        Injector.getInstance().registerInjection(ILocation.class, LocationManagerImpl.class, true, this);
        Injector.getInstance().inject(ILocation.class).getCurrentLocation();

        // These bindings must exist before IAppData is injected below and before sendUsage injects
        // IAnalytics from the first activity callback.
        Injector.getInstance().registerInjection(IAppData.class, AppDataImpl.class, true, this);
        Injector.getInstance().registerInjection(ICacheManager.class, SharedPreferencesCacheManager.class, true, this);
        Injector.getInstance().registerInjection(IServiceMap.class,  ServiceMapImpl.class, true, this);
        Injector.getInstance().registerInjection(IServices.class, ServicesImpl.class, true, this);
        Injector.getInstance().registerInjection(INavigationProvider.class, NavigationProviderImpl.class, true, this);
        Injector.getInstance().registerInjection(IAnalytics.class, AnalyticsImpl.class, true, this);
        Injector.getInstance().registerInjection(IAnalyticsManager.class, AnalyticsManager.class, true, this);


        ViewTarget.setTagId(R.id.glide_tag);

        File folder;

        // Of the three environments, only development enables this, so other builds write
        // downloads to the app cache directory.
        if (EnvironmentSettings.getInstance().shouldSaveToStorage()) {
            String folderName = "/" + getString(R.string.app_name);
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            folder = new File(externalStorageDirectory, folderName);
            if (!folder.exists()) {
                folder.mkdir();
            }
        } else {
            folder = getCacheDir();
        }

        DownloadTask.setDownloadFolder(folder);

        Injector.getInstance().inject(IAppData.class).setAppId(getString(R.string.app_id));

        // Runs last so the engine starts with every binding and the app id already set; subclasses
        // may override it.
        initialAppEngine();
    }

    protected void initialAppEngine() {
        AppEngine.getInstance().initialAppEngine(getApplicationContext(), getString(R.string.app_version)
                , getString(R.string.servicemap_url)
        );
    }


    public void setAudioResumeActivityClass(Class<?> c) {
        mAudioResumeActivityClass = c;
    }

    public Class<?> getAudioResumeActivityClass() {
        return mAudioResumeActivityClass;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mWasInBackground = false;
        mStateOfLifeCycle = lifeCycle.CREATE;
        // Posts type 0 once per application instance, on the first activity creation.
        if (!mApplicationCreated) {
            // application created
            sendUsage(0);
            mApplicationCreated = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStateOfLifeCycle = lifeCycle.START;
        // Example: an activity stops (STOP), then a trim arrives and posts 2 and sets this flag; a
        // later start clears it and posts 1.
        if (mWasInBackground) {
            mWasInBackground = false;
            // application returned to foreground
            sendUsage(1);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mStateOfLifeCycle = lifeCycle.RESUME;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mStateOfLifeCycle = lifeCycle.PAUSE;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStateOfLifeCycle = lifeCycle.STOP;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clearing here means an activity started after a destroy is not reported as a return from
        // background.
        mWasInBackground = false;
        mStateOfLifeCycle = lifeCycle.DESTROY;
    }

    @Override
    public void onTrimMemory(int level) {
        // Any trim level counts; only the last lifecycle state decides, so repeated trims after
        // one stop keep posting 2, which sendUsage then filters.
        if (mStateOfLifeCycle.equals(lifeCycle.STOP)) {
            mWasInBackground = true;
            // application went to background
            sendUsage(2);
        }
        super.onTrimMemory(level);
    }

    private void sendUsage(int state) {
        // Example: trims call with 2, 2, then a start with 1; only the first 2 and the 1 are
        // posted.
        if (mLastState != state) {
            mLastState = state;
            IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
            // The passed state becomes the record's type; category and action are fixed for all
            // usage records.
            AnalyticsBuilderObject analyticsRec = new AnalyticsBuilderObject.Builder().category(0).action(20).type(state).build();
            analytics.addGlobalAnalyticsRecord(analyticsRec);
        }

    }
}
