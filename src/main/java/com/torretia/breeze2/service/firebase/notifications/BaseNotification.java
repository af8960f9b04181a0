/*
 * Forms the common base for push notifications: parse reads the shared header (type, pushed time,
 * version, retry count) from the JSON, isSupported validates it, and getNotificationParams gathers
 * the overridable getters into one MessagingService.NotificationParams for display. Subclasses
 * override only the getters that differ from the defaults, which mostly return empty, false, null
 * or the NONE sentinel. setContext must run before loc or getContext are used, and setOnlyOnce
 * must run before getNotificationParams for the flag to be carried over. Classes that also
 * implement PayloadMultiple get a per-instance tag, so several notifications with one id can
 * coexist.
 */
package com.torretia.breeze2.service.firebase.notifications;

import android.app.Notification;
import android.content.Context;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.Message;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.ui.helpers.ColorProvider;

import org.json.JSONObject;

public abstract class BaseNotification extends ComponentBase {

    public static final String payloadRoot = "sl";
    public static final String xtraConvId = "convId";
    public static final String xtraConvType = "convType";
    public static final String xtraConvMessageId = "xtraConvMessageId";
    public static final String xtraMeetingId = "xtraMeetingId";
    public static final String xtraOpenInMeetingChat = "xtraOpenInMeetingChat";
    public static final String xtraNotifType = "notifType";
    /**
     * Sentinel for "no value", returned by the default getConversationMessageId, getMeetingId and
     * getKillTime.
     */
    public static final int NONE = -1;
    public static final int INBOX_LINES = 7;
    public static final String xtraTitleHint = "xtraTitleHint";
    private static final String NOTIFICATION_TAG = "notifs";
    public long version;
    public long type;
    public long time;
    public long retried;
    /**
     * Nested "evsip" object read in parse; protected so subclasses can read further fields from
     * it.
     */
    protected JSONObject jsonEVSIP;
    private boolean onlyOnce;
    private Context context;
    /**
     * Stays null when the parsed type code matches no NotificationType value; isSupported rejects
     * that case.
     */
    public MessageTypes.NotificationType payloadType;

    protected BaseNotification() {}

    public NotificationId getNotifId() {
        return NotificationId.UNSET;
    }

    protected abstract String getCategory();

    public String getConversationId() {
        return "";
    }

    protected long getConversationMessageId() {
        return NONE;
    }

    public long getMeetingId() {
        return NONE;
    }

    public long getConversationType() {
        return 0;
    }

    protected boolean getOpenInMeetingChat() {
        return false;
    }

    public abstract String getTitle();

    // some notifs might wanna pass a title via xtras in order to show "in conversation with WXYZ"
    public String getTitleHint() {
        return getTitle();
    }

    public abstract String getSubTitle();

    // Get Text to show in the notification
    protected String getBigText() { return null; };

    // Get text to show in a notification grouping
    protected String[] getInboxText() { return null; }

    public boolean mustDelay() {
        return false;
    }

    // Get user facing type of notification this is!
    public abstract NotificationChannelId getNotifChannel();

    public int getIconId() {
        return R.drawable.status_bar_general;
    }

    /**
     * Index 0 is the same entry that NotificationChannelId.Color.BLUE uses.
     */
    public int getIconColor() {
        return ColorProvider.notifIcon[0];
    }

    public long getTimestamp() {
        // pushed_time is taken as seconds and converted to milliseconds, e.g. 1500 becomes
        // 1500000.
        long tm = getTimeSecs() * 1000;
        return tm;
    }

    public long getTimeSecs() {
        return time;
    }

    protected int getPriority() {
        return 1;
    }

    protected long getKillTime() {
        return NONE;
    }

    public boolean startsService() {
        return false;
    }

    /**
     * The base version always throws IllegalStateException, so any subclass on which this is
     * called must override it.
     */
    public boolean waitForService(long deadline) {
        throw new IllegalStateException("You must implement waitForService()!");
    }

    public boolean mustAggregate(boolean isMuted) {
        return false;
    }

    public BaseNotification aggregate(boolean muted) {
        return null;
    }

