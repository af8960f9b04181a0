/*
 * Application subclass that keeps its own instance as a process-wide static Context and starts the
 * app's singletons once at launch. onCreate stores the context, registers the visibility observer
 * and then runs staticInits, which reads the package version, works out the developer and trunk
 * flags and initialises the subsystems in a fixed order. The static helpers for strings, colours,
 * dimensions and application info all read the stored context, so they throw a
 * NullPointerException if called before onCreate. The memory callbacks clear image, avatar and
 * hash caches, and AppState holds the sign-in phase as one volatile value.
 */
package com.torretia.breeze2;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.torretia.breeze2.audio.AudioSupport;
import com.torretia.breeze2.audio.SpeakerSwitch;
import com.torretia.breeze2.ecapi.ECAPIRequestCache;
import com.torretia.breeze2.ecapi.decor.AvatarRegistry;
import com.torretia.breeze2.service.BreezeExceptionHandler;
import com.torretia.breeze2.service.CallParticipantsTracker;
import com.torretia.breeze2.service.InstallReferrerLookup;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.PreMeetingDetailsTracker;
import com.torretia.breeze2.service.SignOutListener;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.ui.helpers.AvatarPreviewLoader;
import com.torretia.breeze2.ui.helpers.ColorProvider;
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader;
import com.torretia.breeze2.ui.helpers.SettingsHelper;
import com.torretia.breeze2.ui.helpers.TempDirs;
import com.torretia.breeze2.uihelpers.AppVisibility;
import com.torretia.breeze2.utils.SaltedHash;
import com.torretia.breeze2.video.AndroidCameraCapture;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

/**
 * Main application class, and static app-level helpers
 */
public class ApplicationBreeze2 extends Application
{
    private static final String TAG = "TorreTiaApp";

    /**
     * These three are set in staticInits and keep their defaults (null, 0, false) until then.
     */
    private static String versionName;
    private static long versionCode;
    private static boolean isDeveloperOnlyVersion;

    /**
     * Held weakly, so this class does not keep the window manager alive; getCurrentWindowManager
     * returns null if it was never set or has been cleared.
     */
    private static WeakReference<WindowManager> windowManager;
    private static Context context;

    /**
     * Created at class load in the JUST_STARTED phase.
     */
    private static final AppState appState = new AppState();

    private static boolean isTrunkVersion; // are we trunk or a tagged release?

    private static void log(String s)
    {Logger.get().log(3, TAG, s);}

    private static void loge(String s)
    {Logger.get().log(1, TAG, s);}

    public static AppState getAppState()
    {
        return appState;
    }

    /**
     * Resolved against the stored context's theme, so themed colour resources take that theme's
     * values.
     */
    public static int getColori(int colorID)
    {
        return context.getResources().getColor(colorID, context.getTheme());
    }

    public static WindowManager getCurrentWindowManager()
    {
        return windowManager == null ? null : windowManager.get();
    }

    public static void setWindowManager(WindowManager windowManager)
    {
        ApplicationBreeze2.windowManager = new WeakReference<>(windowManager);
    }

    public static Context getCurrentContext()
    {
        return context;
    }

    static void setContext(Context context)
    {
        ApplicationBreeze2.context = context;
    }

    public static ApplicationInfo getInfo()
    {
        return context.getApplicationInfo();
    }

    public static String getStr(int id)
    {
        return context.getString(id);
    }

    /**
     * Formats with the device's default locale, so number formatting in the result follows the
     * user's locale.
     */
    public static String getStr(int id, Object... args)
    {
        String format = getStr(id);
        return String.format(Locale.getDefault(), format, args);
    }

    public static String getStrName(int id)
    {
        return context.getResources().getResourceEntryName(id);
    }

    /**
     * applyDimension returns a float and the cast truncates: 10 dp at a density of 2.625 gives
     * 26.25, returned as 26.
     */
    public static int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come before staticInits, since the subsystems started there may use the static
        // helpers.
        setContext(this);

