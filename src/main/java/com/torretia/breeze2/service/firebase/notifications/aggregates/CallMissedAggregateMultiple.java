/*
 * Shows a count of missed calls without naming a caller. It shares the CALL_MISSED notification
 * ID, the missed-calls channel, the icon and the maximum priority with the single-contact variant,
 * and unlike that variant it does not override mustAggregate.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.ui.helpers.ColorProvider;

import java.util.Locale;

public class CallMissedAggregateMultiple extends AggregateNotification {

    /**
     * Count shown in the subtitle, set once by the constructor.
     */
    final int missedCalls;

    public CallMissedAggregateMultiple(int recentMissedCalls, Context context, long timestamp) {
        super(MessageTypes.NotificationType.CALL_NEW_MISSED, context, timestamp);
        this.missedCalls = recentMissedCalls;
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.CALL_MISSED;
    }

    @Override
    public String getTitle() {
        return loc(R.string.notification_call_missed_title);
    }

    @Override
    public String getSubTitle() {
        // Formats the count with the default locale, e.g. 4 missed calls puts 4 into the localized
        // count template.
        return String.format(Locale.getDefault(), loc(R.string.notification_call_missed), missedCalls);
    }

    @Override
    public int getIconColor() {
        return ColorProvider.notifIcon[1];
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.CALLS_MISSED;
    }

    @Override
    protected String getCategory() {
        return NotificationCompat.CATEGORY_CALL;
    }

    @Override
    public int getIconId() {
        return R.drawable.status_bar_call_missed;
    }

    @Override
    protected boolean shouldNotifyDismiss() {
        return true;
    }

    /**
     * Uses the highest priority, above the HIGH level the message aggregates use.
     */
    @Override
    protected int getPriority() {
        return NotificationCompat.PRIORITY_MAX;
    }

}