    protected boolean shouldNotifyDismiss() {
        return false;
    }

    public boolean cancelsNotification() {
        return false;
    }

    public Notification.Action[] getActions() {
        return null;
    }

    public boolean getForceOngoing() {
        return false;
    }

    public final String generateNotificationTag() {
        // add the id to the multiple tag
        if (this instanceof PayloadMultiple) {
            // For example, a notification with id IM and tag "42" yields "IM:42". Without
            // PayloadMultiple the tag is just the enum name, so every notification with that id
            // shares one tag.
            return getNotifId() + ":" + ((PayloadMultiple) this).getNotificationTag();
        }
        return getNotifId().toString();
    }

    public MessagingService.NotificationParams getNotificationParams() {
        // Each field comes from an overridable getter, so on a MustAggregateNotification subclass
        // this call throws at getTitle.
        MessagingService.NotificationParams notifParams = new MessagingService.NotificationParams(getNotifId());
        notifParams.title = getTitle();
        notifParams.titleHint = getTitleHint();
        notifParams.messageBody = getSubTitle();
        notifParams.iconId = getIconId();
        notifParams.whenms = getTimestamp();
        notifParams.iconColor = getIconColor();
        notifParams.convId = getConversationId();
        notifParams.convType = getConversationType();
        notifParams.convMessageId = getConversationMessageId();
        notifParams.priority = getPriority();
        notifParams.bigText = getBigText();
        notifParams.inboxText = getInboxText();
        notifParams.category = getCategory();

        // onlyOnce is only set by setOnlyOnce and never cleared.
        notifParams.onlyOnce = onlyOnce;
        notifParams.killTime = getKillTime();
        notifParams.allowMultipleInstances = this instanceof PayloadMultiple;
        notifParams.tag = generateNotificationTag();
        notifParams.shouldNotifyDismiss = shouldNotifyDismiss();
        notifParams.channel = getNotifChannel();
        notifParams.actions = getActions();
        notifParams.forceOngoing = getForceOngoing();
        notifParams.meetingId = getMeetingId();
        notifParams.openInMeetingChat = getOpenInMeetingChat();
        return notifParams;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        // The type code sits inside "evsip" under the decimal string of
        // Message.Key.NOTIFICATION_TYPE's value, while time, version and retry count are read from
        // the top level.
        jsonEVSIP = getObj(json, "evsip");
        type = getLong(jsonEVSIP, key(Message.Key.NOTIFICATION_TYPE));
        time = getLong(json, "pushed_time");
        version = getLong(json, "version");
        retried = getLongNoDebug(json, "retried");
        // Linear search over all NotificationType values where the first match wins; if none
        // matches, payloadType keeps its previous value.
        for (MessageTypes.NotificationType t : MessageTypes.NotificationType.values()) {
            if (t.getVal() == type) {
                payloadType = t;
                break;
            }
        }
    }

    public final MessageTypes.NotificationType getPayloadType() {
        return payloadType;
    }

    protected final String loc(int loc) {
        // Throws NullPointerException if setContext has not been called first.
        return context.getString(loc);
    }

    public boolean isSupported(JSONObject json, long min_supported_version, long max_supported_version) {
        // Parses as a side effect, so after a true result the header fields and payloadType are
        // already filled in.
        parse(json);

        // A type of zero or below is rejected before the version is looked at.
        if (this.type <= 0) {
            logw("Received notification with no type! ignoring");
            return false;
        }

        // Both bounds are inclusive: with min and max both 1, only version 1 passes.
        if ((version < min_supported_version) || (version > max_supported_version)) {
            logw("Received notification of version " + version +
                    " but can only support [" + min_supported_version + ", " + max_supported_version + "]" +
                    "! ignoring");
            return false;
        }

        if (getPayloadType() == null) {
            logw("Unkown payload type " + type + " ignoring!");
            return false;
        }

        return true;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return "" + getPayloadType() + " (" + type + ")  v." + version + " retried: " + retried;
    }

    protected Context getContext() {
        return context;
    }

    public void setOnlyOnce() {
        onlyOnce = true;
    }
}
