/*
 * Receives cloud push messages and turns their "sl" data payload into notification objects, which
 * it then posts to or cancels from Android's NotificationManager. A message that needs it first
 * starts PhoneLoopService, and the receiving thread waits for it up to a fixed deadline. Each
 * notification is then aggregated where needed, and held back while temporary mute is on if it
 * must be delayed. The static "OffThread" entry points queue their work on one shared
 * single-thread executor, so state changes and regeneration run in the order they were submitted.
 * Mute, delayed notifications, per-type alert times and the last token are static, guarded by the
 * class monitor; turning mute off rebuilds every notification through generateAll and posts them
 * with showNotifications.
 */
package com.torretia.breeze2.service.firebase;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.content.Preferences;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.BreezeExceptionHandler;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.NotificationLoginInfo;
import com.torretia.breeze2.service.PhoneLoopService;
import com.torretia.breeze2.service.QuiesceTracker;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.NotificationParser;
import com.torretia.breeze2.service.firebase.notifications.aggregates.AttachmentUploadFailure;
import com.torretia.breeze2.service.firebase.notifications.aggregates.NoMicPermissionNotification;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MessagesAggregator;
import com.torretia.breeze2.service.firebase.notifications.aggregators.MissedCallsAggregator;
import com.torretia.breeze2.service.meetings.NotificationMeetingsTracker;
import com.torretia.breeze2.ui.activities.ResumeDummy;
import com.torretia.breeze2.ui.helpers.ColorProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also builds Android Notification objects from NotificationParams for other callers, so channel,
 * intent and flag handling live in one place.
 */
public class MessagingService extends FirebaseMessagingService
{

    public static final String ACTION_OPEN_NOTIFICATION = "com.torretia.breeze2.OPEN_NOTIFICATION";
    public static final String ACTION_DISMISS_NOTIFICATION = "com.torretia.breeze2.DISMISS_NOTIFICATION";
    public static final String ACTION_OPEN_CALL_AFTER_SHARING_GAZUMPED = "com.torretia.breeze2.OPEN_CALL_SHARING_GAZUMPED";
    public static final String ACTION_STOP_SHARING = "com.torretia.breeze2.STOP_SHARING";

    public static final String ACTION_IGNORE_MEETING = "com.torretia.breeze2.IGNORE_MEETING";
    /**
     * 26 is the API level of Android O, the level that the channel and timeout code below tests
     * against through Build.VERSION_CODES.O.
     */
    public static final int NOTIFICATION_TIMEOUT_MIN_VERSION = 26;
    private static final String LOG_TAG = "MessagingService";
    /**
     * Milliseconds of uptime within which a second alert of the same NotificationId is made
     * alert-once; see shouldThrottleNotification.
     */
    private static final int BING_THROTTLE_PERIOD = 2000;
    /**
     * Intent extra key that carries the notification tag when several instances of one
     * notification type may be shown at once.
     */
    static final String NOTIFICATION_TAG = "notificationTag";
    /**
     * Milliseconds after a message's arrival by which a service-starting notification stops
     * waiting for PhoneLoopService.
     */
    private static final int CALL_WAKEUP_DEADLINE = 19000;
    private static final Timer timer = new Timer();
    /**
     * Uptime of the last alert attempt per NotificationId; it is read and written only inside the
     * synchronized shouldThrottleNotification.
     */
    private static final EnumMap<NotificationId, Long> lastBing = new EnumMap<>(NotificationId.class);
    /**
     * Created lazily by getExecutor under clientJobExecutorLock, then shared by every OffThread
     * method for the life of the process.
     */
    private static Executor clientJobExecutor;
    private static final Object clientJobExecutorLock = new Object();
    /**
     * While true, parsed notifications that report mustDelay are parked in delayedNotifications
     * instead of being shown; written only under the class monitor.
     */
    private static boolean temporaryMute;
    /**
     * The counter and the random source are combined in generateDataURI so that every non-service
     * PendingIntent gets a distinct data URI.
     */
    private static long stupidPendingIntentCounter = 0;
    private static final Random stupidPendingIntentRandom = new Random(); // Random numbers to make actions unique...
    /**
     * Serialises the check-then-create step in checkNotificationChannel so two threads cannot both
     * find a channel missing and build it.
     */
    private static final Object channelLookupLock = new Object();
    /**
     * Keyed by notification tag, so a later delayed notification with the same tag replaces an
     * earlier one; null when nothing is parked.
     */
    private static Map<String, BaseNotification> delayedNotifications;
    /**
     * Latest token seen from onNewToken or initialise, kept so resendToken can push it to the
     * server again.
     */
    private static String lastFCMToken;
    /**
     * Created on the first payload this service instance parses, then reused for later messages.
     */
    private NotificationParser notificationParser;

