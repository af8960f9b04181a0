/*
 * Announces a meeting started in a conversation, built either from an incoming message
 * notification or from fields supplied directly. Its identity is the subject, group name,
 * timestamp and conversation ID: equals and hashCode use these four, the tag is built from
 * conversation ID and timestamp, and a negative meeting ID is derived from the hash. It expires
 * ten minutes after its timestamp through getKillTime, and it reports that it must be delayed.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.PayloadMultiple;
import com.torretia.breeze2.service.firebase.notifications.types.IMNewMessage;

import java.util.Locale;
import java.util.Objects;

public class MeetNow extends AggregateNotification implements PayloadMultiple {
    private final String convID;

    /**
     * Ten minutes in milliseconds, 10 × 60 × 1000 = 600000, added to the timestamp to give the
     * kill time, so the timestamp must also be in milliseconds.
     */
    public static final int MEET_NOW_TIME = 10 * 60 * 1000;

    private final String subjectName;
    private final String groupName;
    private final String notificationID;

    public MeetNow(IMNewMessage notif, Context c) {
        super(MessageTypes.NotificationType.CONFERENCE, c, notif.getTimestamp());
        this.subjectName = notif.getSubjectName();
        this.groupName = notif.getConversationTitle();
        this.convID = notif.getConversationId();
        // The tag joins conversation ID and timestamp, e.g. "MEETNOW:abc:1000", so two meetings in
        // one conversation at different times get separate tags.
        this.notificationID = "MEETNOW:" + convID + ":" + notif.getTimestamp();
        log("Created MeetNow, meeting ID " + hashCode());
    }

    /**
     * Takes the same four values the message-based constructor reads from the notification, and
     * builds the tag in the same format.
     */
    public MeetNow(String subjectName, String groupName, long timestamp, String convID, Context context) {
        super(MessageTypes.NotificationType.CONFERENCE, context, timestamp);
        this.subjectName = subjectName;
        this.groupName = groupName;
        this.convID = convID;
        this.notificationID = "MEETNOW:" + convID + ":" + timestamp;
        log("Created MeetNow from tracker, meeting ID " + hashCode());
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.CONFERENCE;
    }

    @Override
    public String getTitle() {
        return groupName;
    }

    @Override
    public String getSubTitle() {
        return String.format(Locale.getDefault(), getContext().getString(R.string.messages_interst_meet), subjectName);
    }

    @Override
    protected long getKillTime() {
        return getTimestamp() + MEET_NOW_TIME;
    }

    @Override
    public String getNotificationTag() {
        return notificationID;
    }

    @Override
    protected String getCategory() {
        return NotificationCompat.CATEGORY_EVENT;
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.MEETINGS;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getMeetNowConvID() {
        return convID;
    }

    @Override
    public boolean mustDelay() {
        return true;
    }

    /**
     * Equal meetings share a hash and therefore this ID; e.g. a hash of 42 gives -43, and a hash
     * of -7 gives -8.
     */
    @Override
    public long getMeetingId() {
        // Negative ID derived from the hash, clamped to stay within int range
        return -Math.min(Math.abs(hashCode()) + 1, 2147483645);

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeetNow meetNow = (MeetNow) o;
        return subjectName.equals(meetNow.subjectName)
                && groupName.equals(meetNow.groupName)
                && getTimestamp() == meetNow.getTimestamp()
                && convID.equals(meetNow.convID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(subjectName, groupName, getTimestamp(), convID);
    }
}
