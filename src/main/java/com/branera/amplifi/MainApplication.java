package com.branera.amplifi;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.ViewConfiguration;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.google.inject.util.Modules;
import com.branera.amplifi.device.AssetManager;
import com.branera.amplifi.device.DeviceConnectionManager;
import com.branera.amplifi.device.DeviceUpdateManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.EdlibNotificationManager;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.MainActivity;
import com.branera.amplifi.ui.login.LoginActivity;
import com.branera.amplifi.ui.music.SongChangedEvent;
import com.branera.amplifi.ui.music.interfaces.LastSongChangedInterface;
import com.branera.amplifi.ui.music.interfaces.OnSongChangedInterface;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;

import roboguice.RoboGuice;

/**
 * Application singleton: owns the injected device managers, keeps the last song event for the bus,
 * and decides when the app has gone to background.
 */
public class MainApplication extends Application implements OnSongChangedInterface, LastSongChangedInterface{

    //Otto
    @Inject
    private MainThreadBus bus;//todo Inject into activities!

    public static final String TAG = MainApplication.class.getSimpleName();

    private static boolean tablet;

	@Inject private DeviceConnectionManager deviceConnectionManager;
    //TODO Inject WebServiceManager
    @Inject private AssetManager assetManager;
	@Inject private EdlibNotificationManager deviceNotificationManager;
    @Inject private DeviceUpdateManager deviceUpdateManager;
    @Inject private EditorBuffer editorBuffer;


    //Analytics
    private Tracker analyticsTracker;


    private SongChangedEvent lastSongChangedEvent; //will store songChangedEvent so we can avoid need for local fields


    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.start(this);

        //init RoboGuice modules so we can inject whats needed
        RoboGuice.setBaseApplicationInjector(this,
                RoboGuice.DEFAULT_STAGE,
                Modules.override(RoboGuice.newDefaultRoboModule(this)).with(new AppGuiceModule()));

        // Must follow setBaseApplicationInjector; before it every @Inject field here, including
        // bus, is still null.
        RoboGuice.injectMembers(this, this);

        //collect needed data
        tablet = getResources().getBoolean(R.bool.isTablet);

        // Asset loading runs off the main thread; the offline device is started only after assets
        // are initialized, in this order.
        Thread assetInitThread = new Thread() {
            @Override
            public void run() {
                super.run();
                Log.d(TAG, "Edlib is initializing assets");

                assetManager.initializeAssets(MainApplication.this);

	            //init offline device
	            //TODO read deviceId from shared prefs instead of constant?
	            editorBuffer.startOffline((int) EnvironmentSettings.EDLIB_DEVICE_ID, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION);
            }
        };
        assetInitThread.start();

        // From here on the bus delivers SongChangedEvent to onSongChanged and offers
        // getLastSongChangedEvent to new subscribers.
        bus.register(this);

        showMenuOverflow();
    }


	/**
	 * Read once in onCreate; false before that runs.
	 */
	public static boolean isTablet() {
        return tablet;
    }

    /**
     * Reflection forces the platform to report no hardware menu key, so the overflow menu shows;
     * any failure only logs a warning.
     */
    private void showMenuOverflow() {
        try {
            // Get ViewConfiguration object
            ViewConfiguration config = ViewConfiguration.get(this);
            // Find field for this menu key configuration
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            // Check if field exists
            if (menuKeyField != null) {
                // Set field accessible
                menuKeyField.setAccessible(true);
                // Set field to false, to make the overflow menu to appear
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // ViewConfiguration doesn't have sHasPermanentMenuKey field that could make overflow menu to appear
            Log.w(TAG, "ViewConfiguration doesn't have sHasPermanentMenuKey field that could make overflow menu to appear!");
        }
    }

    //Song changed by user event BUS:


    /**
     * @see LastSongChangedInterface#getLastSongChangedEvent()
     */
    @Override
    @Produce
    public SongChangedEvent getLastSongChangedEvent(){
        // Null until the first song change arrives.
        return lastSongChangedEvent;
    }

    /**
     * @see OnSongChangedInterface#onSongChanged(SongChangedEvent)
     */
    @Override
    @Subscribe
    public void onSongChanged(SongChangedEvent event){
        //store last song changed event so elswhere we can use it (no need to store fields in appLogic objects)
        //todo there could be race condition involved here
        lastSongChangedEvent=event;

    };



    //Analytics:


    private synchronized Tracker getAnalyticsTracker() {
        // Synchronized so concurrent callers create one tracker and all share it.
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analyticsTracker = analytics.newTracker(R.xml.application_tracker);
        }
        return analyticsTracker;
    }

    public void recordScreenName(String screen) {
        Tracker t = getAnalyticsTracker();
        t.setScreenName(screen);
        t.send(new HitBuilders.AppViewBuilder().build());
    }




    //App Lifecycle handling via activity lifecycle callbacks:

    /**
     * Runs when app is detected to be going background
     */
    public void appIsGoingBackground() {
        // Async call, so the lifecycle callback returns without waiting for the close.
        editorBuffer.closeCurrentSPPAsync();
    }

    private boolean loginScreenCreated;
    private boolean mainScreenCreated;

    /**
     * Tracks only whether a login or main screen exists; other activity types are ignored.
     */
    public void activityCreated(Activity activity) {
        if(activity instanceof LoginActivity){
           loginScreenCreated = true;
        }else if(activity instanceof MainActivity){
           mainScreenCreated = true;
        }
    }

    public void activityResumed(Activity activity) {

    }

    public void activityPaused(Activity activity) {

    }

    public void activityDestroyed(Activity activity) {
        if(activity instanceof LoginActivity){
            loginScreenCreated = false;
        }else if(activity instanceof MainActivity){
            mainScreenCreated = false;
        }

        // Background means neither screen is alive; a destroy caused by rotation or another
        // configuration change does not count.
        if(!loginScreenCreated && !mainScreenCreated){
            //if we are not going into some other activity...we mean there is 100% no activity
            if(!activity.isChangingConfigurations()){
                //and not sending activity just for temp changing orientation
                Log.d(TAG, "App goes background!");
                appIsGoingBackground();
            }else{
                Log.d(TAG, "Changing configuration!");
            }

        }

    }
}