    /**
     * Queued behind any earlier executor job, so a read marker is applied before a later queued
     * regeneration reads the aggregator.
     */
    public static void cancelConversationOffThread(final String convId, final long seqnoVisible, final Context context)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                MessagingService.cancelConversation(convId, seqnoVisible, context);
            }
        });
    }

    public static void setTemporaryMuteOffThread(final boolean muted, final Context context)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                MessagingService.setTemporaryMute(muted, context);
            }
        });
    }

    /**
     * Passes a null PendingResult, so nothing is finished when the job completes.
     */
    public static void generateAllOffThread(final Context context)
    {
        generateAllOffThread(context, null);
    }

    /**
     * When a broadcast's PendingResult is given, it is finished in the finally block whether
     * generation succeeds or throws, so the broadcast is always released.
     */
    public static void generateAllOffThread(final Context context, final BroadcastReceiver.PendingResult result)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // generateAll collects the list while holding the class lock;
                    // showNotifications then posts it.
                    showNotifications(generateAll(context), context);
                }
                catch (Exception ex)
                {
                    Logger.get().log(MessagingService.class.getSimpleName(), "Generating notifications failed", ex);
                }
                finally
                {
                    if (result != null)
                        result.finish();
                }
            }
        });
    }

    public static void clearMissedCallsNotificationOffThread(final Context context)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                MessagingService.clearMissedCallsNotification(context);
            }
        });
    }

    public static void onAttachmentUploadForbiddenOffThread(final String convID,
                                                            final long convType,
                                                            final String convTitle,
                                                            final long index,
                                                            final Context context,
                                                            final AttachmentUploadFailure.Failure type,
                                                            final long fileSize,
                                                            final long maxSize)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                MessagingService.onAttachmentUploadForbidden(convID, convType, convTitle, index, context, type, fileSize, maxSize);
            }
        });
    }

    public static void onNoMicPermissionsOffThread(final Context context)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                MessagingService.onNoMicPermissions(context);
            }
        });
    }

    public static void onStartedFromNotificationOffThread(final Bundle notifExtra, final Context context)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                MessagingService.onStartedFromNotification(notifExtra, context);
            }
        });
    }

    public static void clearAllNotificationsOffThread(final Context context)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                MessagingService.clearAllNotifications(context);
            }
        });
    }

    /**
     * Removes the meeting's notification state through the meetings tracker once the user has
     * joined.
     */
    public static void onJoinedMeetingOffThread(final long conference_id, final Context context)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                MessagingService.clearConferenceID(conference_id, context);
            }
        });
    }

    /**
     * An existing channel with the same name is left exactly as it is, so the settings below apply
     * only when the channel is first created on a device.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void checkNotificationChannel(NotificationChannelId channelID,
                                                NotificationManager nm,
                                                Uri defaultSoundUri)
    {
        synchronized (channelLookupLock)
        {
            NotificationChannel chan = nm.getNotificationChannel(channelID.name());
            if (chan == null)
            {
                log(3, "Constructing notification channel " + channelID);
                chan = new NotificationChannel(channelID.name(), ApplicationBreeze2.getStr(channelID.titleID), channelID.importance);
                chan.enableVibration(channelID.vibration);
                if (channelID.vibration)
                    chan.setVibrationPattern( new long[]{ 300, 300 } );
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                // A sound usage of -1 makes the channel silent, 0 or a missing URI keeps the
                // system default sound, and any other value sets the default URI with that usage.
                if (channelID.notifSoundUsage == -1)
                    chan.setSound(null, null);
                else if (defaultSoundUri != null && channelID.notifSoundUsage != 0)
                {
                    AudioAttributes.Builder audioAttribs = new AudioAttributes.Builder();
                    audioAttribs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                    audioAttribs.setUsage(channelID.notifSoundUsage);
                    chan.setSound(defaultSoundUri, audioAttribs.build());
                }
                chan.setBypassDnd(channelID.overrideDND);
                // A colour of 0 means the channel has no light; any other value turns lights on in
                // that colour.
                int c = channelID.getColor();
                if (c != 0)
                {
                    chan.setLightColor(c);
                    chan.enableLights(true);
                }
                else
                    chan.enableLights(false);

                nm.createNotificationChannel(chan);
            }
        }
    }

    /**
     * Reverses the "notifType" extra that makeNotification writes as an enum ordinal, so the
     * number must come from this same NotificationId enum; without the key, or without a bundle,
     * it returns null.
     */
    public static NotificationId getNotificationType(Bundle extra)
    {
        if (extra == null)
            return null;
        if (extra.containsKey("notifType"))
        {
            int ordinal = extra.getInt("notifType");
            return NotificationId.values()[ordinal];
        }
        else
            return null;
    }

    public static boolean isIncomingCall(NotificationId nId)
    {
        return nId == NotificationId.CALL_INCOMING;
    }

    /**
     * Compares a raw notification id, such as the int handed to NotificationManager, against the
     * ordinals of the three conversation-related types.
     */
    public static boolean isSwitchToConversationId(int id)
    {
        return (id == NotificationId.IM.ordinal() ||
                id == NotificationId.ATTACHMENT_UPLOAD_FAIL.ordinal() ||
                id == NotificationId.IM_INCALL.ordinal());
    }

    /**
     * The PendingResult is finished in the finally block, so it must not be null; exceptions from
     * the dismissal handling are only logged.
     */
    public static void dismissedNotificationOffThread(final NotificationId nId,
                                                      final String notificationTag,
                                                      final Context context,
                                                      final BroadcastReceiver.PendingResult result,
                                                      final Bundle extra)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MessagingService.dismissedNotification(nId, notificationTag, context, extra);
                }
                catch (Exception ex)
                {
                    Logger.get().log(MessagingService.class.getSimpleName(), "Dismissing notification failed", ex);
                }
                finally
                {
                    result.finish();
                }
            }
        });
    }

    public static synchronized boolean getTemporaryMute()
    {
        return temporaryMute;
    }

    /**
     * Records the sign-in, stores the login info and clears the suspended login in that order,
     * then regenerates notifications unless a call is ringing.
     */
    public static void finishLoginOffThread(final Context context, final boolean newLogin, final String username, final String nickname, final boolean isRinging)
    {
        getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                Preferences.signedIn(context, newLogin);
                NotificationLoginInfo.getInstance(context).set(context, username, nickname);
                Preferences.setSuspendedLogin(context, "");

                if (!isRinging)
                    showNotifications(generateAll(context), context);
            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        log(3, "onTaskRemoved");
    }

    /**
     * A RuntimeException from handling goes to BreezeExceptionHandler as if it were uncaught,
     * instead of propagating into the Firebase service; an Error still propagates.
     */
    @Override
    public void onMessageReceived(RemoteMessage remsg)
    {
        try
        {
            handleMessageReceived (remsg);
        }
        catch (RuntimeException ex)
        {
            /* Runtime exceptions are passed to the uncaught exception handler */
            BreezeExceptionHandler ueh = new BreezeExceptionHandler();
            ueh.uncaughtException(Thread.currentThread(), ex);
        }
    }

    private void handleMessageReceived(RemoteMessage remsg)
    {
        // Uptime at arrival, the base for the service wait deadline and for the elapsed time
        // logged afterwards.
        final long startedMs = SystemClock.uptimeMillis();
        log ("onMessageReceived()");

        // The user's master notification switch; when off, the message is only counted and
        // dropped.
        if (getDisabled(this))
        {
            log ("Notifications disabled");
            NotificationStats.logDisabledMessage(this);
            return;
        }
        /* Important to log this, in case we don't parse the notification! */
        log ("received notification id:" + remsg.getMessageId() + " ttl " + remsg.getTtl() + " priority " + remsg.getPriority() + " original priority " + remsg.getOriginalPriority());

        /* The payload is carried as a string under the "sl" data key and parsed here. */
        String payloadstring = remsg.getData().get("sl");
        String payloadjson;
        // An empty "sl" value is treated the same as a missing one.
        if (payloadstring  == null || payloadstring.isEmpty())
            payloadjson = null;
        else
            payloadjson = payloadstring;

        /* Check for empties, both the data and notification */
        if (payloadjson == null)
        {
            log("Notification JSON is empty");
            // Without a payload, a plain notification block is still shown on the FAILURES
            // channel, and the message is counted as invalid either way.
            if (remsg.getNotification () != null)
            {
                log ("Showing notification");
                showNotification(remsg.getNotification ());
            }
            else
            {
                log (2, "Push Notification arrived but has no sl body!");
            }

            NotificationStats.logInvalidMessage(this);
            return;
        }
        else
        {
            if (notificationParser == null)
                notificationParser = new NotificationParser();
            BaseNotification n = notificationParser.parsePayload(this, payloadjson);

            // An unparsable payload is logged in redacted form and counted as invalid.
            if (n == null)
            {
                log (2, "Push Notification arrived but could not parse the payload object!" + Logger.redact(payloadjson));
                NotificationStats.logInvalidMessage(this);
                return;
            }
            else
            {
                /* Log stuff asynchronously */
                Thread loggingThread = logMessageOffThread(remsg, n.getPayloadType(), this);

                log("Notification type: " + n.getPayloadType() + " ttl " + remsg.getTtl() + " priority " + remsg.getPriority() + " original priority " + remsg.getOriginalPriority());
                /* The service is started here on the receiving thread, not on the executor thread. */
                if (n.startsService())
                {
                    log("Trying to start service...");
                    /* Blocks while the service starts up, at most until CALL_WAKEUP_DEADLINE after the
                       message arrived */
                    startService(new Intent(this, PhoneLoopService.class).putExtra("notifType", n.getNotifId().ordinal()));
                    // The deadline is absolute uptime: a message arriving at uptime 5000 waits at
                    // most until 24000. The quiesce flag below is cleared whether or not the
                    // service came alive.
                    boolean alive = n.waitForService(CALL_WAKEUP_DEADLINE + startedMs);
                    long elapsed = SystemClock.uptimeMillis() - startedMs;
                    log ("Service started: " + alive + " in " + elapsed + "ms");
                    QuiesceTracker.getInstance().setHandlingCloudNotification(false);
                }

                boolean delayed;
                // Aggregation and the delay decision share the class lock with setTemporaryMute,
                // so mute cannot switch off between reading it and parking the notification, which
                // would strand it until the next regeneration.
                synchronized (MessagingService.class)
                {
                    boolean muted = getTemporaryMute();
                    if (n.mustAggregate(muted))
                    {
                        log ("Aggregating...");
                        n = n.aggregate(muted);
                    }
                    // A notification that starts a service makes addDelayedNotification throw;
                    // that exception reaches the RuntimeException catch in onMessageReceived.
                    delayed = maybeDelayNotification(n);
                }
                if (delayed)
                {
                    NotificationStats.logDelayedMessage(this);
                    return; // Delay this notification
                }
                log ("Processing notification " + n);
                processNotification(n, this, startedMs);
                if (loggingThread != null)
                {
                    log ("Waiting for logging message to commit");
                    try
                    {
                        loggingThread.join();
                    }
                    catch (InterruptedException ignore) { }
                }
            }
        }
    }

    /**
     * Reads the priorities and TTL on the calling thread and hands only those values to the new
     * thread.
     */
    private Thread logMessageOffThread(RemoteMessage remsg, final MessageTypes.NotificationType payloadType, final Context context)
    {
        final int origPriority = remsg.getOriginalPriority();
        final int deliveredPriority = remsg.getPriority();
        final int origTTL = remsg.getTtl();
        Thread loggingThread;
        loggingThread = new Thread ()
        {
            @Override
            public void run ()
            {
                NotificationStats.logMessage(origPriority, deliveredPriority, origTTL, payloadType, context);
            }
        };

        loggingThread.start();
        return loggingThread;
    }

    /**
     * Parks the notification and returns true only when mute is on and the notification itself
     * asks to be delayed; null is never delayed.
     */
    private synchronized static  boolean maybeDelayNotification (BaseNotification n)
    {
        if (n == null)
            return false;

        if (getTemporaryMute() && n.mustDelay())
        {
            log(3, "Delaying notification " + n);
            addDelayedNotification(n);
            return true;
        }
        return false;
    }

    private static void log(int priority, String logMessage)
    {
        Logger.get().log(priority, LOG_TAG, logMessage);
    }

    private static void log(String logMessage)
    {
        log(3, logMessage);
    }

    /**
     * Reads the "notificationsAll" preference; true means every notification is suppressed.
     */
    private static boolean getDisabled(Context context)
    {
        return !Preferences.isOn(context, "notificationsAll");
    }

    /**
     * Either cancels the posted notification identified by its generated tag and id ordinal, or
     * builds its parameters and shows them; null parameters mean nothing is shown.
     */
    private static void processNotification(BaseNotification n, Context context, long processStartMs)
    {
        if (n == null)
            return;

        if (n.cancelsNotification())
        {
            log("Cancelling notification " + n.getNotifId());

            NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(n.generateNotificationTag(), n.getNotifId().ordinal());
        }
        else
        {
            NotificationParams np = n.getNotificationParams();

            if (np != null)
            {
                log("Showing notification payload: " + n + " -> " + np);
                log(3, "showing notification (payload) " + n);
                showNotification(np, context);
            }
            else
                log("No notification parameters, not displaying for type " + n.getPayloadType());
        }
    }

    private static Executor getExecutor()
    {
        synchronized (clientJobExecutorLock)
        {
            // Create a single threaded executor to make two things:
            // 1. We can do privileged work without blocking the calling thread
            // 2. We can process writes in order such as marking conversations as read before generating the notification
            //    to avoid the case where someone may read seqno n on one thread and seqno n + 1 on another, they might get
            //    processed out of order and the user sees messages that have already been read.
            if (clientJobExecutor != null)
                return clientJobExecutor;

            final ExecutorService svc = Executors.newSingleThreadExecutor();
            // The single thread is wrapped in CrashLoggingExecutorService before it is stored and
            // shared.
            clientJobExecutor = new CrashLoggingExecutorService(svc);
            return clientJobExecutor;
        }
    }

    /**
     * The aggregator works out the updated conversation notification under the class lock, and the
     * result is posted after the lock is released; null means nothing changed.
     */
    private static void cancelConversation(String convID, long seqnoVisible, Context context)
    {
        BaseNotification n = null;
        synchronized (MessagingService.class)
        {
            n = MessagesAggregator.get(context).clearConversation(convID, seqnoVisible, context, getTemporaryMute());
        }
        if (n != null)
            processNotification(n, context, -1);
    }

    /**
     * The icon is looked up by resource name among drawables; when none is found it stays 0, and
     * validate in showNotification swaps in the default icon.
     */
    private void showNotification(RemoteMessage.Notification notification)
    {
        NotificationParams p = new NotificationParams(NotificationId.GENERIC);
        p.channel = NotificationChannelId.FAILURES;
        p.title = notification.getTitle();
        p.messageBody = notification.getBody();
        p.iconId = getResIdFromString(notification.getIcon(), "drawable");
        p.whenms = System.currentTimeMillis();

        showNotification(p, this);
    }

    /**
     * Opening a missed-call or message notification resets its aggregator as a dismissal does; for
     * a meeting it reads the meeting id that makeNotification put in the intent.
     */
    private static synchronized void onStartedFromNotification(final Bundle notifExtra, Context context)
    {
        NotificationId id = getNotificationType(notifExtra);

        if (id == NotificationId.CALL_MISSED)
        {
            MissedCallsAggregator.get().onDismissedNotification(context);
        }
        else if (id == NotificationId.IM)
        {
            MessagesAggregator.get(context).setDismissed(context);
        }
        else if (id == NotificationId.CONFERENCE)
        {
            long meetingId = notifExtra.getLong("xtraMeetingId");

            if (meetingId != -1)
            {
                NotificationMeetingsTracker.getInstance(context).onOpenFromMeeting(context, meetingId, getTemporaryMute());
            }
        }
    }

    /**
     * Builds a one-off failure notification and shows it straight away, without passing through
     * aggregation or the mute delay.
     */
    private static void onAttachmentUploadForbidden(String convID,
                                                    long convType,
                                                    String convTitle,
                                                    long retrySeqno,
                                                    Context context,
                                                    AttachmentUploadFailure.Failure cause,
                                                    long fileSize,
                                                    long maxSize)
    {
        BaseNotification attachmentUploadFailure = new AttachmentUploadFailure(convID,
                                                                               convType,
                                                                               convTitle,
                                                                               retrySeqno,
                                                                               cause,
                                                                               fileSize,
                                                                               maxSize);
        attachmentUploadFailure.setContext(context);

        showNotification(attachmentUploadFailure.getNotificationParams(), context);
    }

    /**
     * Shown directly like the upload failure, with no aggregation or mute check.
     */
    private static void onNoMicPermissions(Context context)
    {
        BaseNotification noMicPerms = new NoMicPermissionNotification();
        noMicPerms.setContext(context);

        showNotification(noMicPerms.getNotificationParams(), context);
    }

    /**
     * Does nothing if the state is unchanged. Turning mute on only sets the flag; turning it off
     * regenerates everything, including parked notifications, while still holding the lock, and
     * the list is posted after the lock is released.
     */
    private static void setTemporaryMute (boolean mute, Context context)
    {
        List<BaseNotification> li = null;
        synchronized (MessagingService.class)
        {
            if (temporaryMute == mute)
                return;
            temporaryMute = mute;
            log(3, "Setting temporary mute to " + mute);
            if (temporaryMute)
                return; // Keep them suppressed until the call ends
            // The call has ended, add delayed notifications and re-generate the existing notifications, new aggregates
            // will start after this call ends.
            log(3, "Regenerating notifications after call ends");
            li = generateAll(context);
        }
        showNotifications(li, context);
    }

    /**
     * The tag and id must match the pair passed to notify; the id must also be a valid
     * NotificationId ordinal, because it is looked up for the log message.
     */
    static void cancelNotification (String tag, int notificationId, Context context)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        log (3, "Cancelling notification " +
                 notificationId + "=" + NotificationId.values()[notificationId] + " (" + tag + ")");

        mNotificationManager.cancel(tag, notificationId);
    }

    public static void cancelNotification(NotificationParams np, Context context)
    {
        if (np == null)
            return;
        cancelNotification(np.tag, np.id.ordinal(), context);
    }

    public static void cancelNotification(BaseNotification n, Context context)
    {
        if (n == null)
            return;
        cancelNotification(n.getNotificationParams(), context);
    }

    private static synchronized void dismissedNotification(NotificationId nId, String tag, Context context, Bundle extra)
    {
        log (3, "Dismissed notification of type " + nId);
        if (nId == NotificationId.CALL_MISSED)
        {
            MissedCallsAggregator.get().onDismissedNotification(context);
        }
        else if (nId == NotificationId.IM)
        {
            onDismissedMessagesNotification(context);
        }
        else if (nId == NotificationId.CONFERENCE)
        {
            NotificationMeetingsTracker.getInstance(context).onDismissedMeetingNotification(extra, context, getTemporaryMute());
        }
    }

    /**
     * validate fills in defaults on np itself before building. Posting again with the same tag and
     * ordinal replaces the existing notification instead of adding a second one.
     */
    public static void showNotification(NotificationParams np, final Context context)
    {
        np.validate();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = makeNotification(np, mNotificationManager, context);
        if (n == null)
        {
            /* It has expired */
            return;
        }
        else
        {
            log (3, "Showing notification id " + np.id + " ordinal " + np.id.ordinal() + " tag \"" + np.tag + "\"");
            mNotificationManager.notify(np.tag, np.id.ordinal(), n);
        }
    }

    /**
     * Works only for notifications that were posted with the enum name as their tag.
     */
    public static void clearSimpleNotification(Context context, NotificationId nId)
    {
        cancelNotification(nId.name(), nId.ordinal(), context);
    }

    public static Notification makeNotification(NotificationParams np, final Context context)
    {
        return makeNotification(np, (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE), context);
    }

    private static Notification makeNotification(NotificationParams np, NotificationManager nm, final Context context)
    {
        // Android vibration patterns alternate off and on times, so this is no delay followed by a
        // 100 ms buzz.
        long [] pattern = { 0, 100 };
        Uri defaultSoundUri = null;

        // Only a positive sound usage gets the default notification sound; -1 and 0 leave the
        // builder silent.
        if (np.channel.notifSoundUsage > 0)
            defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent notificationIntent = makeDummyIntent(context);
        notificationIntent.putExtra("notifType", np.id.ordinal());
        // Conversation extras are added only for a non-empty convId, and the message id only when
        // it is -1 or more, since -1 means none.
        if (np.convId != null && !np.convId.isEmpty())
        {
            notificationIntent.putExtra("convId", np.convId);
            notificationIntent.putExtra("convType", np.convType);
            notificationIntent.putExtra("xtraTitleHint", np.titleHint);
            if (np.convMessageId > -1)
                notificationIntent.putExtra("xtraConvMessageId", np.convMessageId);
        }
        if (np.openInMeetingChat)
            notificationIntent.putExtra("xtraOpenInMeetingChat", true);
        // A meeting id of -1 is left out of the intent.
        if (np.meetingId != -1)
            notificationIntent.putExtra("xtraMeetingId", np.meetingId);
        // With several instances allowed, the tag tells the opened activity which instance was
        // tapped.
        if (np.allowMultipleInstances)
            notificationIntent.putExtra(NOTIFICATION_TAG, np.tag);
        log(3, "intent extras:\n" + Logger.dumpBundleRedacted(notificationIntent.getExtras()));

        PendingIntent pendingNotificationIntent = makeActivityPendingIntent(context, notificationIntent, np);

        Notification.Builder b;

        b = new Notification.Builder(context);        
        b.setSmallIcon(np.iconId)
                .setContentTitle(np.title)
                .setContentText(np.messageBody)
                .setAutoCancel(true)
                .setPriority(np.priority)
                .setVibrate(pattern)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingNotificationIntent);

        b.setColor(np.iconColor);
        b.setVisibility(Notification.VISIBILITY_PRIVATE);
        if (np.actions != null)
        {
            for (Notification.Action a : np.actions)
            {
                b.addAction(a);
            }
        }

        NotificationChannelId chan = np.channel;
        // From Android O on, the channel must exist before the builder refers to it by name.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O)
        {
            checkNotificationChannel (chan, nm, defaultSoundUri);
            b.setChannelId(chan.name());
        }

        if (np.category != null)
            b.setCategory(np.category);
        // A timestamp of 0 or less hides the time on the notification.
        if (np.whenms > 0)
            b.setWhen(np.whenms).setShowWhen(true);
        else
            b.setShowWhen(false);

        // Check if we have a timeout. We do this after it's significantly been setup as this is a
        // sporadic event and the ordering is unimportant in the non-timer case
        if (np.killTime > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // killTime is wall-clock time: a killTime 30000 ms from now gives a timeout of 30000,
            // and a past killTime returns null, which showNotification treats as expired. Before
            // Android O, killTime is ignored.
            final long expires = System.currentTimeMillis();
            long timeout = np.killTime - expires;
            if (timeout < 0)
            {
                log (2, "Notification already expired");
                return null;
            }
            log (3, "Will kill notification after " + timeout + "ms");
            b.setTimeoutAfter(timeout);
        }

        // Check whether we want a big story text
        if (np.bigText != null)
        {
            b.setStyle(new Notification.BigTextStyle().bigText(np.bigText).setBigContentTitle(np.title));
        }
        else if (np.inboxText != null)
        {
            Notification.InboxStyle i = new Notification.InboxStyle();
            for (String text : np.inboxText)
            {
                i.addLine(text);
            }
            i.setBigContentTitle(np.title);
            b.setStyle(i);
        }
        else
            b.setStyle(null);


        /* And show the associated colour and light as well for good measure */
        int c = np.channel.getColor();
        // Lights blink in the channel colour, 900 ms on and 700 ms off.
        if (c != 0)
            b.setLights(c, 900, 700);

        // A delete intent is needed both to report dismissals and to tell apart the instances of a
        // multi-instance notification.
        if (np.shouldNotifyDismiss || np.allowMultipleInstances)
            b.setDeleteIntent(NotificationDismissReceiver.createDeleteIntent(context, np));

        // shouldThrottleNotification records the alert time every time it is called, so it is
        // skipped when np is already alert-once. When it returns true, np itself is changed to
        // alert once.
        if (!np.onlyOnce)
        {
            /* We'll only make a sound (and pop-up) if this hasn't occurred before in some time */
            if (shouldThrottleNotification(np.id))
            {
                np.onlyOnce = true;
            }
        }

        b.setOngoing(np.forceOngoing);

        Notification notif = b.build();

        // An ongoing notification gets NO_CLEAR and loses AUTO_CANCEL, overriding
        // setAutoCancel(true) above; any other notification gets the reverse.
        notif.flags = np.forceOngoing ? (notif.flags | Notification.FLAG_NO_CLEAR) : (notif.flags & ~Notification.FLAG_NO_CLEAR);
        notif.flags = np.forceOngoing ? (notif.flags & ~Notification.FLAG_AUTO_CANCEL) : (notif.flags | Notification.FLAG_AUTO_CANCEL);

        if (np.onlyOnce)
        {
            log (3, "Setting only once on notification...");
            notif.flags = notif.flags | Notification.FLAG_ONLY_ALERT_ONCE;
        }

        return notif;
    }

    /**
     * Each call stores the current uptime. Calls at 10000 and 11500 give 1500 ms, under 2000, so
     * the second is throttled; a third call at 13000 is again 1500 ms after the stored 11500, so a
     * steady stream stays throttled.
     */
    private static synchronized boolean shouldThrottleNotification(NotificationId id)
    {
        boolean shouldThrottle = false;
        Long ms = lastBing.get(id);
        long now = SystemClock.uptimeMillis();
        if (ms != null)
        {
            long elapsed = now - ms;
            if (elapsed < BING_THROTTLE_PERIOD)
            {
                log(3, "Throttling notification bing/heads up for " + id);
                shouldThrottle = true;
            }
        }

        lastBing.put (id, now);

        return shouldThrottle;
    }

    private static Intent makeDummyIntent(Context context)
    {
        // CLEAR_TOP on the dummy activity clears activities above an existing instance instead of
        // stacking another copy.
        Intent i = new Intent(context, ResumeDummy.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * PendingIntents that differ only in extras count as the same, so the data URI decides reuse.
     * A service's notification uses a fixed URI with UPDATE_CURRENT and keeps one intent whose
     * extras are refreshed; any other notification gets a unique URI and a one-shot intent.
     */
    static PendingIntent makeActivityPendingIntent (Context context, Intent notificationIntent, NotificationParams np)
    {
        // Make sure the intent has unique data otherwise weird stuff happens when you start multiple activities of the same type

        notificationIntent.setAction(MessagingService.ACTION_OPEN_NOTIFICATION);
        if (np.forService != null)
        {
            notificationIntent.setData(Uri.parse("data:text/plain;charset=utf-8,SERVICE=" + np.forService));
            log (3, "Ongoing notification so using: " + notificationIntent.getDataString());
            return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            notificationIntent.setData(generateDataURI(np.tag));
            return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        }
    }

    /**
     * Joins the tag with elapsed-realtime nanoseconds, the counter and a random int, all in hex.
     * Being synchronized keeps the counter increments from colliding, and a null tag becomes the
     * text "null".
     */
    private synchronized static Uri generateDataURI(String str)
    {
        return Uri.parse("data:text/plain;charset=utf-8," + str + "/" +
                Long.toString(SystemClock.elapsedRealtimeNanos(),16) + "/" +
                Long.toString(stupidPendingIntentCounter++, 16) +
                Integer.toString(stupidPendingIntentRandom.nextInt(),16));

    }

    /**
     * Same uniqueness scheme as activity intents, but the PendingIntent sends a broadcast with the
     * given action.
     */
    static PendingIntent makeBroadcastPendingIntent (Context context, Intent notificationIntent, String action, String tag)
    {
        notificationIntent.setAction(action);
        notificationIntent.setData(generateDataURI(tag));

        return PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Returns 0 for an empty name, for a name with no matching resource, or when the lookup
     * throws.
     */
    private int getResIdFromString(String uri, String resType)
    {
        int id;

        if (uri == null || uri.isEmpty())
            return 0;

        try
        {
            id = this.getResources().getIdentifier(uri, resType, this.getPackageName());
        }
        catch (Exception ex)
        {
            log (2, "couldn't get resource for " + uri + "  " + resType + "  " + ex);
            id = 0;
        }

        return id;
    }

    /**
     * A notification that starts a service cannot be parked, and the exception goes to the caller.
     */
    private synchronized static void addDelayedNotification (BaseNotification n)
    {
        if (n.startsService())
            throw new IllegalStateException("Cannot delay a notification that starts a service!");
        if (delayedNotifications == null)
            delayedNotifications = new HashMap<String, BaseNotification>();

        delayedNotifications.put(n.generateNotificationTag(), n);
    }

    /**
     * NotificationKillService is started before the disabled check. The list holds messages,
     * missed calls, meetings and then parked notifications, and entries may be null. The parked
     * map is emptied, so each delayed notification is returned only once.
     */
    private synchronized static List<BaseNotification> generateAll(Context context)
    {
        NotificationKillService.start(context);
        log(3, "generateAll() refreshing notifications");
        List<BaseNotification> li = new ArrayList<BaseNotification>(5);
        if (getDisabled(context))
        {
            log(3, "Logged out, not refreshing notifications...");
            return li;
        }
        li.add(MessagesAggregator.get(context).regenerate(context));
        li.add(MissedCallsAggregator.get().regenerate(context));
        List<BaseNotification> meetings = NotificationMeetingsTracker.getInstance(context).onStart(context);
        if (meetings != null)
            li.addAll(meetings);

        if (delayedNotifications != null)
        {
            log(3, "Showing " + delayedNotifications.size() + " delayed notifications");
            li.addAll(delayedNotifications.values());
            delayedNotifications = null;
        }

        return li;
    }

    private static void showNotifications(List<BaseNotification> li, Context context)
    {
        if (li == null)
            return;
        // The switch is checked again here because it may have changed after the list was
        // generated.
        if (getDisabled(context))
            return;
        for (BaseNotification n : li)
        {
            if (n == null)
                continue;
            processNotification(n, context, -1);
        }
    }

    /**
     * Tracker state is cleared after cancelAll so a later regeneration cannot post the removed
     * notifications again.
     */
    private synchronized static void clearAllNotifications (Context context)
    {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null)
            nMgr.cancelAll();
        /* Now clear our data structures so we won't get re-posts */
        MessagesAggregator.get(context).clear(context);
        MissedCallsAggregator.get().clear(context);
        NotificationMeetingsTracker.getInstance(context).clear(context);
    }

    private static void clearConferenceID (long conference_id, Context context)
    {
        NotificationMeetingsTracker.getInstance(context).killMeeting(conference_id, context, getTemporaryMute(), false);
    }

    static synchronized void onDismissedMessagesNotification(Context context)
    {
        MessagesAggregator.get(context).setDismissed(context);
    }

    private synchronized static void clearMissedCallsNotification(Context context)
    {
        // Whatever the aggregator returns is processed, which can cancel the posted notification;
        // null is ignored by processNotification.
        BaseNotification n = MissedCallsAggregator.get().clear(context);
        processNotification(n, context, -1);
    }

    /**
     * Stores the token under the class lock, then sends it to the server.
     */
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        synchronized (MessagingService.class)
        {
            lastFCMToken = token;
        }
        log (3, "FCM token " + Logger.redact(token));

        ECAPICommands.get().actionSetNotificationToken(token);
    }

    /**
     * Returns at once; the token arrives asynchronously and, like onNewToken, is stored and sent.
     * A failure is only logged.
     */
    public static void initialise()
    {
        FirebaseInstanceId fi = FirebaseInstanceId.getInstance();

        log("Fetching token...");
        OnSuccessListener<InstanceIdResult> instanceListerner = new OnSuccessListener<InstanceIdResult>()
        {
            @Override
            public void onSuccess(InstanceIdResult r)
            {
                String newToken = (r.getToken());
                log (3, "Got FCM token " + Logger.redact(newToken));
                synchronized (MessagingService.class)
                {
                    lastFCMToken = newToken;
                }
                ECAPICommands.get().actionSetNotificationToken(newToken);
            }
        };

        fi.getInstanceId().addOnSuccessListener(instanceListerner).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                Logger.get().log(MessagingService.class.getSimpleName(), "Failed to load FCM token", e);
            }
        });
    }

    /**
     * Reads the token under the lock and sends it outside it; nothing is sent before a token has
     * been received.
     */
    public static void resendToken()
    {
        String lastToken;
        synchronized (MessagingService.class)
        {
            lastToken = lastFCMToken;
        }

        if (lastToken == null)
            return;

        ECAPICommands.get().actionSetNotificationToken(lastToken);
    }

    /**
     * Mutable description of one notification, filled in by callers and read by makeNotification;
     * validate repairs missing fields before showNotification posts it.
     */
    public static class NotificationParams
    {
        /**
         * Must not be null: makeNotification reads its sound usage and colour without a null
         * check.
         */
        public NotificationChannelId channel;
        public String title;
        public String messageBody;
        /** Alert (sound/heads up) only once */
        public boolean onlyOnce;
        public int iconId;
        public int iconColor;
        /**
         * Passed unchanged to Notification.Builder.setPriority; it defaults to 0.
         */
        public int priority;
        /**
         * Together with the id ordinal, identifies the posted notification for replacing or
         * cancelling it.
         */
        public String tag;
        public NotificationId id;
        /** Multi-line body text lines */
        public String[] inboxText = null;
        /** Multi-line body with a single expandable paragraph */
        public String bigText = null;
        /** Optional category to give hints to Android as to how to display the notification */
        public String category = null;
        /** Optional convo id */
        public String convId;
        /** Optional convo type */
        public long convType;
        public String titleHint;
        /**
         * Makes the notification ongoing and not clearable, and stops it cancelling itself when
         * tapped.
         */
        public boolean forceOngoing;
        /** Timestamp shown on the notification */
        public long whenms;
        /** Get told when the notification is dismissed */
        public boolean shouldNotifyDismiss;
        /**
         * Puts the tag into the content intent and adds a delete intent, so each instance can be
         * told apart.
         */
        public boolean allowMultipleInstances;
        public Notification.Action[] actions;
        /** Wall-clock time after which the notification is removed */
        public long killTime;
        /**
         * -1 means there is no specific message to open.
         */
        public long convMessageId = -1;
        /** Used to identify a meeting's notification */
        public long meetingId;
        /** Open in the meeting chat when tapped */
        public boolean openInMeetingChat;
        /** Service the ongoing notification belongs to */
        public String forService;

        /**
         * The text fields start empty instead of null; validate calls isEmpty on messageBody
         * without a null check, so it must stay non-null.
         */
        public NotificationParams(NotificationId nid)
        {
            id = nid;
            title = "";
            messageBody = "";
            titleHint = "";
        }

        /**
         * Fixes fields in place: with an empty title and a body of "Hi", the title becomes "Hi"
         * and the body becomes empty; with both empty, the title becomes the app name. A zero
         * icon, time or colour gets a default.
         */
        void validate()
        {
            /* Instead of throwing various RTE's, lets try to fix things up */
            if (id == null || id == NotificationId.UNSET)
            {
                log (2, "notification id was unset!");
                id = NotificationId.GENERIC;
            }
            if (title == null || title.isEmpty())
            {
                log (2, "title was empty!");
                /* If its empty, try moving the body over, if that is also empty use the app name */
                if (!messageBody.isEmpty())
                {
                    title = messageBody;
                    messageBody = "";
                }
                else
                    title = ApplicationBreeze2.getStr(R.string.app_name);
            }
            if (iconId == 0)
            {
                log (2, "icon id was unset!");
                iconId = R.drawable.status_bar_general;
            }
            if (whenms == 0)
            {
                log (2, "when was unset!");
                whenms = System.currentTimeMillis();
            }
            if (iconColor == 0)
            {
                log (2, "color was unset!");
                iconColor = ColorProvider.notifIcon[0];
            }
        }

        @Override
        public String toString()
        {
            return "NotificationParams " + tag + " @" + whenms;
        }
    }
}
