/*
 * Stores app settings, account details and UI state in Android SharedPreferences. Each getter and
 * setter goes through getPrefs, which opens one private file named from the package name plus
 * CONFIG_SUFFIX. Notification and stats data live in two separate files that callers get through
 * getNotificationPrefs and getStatsPrefs. On/off flags are kept as ints using UNSET, SET_ON and
 * SET_OFF, so a flag that was never written can be told apart from one that was turned off. Every
 * write calls commit, which writes synchronously on the calling thread.
 */
package com.torretia.breeze2.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.BottomNavigationBar;

public class Preferences {
    /**
     * Public keys that callers pass to setInt, isOn, setVal and getLong; the private keys below
     * are reached only through this class's own methods.
     */
    public static final String LAST_SENT_SYSTEM_DATA = "lastSentSystemData";
    public static final String LAST_SENT_STATS = "lastSentStats";
    public static final String NOTIFICATIONS_ALL = "notificationsAll";
    public static final String DISMISSED_FIRST_TIME_HINT = "mainUIDismissedFirstTimeHint";
    private static final String TAG = "Preferences";

    /**
     * Appended to the package name to form the file name, so each installed package gets its own
     * settings file.
     */
    private static final String CONFIG_SUFFIX = "_preferences";
    private static final String NOTIFICATION_SUFFIX = "-cached-notifications";
    private static final String STATS_SUFFIX = "-stats";

    private static final String ACCOUNT_FIRST_NAME = "accountFirstName";
    private static final String ACCOUNT_LAST_NAME = "accountLastName";
    private static final String SELECTED_TAB = "selectedTab";
    private static final String SUSPENDED_LOGIN = "suspendedLogin";

    private static final String JOB_ID = "jobSchedulerID";
    private static final String ACCOUNT_LOGGED_IN = "accountLoggedIn";

    /**
     * Tri-state flag values. UNSET is 0, which is also the default getInt(ctx, key) passes in, so
     * a missing key reads as UNSET.
     */
    public static final int UNSET = 0;
    public static final int SET_ON = 1;
    public static final int SET_OFF = -1;

    private Preferences() {
    }

    /**
     * Puts the tab back to the default and returns NOTIFICATIONS_ALL to UNSET, so isOn reports
     * false until anySignedIn sets it to SET_ON again.
     */
    public static void signedOut(Context ctx) {
        setSelectedTab(ctx, BottomNavigationBar.DEFAULT_TAB.ordinal());
        setVal(ctx, NOTIFICATIONS_ALL, UNSET);
    }

    public static void setLoggedIn(Context ctx, String username) {
        // Only the redacted form of the username is logged.
        Logger.get().log(Log.DEBUG, Preferences.class.getName(), "Setting logged-in user to \"" + Logger.redact(username) + "\"");
        setVal(ctx, ACCOUNT_LOGGED_IN, username);
    }

    public static String getLoggedInUser(Context context) {
        // Returns null when no user has been stored.
        return getStr(context, ACCOUNT_LOGGED_IN, null);
    }

    /**
     * The tab is reset only on a fresh login, so a restored session keeps the tab the user last
     * chose.
     */
    public static void signedIn(Context ctx, boolean justLoggedIn) {
        if (justLoggedIn) {
            setSelectedTab(ctx, BottomNavigationBar.DEFAULT_TAB.ordinal());
        }
    }

    public static void anySignedIn(Context ctx) {
        setVal(ctx, NOTIFICATIONS_ALL, SET_ON);
    }

    /**
     * Despite the name, this takes a boolean and stores it as SET_ON or SET_OFF. False becomes -1,
     * not 0, so it stays distinct from UNSET.
     */
    public static void setInt(Context ctx, String key, boolean val) {
        setVal(ctx, key, val ? SET_ON : SET_OFF);
    }

    /**
     * Both UNSET and SET_OFF give false; only a stored SET_ON gives true.
     */
    public static boolean isOn(Context ctx, String key) {
        int val = getInt(ctx, key);
        return val == SET_ON;
    }

    private static int getInt(Context ctx, String key) {
        return getInt(ctx, key, UNSET);
    }

    public static void setSelectedTab(Context ctx, int val) {
        setVal(ctx, SELECTED_TAB, val);
    }

    public static int getSelectedTab(Context ctx) {
        // The tab is stored as an enum ordinal, so reordering BottomNavigationBar's enum would map
        // saved values to different tabs.
        return getInt(ctx, SELECTED_TAB, BottomNavigationBar.DEFAULT_TAB.ordinal());
    }

    public static String getSuspendedLogin(Context context) {
        return getStr(context, SUSPENDED_LOGIN, null);
    }

    public static void setSuspendedLogin(Context ctx, String lastEmail) {
        setVal(ctx, SUSPENDED_LOGIN, lastEmail);
    }

    private static void setVal(Context ctx, String key, int val) {
        SharedPreferences settings = getPrefs(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, val);
        // commit blocks until the write finishes; its boolean result is ignored.
        editor.commit();
        Logger.get().log(Log.DEBUG, TAG, "setting " + key + " to " + val);
    }

    /**
     * Outside this class the private int overload cannot be seen, so an int argument lands here
     * and is stored as a long. It must be read back with getLong, because SharedPreferences.getInt
     * throws ClassCastException on a long value.
     */
    public static void setVal(Context ctx, String key, long val) {
        SharedPreferences settings = getPrefs(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, val);
        editor.commit();
        Logger.get().log(Log.DEBUG, TAG, "setting " + key + " to " + val);
    }

    private static int getInt(Context ctx, String key, int defaultVal) {
        SharedPreferences settings = getPrefs(ctx);
        return settings.getInt(key, defaultVal);
    }

    public static long getLong(Context ctx, String key, long defaultVal) {
        SharedPreferences settings = getPrefs(ctx);
        return settings.getLong(key, defaultVal);
    }

    private static void setVal(Context ctx, String key, String valStr) {
        SharedPreferences settings = getPrefs(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, valStr);
        editor.commit();
        // The string value is redacted before it is logged, as with the username.
        Logger.get().log(Log.DEBUG, TAG, "setting " + key + " to " + Logger.redact(valStr));
    }

    private static String getStr(Context ctx, String key, String defaultVal) {
        SharedPreferences settings = getPrefs(ctx);
        return settings.getString(key, defaultVal);
    }

    /**
     * All keys defined in this class share this one file, separate from the notification and stats
     * files.
     */
    private static SharedPreferences getPrefs(Context ctx) {
        String prefName = ctx.getPackageName() + CONFIG_SUFFIX;
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNotificationPrefs(Context ctx) {
        String prefName = ctx.getPackageName() + NOTIFICATION_SUFFIX;
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getStatsPrefs(Context ctx) {
        String prefName = ctx.getPackageName() + STATS_SUFFIX;
        return ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored counter and saves counter + 1, so the first call returns 0, the next 1,
     * and so on. synchronized keeps two threads from reading the same value, but only for callers
     * that go through this method.
     */
    public static synchronized int makeJobId(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        int id = prefs.getInt(JOB_ID, 0);
        editor.putInt(JOB_ID, id + 1);
        editor.commit();
        return id;
    }

    public static void setNames(Context context, String firstName, String lastName) {
        // Both names go into one editor, so they are committed together.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(ACCOUNT_FIRST_NAME, firstName);
        editor.putString(ACCOUNT_LAST_NAME, lastName);
        editor.commit();
    }
}
