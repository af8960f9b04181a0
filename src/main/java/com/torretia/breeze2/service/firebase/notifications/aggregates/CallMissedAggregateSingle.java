/*
 * Shows missed calls from one contact, titled with that contact's info and worded either for a
 * single call or for a count. It shares the CALL_MISSED ID, channel, icon and maximum priority
 * with the multi-caller variant, and differs by reporting that it must be aggregated.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.components.Contact;
import com.torretia.breeze2.ui.helpers.ColorProvider;

import java.util.Locale;

public class CallMissedAggregateSingle extends AggregateNotification {

    private final int missedCalls;
    private final Contact contact;

    public CallMissedAggregateSingle(Contact singleContact, int recentMissedCalls, Context context, long timestamp) {
        super(MessageTypes.NotificationType.CALL_NEW_MISSED, context, timestamp);
        this.contact = singleContact;
        this.missedCalls = recentMissedCalls;
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.CALL_MISSED;
    }

    /**
     * Falls back to the generic missed-call title when the contact info is empty, so a caller
     * without info still gets a readable title.
     */
    @Override
    public String getTitle() {
        String s = contact.getInfo();
        return s.isEmpty() ? loc(R.string.notification_call_missed_title) : s;
    }

    @Override
    public String getSubTitle() {
        // Exactly one call uses the singular string; any other count, e.g. 3, is formatted into
        // the plural template with the default locale.
        if (missedCalls == 1) {
            return loc(R.string.notification_call_missed_single);
        } else {
            return String.format(Locale.getDefault(), loc(R.string.notification_call_missed), missedCalls);
        }
    }

    @Override
    public int getIconColor() {
        return ColorProvider.notifIcon[1];
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.CALLS_MISSED;
    }

    /**
     * Returns true whatever the flag says.
     */
    @Override
    public boolean mustAggregate(boolean ignore) {
        return true;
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

    @Override
    protected int getPriority() {
        return NotificationCompat.PRIORITY_MAX;
    }

}
