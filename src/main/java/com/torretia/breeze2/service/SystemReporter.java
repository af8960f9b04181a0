/*
 * Gathers device and notification statistics and sends each as JSON through ECAPICommands, at most
 * once per 24 hours per report. run sends the system report first, then the stats report. Each
 * send is wrapped in a throttle check that reads a timestamp preference. Whenever the check did
 * not throttle, the current time is written back in a finally block, so a failed or skipped
 * attempt also starts a new 24-hour wait. The system report covers hardware, OS, the primary
 * display and form factor. The stats report covers notification and call counters, the SDK level
 * and, from P on, standby-bucket shares over the last seven days.
 */
package com.torretia.breeze2.service;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;

import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.service.firebase.NotificationStats;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemReporter {
    private void log(String msg) {
        Logger.get().log(3, SystemReporter.class.getSimpleName(), msg);
    }

    public void run(Context context) {
        wrapReportSystemInfo(context);
        wrapReportStats(context);
    }

    /**
     * Early return after resetStatsOnUpgrade still reaches the finally block with throttled false,
     * so the timestamp is refreshed and the next stats send waits another 24 hours. A
     * JSONException is logged and rethrown unchecked, and the timestamp is still updated first.
     */
    private void wrapReportStats(Context context) {
        boolean throttled = false;
        try {
            if (NotificationStats.resetStatsOnUpgrade(context))
                return;
            if (throttle(context, "lastSentStats")) {
                log("Not trying to send notification stats");
                throttled = true;
                return;
            }
            reportStats(context);
        } catch (JSONException e) {
            Logger.get().log(SystemReporter.class.getSimpleName(), "Unable to generate stats JSON", e);
            throw new RuntimeException(e);
        } finally {
            if (!throttled)
                updateThrottle(context, "lastSentStats");
        }
    }

    /**
     * Follows the same pattern as wrapReportStats, with its own preference key, so the two reports
     * are throttled independently.
     */
    private void wrapReportSystemInfo(Context context) {
        boolean throttled = false;
        try {
            if (throttle(context, "lastSentSystemData")) {
                log("Not trying to send system info");
                throttled = true;
                return;
            }
            reportSystemInfo(context);
        } catch (JSONException e) {
            Logger.get().log(SystemReporter.class.getSimpleName(), "Unable to generate system report JSON", e);
            throw new RuntimeException(e);
        } finally {
            if (!throttled)
                updateThrottle(context, "lastSentSystemData");
        }
    }

    /**
     * 86,400,000 ms is the minimum gap between sends of the same report. USAGE_INTERVAL is
     * 604,800,000 ms, which is seven days and still fits in int arithmetic before widening.
     */
    final long RETRY_TIME = 24 * 60 * 60 * 1000;
    final long USAGE_INTERVAL = 7 * 24 * 60 * 60 * 1000;

    /**
     * Returns true when the stored send time is recent. For example, with sent=1,000 and
     * now=3,601,000 the gap is one hour, below RETRY_TIME, so the send is skipped. A value of -1
     * means never sent and never throttles. A preference read failure is also treated as
     * throttled, so the caller neither sends nor updates the timestamp.
     */
    private boolean throttle(Context context, String key) {
        try {
            long sent = Preferences.getLong(context, key, -1);
            if ((sent > -1) && (System.currentTimeMillis() - sent < RETRY_TIME)) {
                return true;
            }
        } catch (RuntimeException e) {
            handlePreferencesError(e);
            return true;
        }
        return false;
    }

    /**
     * Dead-system or dead-object failures are only logged. Anything else is passed to the
     * uncaught-exception handler on the current thread.
     */
    private void handlePreferencesError(RuntimeException e) {
        if (BreezeExceptionHandler.isDeadSystemOrObject(e)) {
            Logger.get().log(SystemReporter.class.getSimpleName(), "Ignoring dead system or dead object exception", e);
        } else {
            new BreezeExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    private void updateThrottle(Context context, String key) {
        Preferences.setVal(context, key, System.currentTimeMillis());
    }

    /**
     * Builds a version-2 payload with Notifications, Calls, Device and Power sections. Each
     * fraction is written only when its denominator is positive, so a zero count omits the key
     * instead of dividing by zero.
     */
    private void reportStats(Context context) throws JSONException {
        NotificationStats.MessageStats ms = NotificationStats.getMessageStats(context);
        JSONObject obj = new JSONObject();
        JSONObject notifications = new JSONObject();
        obj.put("Version", 2L);
        obj.put("Notifications", notifications);
        notifications.put("HighDowngraded", ms.highDowngradedNotifications);
        notifications.put("HighDelivered", ms.highDeliveredNotifications);
        notifications.put("Normal", ms.normalNotifications);
        notifications.put("Disabled", ms.disabledNotifications);
        notifications.put("Invalid", ms.invalidNotifications);
        notifications.put("Delayed", ms.delayedNotifications);
        notifications.put("HighZero", ms.highZeroNotifications);
        // For example, 3 downgraded and 9 delivered give HighNonZeroTotal 12 and
        // HighDowngradedFraction 0.25.
        long highNonZeroTotal = ms.highDeliveredNotifications + ms.highDowngradedNotifications;
        notifications.put("HighNonZeroTotal", highNonZeroTotal);
        if (highNonZeroTotal > 0)
            notifications.put("HighDowngradedFraction", (double) ms.highDowngradedNotifications / (double) highNonZeroTotal);
        // Delayed is not added into Total. DelayedFraction is therefore delayed divided by the sum
        // of the other five counters.
        long total = highNonZeroTotal +
                ms.normalNotifications + ms.highZeroNotifications +
                ms.disabledNotifications + ms.invalidNotifications;
        notifications.put("Total", total);
        if (total > 0) {
            notifications.put("DelayedFraction", (double) ms.delayedNotifications / (double) total);
            notifications.put("DisabledFraction", (double) ms.disabledNotifications / (double) total);
        }
        JSONObject calls = new JSONObject();
        obj.put("Calls", calls);
        calls.put("MissedCallNotifications", ms.missedCallNotifications);
        calls.put("IncomingCallNotifications", ms.incomingCallNotifications);
        calls.put("LoneMissedCallNotifications", ms.loneMissedCallNotifications);
        calls.put("Successes", ms.incomingCallSuccesses);
        calls.put("Timeouts", ms.incomingCallTimeouts);
        if (ms.incomingCallNotifications > 0) {
            calls.put("TimeoutFraction", (double) ms.incomingCallTimeouts / (double) ms.incomingCallNotifications);
        }
        JSONObject device = new JSONObject();
        obj.put("Device", device);
        device.put("SDK", Build.VERSION.SDK_INT);
        device.put("Manufacturer", Build.MANUFACTURER);
        device.put("Model", Build.MODEL);
        JSONObject ps = new JSONObject();
        obj.put("Power", ps);
        // The standby-bucket and background-restriction calls need API 28, so older devices send
        // an empty Power object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            reportPowerManagement(ps, context);
        }
        log("Notifications/calls stats JSON:\n" + obj.toString(1));
        ECAPICommands.get().actionReportAndroidStats(obj);
    }

    /**
     * BackgroundRestricted and an empty Buckets object are written before the UsageStatsManager
     * checks. If the manager or its events are unavailable, the report still carries those two
     * keys.
     */
    private void reportPowerManagement(JSONObject ps, Context context) throws JSONException {
        ActivityManager mgr = context.getSystemService(ActivityManager.class);
        ps.put("BackgroundRestricted", mgr.isBackgroundRestricted());
        JSONObject buckets = new JSONObject();
        ps.put("Buckets", buckets);
        UsageStatsManager usm = context.getSystemService(UsageStatsManager.class);
        if (usm == null)
            return;
        // Only STANDBY_BUCKET_CHANGED events from the USAGE_INTERVAL window are used.
        long now = System.currentTimeMillis();
        UsageEvents evs = usm.queryEventsForSelf(now - USAGE_INTERVAL, now);
        if (evs == null)
            return;
        UsageEvents.Event ev = new UsageEvents.Event();
        // Time between consecutive bucket changes is credited to the bucket in force before the
        // later event. Time before the first event in the window is not credited, and the bucket
        // before any event is UNKNOWN.
        Bucket bucket = Bucket.UNKNOWN;
        Map<Bucket, Long> times = new EnumMap<>(Bucket.class);
        long last = -1;
        long first = -1;
        while (evs.hasNextEvent()) {
            evs.getNextEvent(ev);
            if (ev.getEventType() != UsageEvents.Event.STANDBY_BUCKET_CHANGED)
                continue;
            Bucket nb = Bucket.findBucket(ev.getAppStandbyBucket());
            long stamp = ev.getTimeStamp();
            if (first == -1)
                first = stamp;
            // This is skipped for the first event, which only sets the starting bucket and stamp.
            if (last != -1) {
                long scheduled = stamp - last;
                Long currentTotal = times.get(bucket);
                if (currentTotal == null)
                    times.put(bucket, scheduled);
                else
                    times.put(bucket, currentTotal + scheduled);
            }
            bucket = nb;
            last = stamp;
        }
        // Credits the span from the last change until now to the final bucket. For example, with
        // events at hour 0 (ACTIVE) and hour 10 (RARE) and now at hour 30, ACTIVE gets 10 h and
        // RARE gets 20 h.
        if (bucket != null) {
            long scheduled = now - last;
            Long currentTotal = times.get(bucket);
            if (currentTotal == null)
                times.put(bucket, scheduled);
            else
                times.put(bucket, currentTotal + scheduled);
        }
        // Continuing the example, range is 30 h and SampleHours is 30. The shares are truncated by
        // the cast to long, so Active is 33, Rare is 66, and the other buckets are 0.
        long range = now - first;
        long sampleHours = range / (60 * 60 * 1000);
        Bucket typicalBucket = Bucket.UNKNOWN;
        long longestTime = 0;
        // Every bucket gets a key, 0 if it has no time. The strict comparison keeps the earlier
        // enum constant on ties, and UNKNOWN remains typical when all totals are zero.
        for (Bucket b : Bucket.values()) {
            Long l = times.get(b);
            if (l == null)
                l = 0L;
            double pc = (double) l / (double) range * 100;
            buckets.put(camelCase(b.name()), (long) pc);
            if (l > longestTime) {
                longestTime = l;
                typicalBucket = b;
            }
        }
        ps.put("TypicalBucket", camelCase(typicalBucket.name()));
        ps.put("SampleHours", sampleHours);
    }

    /**
     * Memory is omitted when getTotalMemoryMB returns 0, which happens when no ActivityManager is
     * available.
     */
    private void reportSystemInfo(Context context) throws JSONException {
        ActivityManager mgr = context.getSystemService(ActivityManager.class);
        JSONObject si = new JSONObject();
        si.put("Manufacturer", Build.MANUFACTURER);
        si.put("Model", Build.MODEL);
        int mem = getTotalMemoryMB(mgr);
        if (mem > 0) {
            si.put("Memory", mem);
        }
        si.put("CPU", generateCPU());
        si.put("OS", generateOS());
        si.put("Displays", generateDisplays(context));
        si.put("Device", generateDevice(context));
        ECAPICommands.get().actionReportSystemInfo(si);
    }

    private JSONObject generateOS() throws JSONException {
        JSONObject os = new JSONObject();
        os.put("Platform", "Android");
        if (isChromebook()) {
            os.put("Edition", "ChromeOS");
        }
        JSONObject android = new JSONObject();
        android.put("SDK", Build.VERSION.SDK_INT);
        android.put("Release", Build.VERSION.RELEASE);
        android.put("Codename", Build.VERSION.CODENAME);
        android.put("Incremental", Build.VERSION.INCREMENTAL);
        android.put("Patch", Build.VERSION.SECURITY_PATCH);
        android.put("BuildType", Build.TYPE);
        android.put("BuildTime", Build.TIME);
        android.put("BuildTags", Build.TAGS);
        android.put("Board", Build.BOARD);
        android.put("Device", Build.DEVICE);
        android.put("BuildDisplayName", Build.DISPLAY);
        os.put("Android", android);
        // Reports 64 when the device lists any 64-bit ABI, regardless of which ABI this process
        // runs under.
        if (Build.SUPPORTED_64_BIT_ABIS.length > 0)
            os.put("Bits", 64);
        else
            os.put("Bits", 32);
        guessMajorMinor(os);
        // Build.SUPPORTED_ABIS is ordered from most to least preferred, so current becomes the
        // first ABI this code recognises. Unrecognised ABIs are only logged.
        Architecture current = null;
        EnumSet<Architecture> supported = EnumSet.noneOf(Architecture.class);
        for (String z : Build.SUPPORTED_ABIS) {
            log("Supported ABI: " + z);
            Architecture a = translateArchitecture(z);
            if (a == null)
                log("Ignoring architecture " + z);
            else {
                if (current == null)
                    current = a;
                supported.add(a);
            }
        }
        os.put("Architecture", current.torretiaName());
        JSONObject all = new JSONObject();
        // Lists every known architecture with a boolean, so the receiver gets the same key set
        // from every device.
        for (Architecture item : Architecture.values()) {
            all.put(item.torretiaName(), supported.contains(item));
        }
        os.put("SupportedArchitectures", all);
        return os;
    }

    /**
     * Derives Major and Minor from the release string. "14" gives 14/0, "8.1.0" gives 8/1, and
     * "4.4" gives 4/4. A string with one non-numeric part such as "11-beta", or with four or more
     * parts, is only logged, and both keys are left out.
     */
    private void guessMajorMinor(JSONObject os) throws JSONException {
        String sdk = Build.VERSION.RELEASE;
        if (isNumber(sdk)) {
            os.put("Major", Integer.parseInt(sdk));
            os.put("Minor", 0);
            return;
        }
        String[] versions = sdk.split("\\.");
        if (versions.length == 2 || versions.length == 3) {
            for (String v : versions) {
                if (!isNumber(v)) {
                    log("Does not look like an Android version: \"" + sdk + "\" (\"" + v + "\")");
                    return;
                }
            }
        } else {
            log("Does not look like an Android version: \"" + sdk + "\"");
            return;
        }
        os.put("Major", Integer.parseInt(versions[0]));
        os.put("Minor", Integer.parseInt(versions[1]));
    }

    /**
     * An empty string is rejected here, so a release such as "8..1" fails the per-part check.
     */
    private boolean isNumber(String s) {
        if (s.length() == 0)
            return false;
        for (char z : s.toCharArray()) {
            if (!Character.isDigit(z))
                return false;
        }
        return true;
    }

    private JSONObject generateCPU() throws JSONException {
        JSONObject cpu = new JSONObject();
        cpu.put("Logical", Runtime.getRuntime().availableProcessors());
        // The description is left out when /proc/cpuinfo is absent or has neither matching line.
        String desc = getCPUOrSOCName();
        if (desc != null) {
            cpu.put("Description", desc);
        }
        return cpu;
    }

    /**
     * Turns an upper-snake name into joined capitalised words. "WORKING_SET" becomes "WorkingSet",
     * and "X86_64" becomes "X8664" because a part starting with a digit is only lowercased. Each
     * underscore-separated part must be non-empty, which holds for every enum name here.
     */
    private static String camelCase(String name) {
        String[] ws = name.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : ws) {
            sb.append(camelWord(word));
        }
        return sb.toString();
    }

    private static String camelWord(String name) {
        name = name.toLowerCase();
        char ch = name.charAt(0);
        if (Character.isAlphabetic(ch)) {
            ch = Character.toUpperCase(ch);
            return ch + name.substring(1);
        }
        return name;
    }

    private enum Bucket {
        ACTIVE, FREQUENT, RARE, RESTRICTED, WORKING_SET, UNKNOWN;

        /**
         * Maps UsageStatsManager bucket constants. RESTRICTED is checked only from API 30, where
         * that constant exists. Any unmatched value becomes UNKNOWN.
         */
        static Bucket findBucket(int bucket) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (bucket == UsageStatsManager.STANDBY_BUCKET_RESTRICTED)) {
                return RESTRICTED;
            }
            switch(bucket) {
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    return ACTIVE;
                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    return FREQUENT;
                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    return RARE;
                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    return WORKING_SET;
            }
            return UNKNOWN;
        }
    }

    private enum Architecture {
        ARM("armeabi-v7a", 32),
        ARM64("arm64-v8a", 64),
        I386("x86", 32),
        X86_64("x86_64", 64);
        /**
         * androidName must equal the ABI strings reported in Build.SUPPORTED_ABIS for
         * translateArchitecture to match.
         */
        final String androidName;
        final int bits;

        Architecture(String androidName, int bits) {
            this.androidName = androidName;
            this.bits = bits;
        }

        /**
         * Produces the name used as a JSON key and value, for example "Arm64" for ARM64.
         */
        public String torretiaName() {
            return camelCase(name());
        }
    }

    private Architecture translateArchitecture(String androidName) {
        for (Architecture a : Architecture.values()) {
            if (a.androidName.equals(androidName))
                return a;
        }
        return null;
    }

    /**
     * Both patterns must match the whole line. A "Hardware : X" line returns "X" at once.
     * Otherwise the last "model name" line read is returned, or null if neither appears.
     */
    private String getCPUOrSOCName() {
        try (FileInputStream fis = new FileInputStream("/proc/cpuinfo");
             BufferedInputStream bis = new BufferedInputStream(fis);
             InputStreamReader isr = new InputStreamReader(bis);
             BufferedReader br = new BufferedReader(isr)) {
            Pattern hardwarePattern = Pattern.compile("Hardware\\s*: (.*)");
            Pattern processorPattern = Pattern.compile("model name\\s*: (.*)");
            String processor = null;
            while (true) {
                String line = br.readLine();
                if (line == null)
                    break;
                Matcher m = hardwarePattern.matcher(line);
                if (m.matches()) {
                    return m.group(1);
                }
                m = processorPattern.matcher(line);
                if (m.matches()) {
                    processor = m.group(1);
                }
            }
            return processor;
        } catch (FileNotFoundException e) {
            log("No /proc/cpuinfo, not returning CPU name");
            return null;
        } catch (IOException e) {
            Logger.get().log(SystemReporter.class.getSimpleName(), "Cannot read /proc/cpuinfo", e);
            return null;
        }
    }

    /**
     * Matches a DEVICE ending in "_cheets" or starting with "cheets_", with at least one character
     * on the other side. The match applies to the whole string.
     */
    public static boolean isChromebook() {
        return Build.DEVICE != null && (Build.DEVICE.matches(".+_cheets|cheets_.+"));
    }

    /**
     * totalMem is in bytes and is divided by 1,048,576. For example, 4,294,967,296 bytes gives
     * 4096.
     */
    private int getTotalMemoryMB(ActivityManager mgr) {
        if (mgr == null)
            return 0;
        ActivityManager.MemoryInfo out = new ActivityManager.MemoryInfo();
        mgr.getMemoryInfo(out);
        return (int) (out.totalMem / (1024 * 1024));
    }

    /**
     * Count includes every display, but only display 0, the default display, is described in
     * detail.
     */
    private JSONObject generateDisplays(Context context) throws JSONException {
        JSONObject displays = new JSONObject();
        DisplayManager mgr = context.getSystemService(DisplayManager.class);
        displays.put("Count", mgr.getDisplays().length);
        displays.put("Primary", generateDisplay(mgr.getDisplay(0)));
        return displays;
    }

    /**
     * Physical size is pixels divided by dots per inch, for example 1080/420 ≈ 2.57 inches. Size
     * in dp is pixels divided by density, for example 1080/2.625 ≈ 411.4. The dp values are
     * written to both the top level and the Android object.
     */
    private JSONObject generateDisplay(Display disp) throws JSONException {
        JSONObject display = new JSONObject();
        JSONObject android = new JSONObject();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getRealMetrics(metrics);
        display.put("WidthPixels", metrics.widthPixels);
        display.put("HeightPixels", metrics.heightPixels);
        android.put("Density", metrics.density);
        android.put("XDPI", metrics.xdpi);
        android.put("YDPI", metrics.ydpi);
        int flags = disp.getFlags();
        android.put("IsRound", (flags & Display.FLAG_ROUND) == Display.FLAG_ROUND);
        android.put("IsPresentation", (flags & Display.FLAG_PRESENTATION) == Display.FLAG_PRESENTATION);
        android.put("IsPrivate", (flags & Display.FLAG_PRIVATE) == Display.FLAG_PRIVATE);
        double width = (double) metrics.widthPixels / (double) metrics.xdpi;
        double height = (double) metrics.heightPixels / (double) metrics.ydpi;
        display.put("WidthInches", width);
        display.put("HeightInches", height);
        width = (double) metrics.widthPixels / (double) metrics.density;
        height = (double) metrics.heightPixels / (double) metrics.density;
        android.put("WidthDP", width);
        android.put("HeightDP", height);
        display.put("WidthDP", width);
        display.put("HeightDP", height);
        display.put("Android", android);
        // getCutout exists only from API 29. Devices without a cutout report 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = disp.getCutout();
            int cutouts = 0;
            if (cutout != null && cutout.getBoundingRects() != null)
                cutouts = cutout.getBoundingRects().size();
            android.put("CutoutCount", cutouts);
        }
        return display;
    }

    private JSONObject generateDevice(Context context) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("Keyboard", hasKeyboard(context));
        JSONObject android = new JSONObject();
        m.put("Android", android);
        PackageManager pm = context.getPackageManager();
        android.put("Touch", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
        android.put("Multitouch", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH));
        boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        android.put("Telephony", hasTelephony);
        boolean isChromebook = isChromebook();
        boolean hasLandscape = pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE);
        boolean hasPortrait = pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT);
        boolean hasKeyboard = hasKeyboard(context);
        // Branch order sets precedence, and the first match wins. A car with a keyboard is
        // reported as Car, and a Chromebook-like device is reported as Chromebook even if it is
        // also tablet-sized.
        String formFactor = null;
        if (pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
            formFactor = "Car";
        } else if (pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) {
            formFactor = "TV";
        } else if (pm.hasSystemFeature(PackageManager.FEATURE_PC) ||
                (hasKeyboard && hasLandscape && !hasPortrait) ||
                isChromebook) {
            formFactor = "Chromebook";
        } else if (pm.hasSystemFeature(PackageManager.FEATURE_EMBEDDED)) {
            formFactor = "Embedded";
        } else if (isTabletSize(context)) {
            formFactor = "Tablet";
        } else if (hasTelephony) {
            formFactor = "Phone";
        } else {
            formFactor = "Unknown";
        }
        boolean hasBackCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        android.put("FrontCamera", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
        android.put("BackCamera", hasBackCamera);
        if (formFactor != null)
            m.put("FormFactor", formFactor);
        return m;
    }

    /**
     * A real width above 600 dp counts as tablet-sized. For example, 1600 px at density 2.0 is 800
     * dp.
     */
    private boolean isTabletSize(Context context) {
        DisplayManager disp = context.getSystemService(DisplayManager.class);
        Display display = disp.getDisplay(0);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int width = metrics.widthPixels;
        float widthInDP = width / metrics.density;
        return widthInDP > 600;
    }

    /**
     * True only when the current configuration reports a QWERTY keyboard. Other keyboard types
     * count as no keyboard.
     */
    public static boolean hasKeyboard(Context context) {
        return context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }
}
