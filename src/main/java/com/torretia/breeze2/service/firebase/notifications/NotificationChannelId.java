/*
 * Lists the notification channels, each with a localized title resource, a NotificationManager
 * importance, a sound usage code, an optional accent color, and vibration and do-not-disturb
 * override flags. Three constructors fill the same final fields. The shorter ones default to
 * vibration on and DND override off, and the three-argument form also leaves the color null.
 * getColor resolves the optional Color to a ColorProvider.notifIcon entry, or to 0 when there is
 * none.
 */
package com.torretia.breeze2.service.firebase.notifications;

import android.app.NotificationManager;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.helpers.ColorProvider;

public enum NotificationChannelId {
    MESSAGES(R.string.android_notificationChannel_messages, NotificationManager.IMPORTANCE_HIGH, 8, Color.BLUE),
    CALLS_MISSED(R.string.android_notificationChannel_callsMissed, NotificationManager.IMPORTANCE_DEFAULT, 0, Color.RED, false, false),
    CALLS_ONGOING(R.string.android_notificationChannel_callsOngoing, NotificationManager.IMPORTANCE_LOW, 0, null, false, false),
    MEETINGS(R.string.android_notificationChannel_meetings, NotificationManager.IMPORTANCE_HIGH, 10, Color.GREEN, true, true),
    FAILURES(R.string.android_notificationChannel_failures, NotificationManager.IMPORTANCE_HIGH, 10, null, true, true),
    CALLS_INCOMING(R.string.android_notificationChannel_incomingCalls, NotificationManager.IMPORTANCE_MAX, -1, null, false, false),
    CONTENT_SHARING(R.string.android_notificationChannel_contentSharing, NotificationManager.IMPORTANCE_HIGH, -1, null, true, false),
    IN_MEETING(R.string.android_notificationChannel_inCallMessages, NotificationManager.IMPORTANCE_HIGH, -1, Color.BLUE, true, true);

    final public int titleID;
    final public boolean vibration;
    final public boolean overrideDND;
    final public int importance;
    final public Color color;
    final public int notifSoundUsage;

    NotificationChannelId(int title, int importance, int notifSoundUsage) {
        this.titleID = title;
        this.importance = importance;
        this.notifSoundUsage = notifSoundUsage;
        this.color = null;
        this.vibration = true;
        this.overrideDND = false;
    }

    /**
     * Used by MESSAGES, which therefore keeps vibration on and DND override off.
     */
    NotificationChannelId(int title, int importance, int notifSoundUsage, Color color) {
        this.titleID = title;
        this.importance = importance;
        this.notifSoundUsage = notifSoundUsage;
        this.color = color;
        this.vibration = true;
        this.overrideDND = false;
    }

    NotificationChannelId(int title, int importance, int notifSoundUsage, Color color, boolean vibration, boolean overrideDND) {
        this.titleID = title;
        this.importance = importance;
        this.notifSoundUsage = notifSoundUsage;
        this.color = color;
        this.vibration = vibration;
        this.overrideDND = overrideDND;
    }

    /**
     * Channels without a color return 0. For example, CALLS_MISSED has RED with index 1, so it
     * returns ColorProvider.notifIcon[1].
     */
    public int getColor() {
        if (color == null) {
            return 0;
        } else {
            return color.getColor();
        }
    }

    public enum Color {
        BLUE(0),
        RED(1),
        GREEN(2);
        /**
         * Position in ColorProvider.notifIcon; BLUE's index 0 matches BaseNotification's default
         * icon color.
         */
        int index;

        Color(int index) {
            this.index = index;
        }

        public int getColor() {
            return ColorProvider.notifIcon[index];
        }
    }
}