        AppVisibility.getInstance().register(); //register an observer to monitor the state of the App - foreground or background
        staticInits();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // getOnly can return null when no cache has been created, hence the check.
        ECAPIRequestCache cache = ECAPIRequestCache.getOnly();
        if (cache != null)
        {
            cache.onLowMemory();
        }
        ImagePreviewLoader.clearCache();
        AvatarPreviewLoader.clearCache();
        SaltedHash.getInstance().clearCache();
    }

    @Override
    public void onTrimMemory(final int level)
    {
        super.onTrimMemory(level);
        ImagePreviewLoader.onTrimMemory(level);
        AvatarPreviewLoader.onTrimMemory(level);
        AvatarRegistry.getInstance().cleanup();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        log("onTerminate");
    }

    private void staticInits()
    {
        FirebaseApp.initializeApp(this);
        String installer = "";

        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // The int versionCode is widened to long.
            versionCode = packageInfo.versionCode;

            // Developer-only build number 10000.
            // An empty versionName means a developer only version;
            // the word placeholder is also being treated as a developer version.
            isDeveloperOnlyVersion = (versionCode == 10000L)
                    || (versionName == null) || versionName.isEmpty()
                    || versionName.equals("placeholder");
            // Any lowercase letter marks trunk, so "2.4.1" gives false and "2.4.1rc" gives true; a
            // null versionName is caught by the developer flag, so matches is never called on
            // null.
            isTrunkVersion = isDeveloperOnlyVersion || versionName.matches(".*[a-z].*");
            // installer can be null when not installed from a store
            installer = this.getPackageManager().getInstallerPackageName(this.getPackageName());
        }
        catch (Exception e)
        {
            // Flags keep whatever was assigned before the failure, false if nothing was.
            versionName = "unkown";
        }

        // installer can still be null here, and the concatenation then prints "null".
        log("Running Java prerequisites, package version " + versionName + " dir:" +
                Logger.redact(this.getInfo().dataDir) + " installer:" + installer
        );
        log("Supported ABIs: " + Arrays.toString(Build.SUPPORTED_ABIS));

        AudioSupport.get().initAudioSupport(this.getApplicationContext());
        AndroidCameraCapture.init();

        // Forces creation of the ActionHandler singleton and its main-thread state handler; its
        // threads are not started here.
        ActionHandler.get();

        SpeakerSwitch.getInstance().init();
        AvatarRegistry.getInstance();
        PreMeetingDetailsTracker.get(); // initialise listeners
        SignOutListener.get(); // initialise listeners
        SaltedHash.initOffThread();
        ColorProvider.initColors(this.getApplicationContext());
        // Installed after the inits above, so a crash in one of them does not go through this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new BreezeExceptionHandler());
        TempDirs.init(this);
        MessagingService.initialise();
        ECAPIRequestCache.get();
        // The developer flag computed above is passed to the logger's start.
        Logger.get().start(this, isDeveloperOnlyVersion);
        InstallReferrerLookup.create(this);
        SettingsHelper.getInstance();
        CallParticipantsTracker.getInstance();
    }

    public static boolean isDeveloperOnlyVersion()
    {
        return isDeveloperOnlyVersion;
    }

    public static boolean isTrunkVersion()
    {
        return isTrunkVersion;
    }

    // Overall app state, starting from startup, signing in, signing out.
    public enum PassedSignIn
    {JUST_STARTED, // starting for the first time
     CLIB_INIT,    // started, but not signed in, setting up
     SIGNING_OUT,  // in process of signing out
     SIGNED_OUT,   // fully signed out
     QUIESCED,
     SIGNED_IN}     // have signed in

    /**
     * Tracks the sign-in phase; set changes and logs it, and is and hasPassedSignIn read it.
     */
    public
    static
    class AppState
    {
        private static final String TAG = "AppState";
        private final boolean IMenabled;
        /**
         * Volatile, so a phase set on one thread is seen by reads on any other.
         */
        private volatile PassedSignIn state;

        public AppState()
        {
            IMenabled = false;

            state = PassedSignIn.JUST_STARTED;
        }

        private void log(int level, String str)
        {Logger.get().log(level, TAG, str);}

        public void set(PassedSignIn s)
        {
            // Setting the current phase again does nothing and logs nothing.
            if (s != state)
            {
                String previous = state.toString();
                state = s;
                log(3, "AppState  " + previous + " -> " + s);
            }
        }

        public boolean is(PassedSignIn s)
        {
            return state == s;
        }

        /**
         * Returns true if the state is SIGNED_IN
         */
        public boolean hasPassedSignIn()
        {
            return state == PassedSignIn.SIGNED_IN;
        }

        @Override
        public String toString()
        {
            return state.toString();
        }
    }
}
