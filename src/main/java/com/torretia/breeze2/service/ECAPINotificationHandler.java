/*
 * Watches phone state for changes to the notifications change sequence, fetches the notification
 * list when it moves, and reacts to attachment results. init() registers the single instance with
 * StateTracker once. After that, updateState compares each incoming change_seq with the last one
 * seen and asks a lazily created fetcher for notifications, and the results arrive in
 * onCacheUpdated. Attachment upload failures go first to an optional registered listener, which
 * may consume them, and otherwise to MessagingService.
 */
package com.torretia.breeze2.service;

import android.content.Context;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.StateListener;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ecapi.ECAPIRespCache;
import com.torretia.breeze2.ecapi.ECAPIRespNotifications;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.notifications.aggregates.AttachmentUploadFailure;

public class ECAPINotificationHandler implements StateListener, ECAPIRespCache.OnECAPICacheListener<ECAPIRespNotifications> {

    /**
     * Shared instance used by every static method here; only this one is registered with
     * StateTracker by init().
     */
    private static ECAPINotificationHandler instance = new ECAPINotificationHandler();

    /**
     * Created on the first change_seq change and registered with this handler, so fetched results
     * come back through onCacheUpdated.
     */
    private ECAPIRespCache.CommandNotifications notificationsFetcher;
    private AttachmentUploadForbiddenListener attachmentUploadForbiddenListener;

    private boolean initialised = false;

    /**
     * Last change_seq seen; starting at -1 means the first state carrying any other value triggers
     * a request.
     */
    private long notificationsChangeSeq = -1;

    public ECAPINotificationHandler()
    {
    }

    @Override
    public void updateState(StateDecorator phoneState)
    {
        long newNotificationsChangeSeq = phoneState.notifications.change_seq;

        if (notificationsChangeSeq != newNotificationsChangeSeq) {
            log(3,"Requesting notifications with change_seq " + phoneState.notifications.change_seq + " from " + notificationsChangeSeq);

            if (notificationsFetcher == null) {
                notificationsFetcher = new ECAPIRespCache.CommandNotifications();
                notificationsFetcher.listenerRegister(this);
            }

            // Receives the previous sequence, before it is overwritten below: a move from 5 to 8
            // passes 5, and the first change passes -1.
            notificationsFetcher.makeRequest(notificationsChangeSeq);

            // Stored right after issuing the request, so the same change_seq does not cause a
            // second request.
            notificationsChangeSeq = newNotificationsChangeSeq;
        }
    }

    private void log(int prio, String message)
    {
        Logger.get().log(prio, getClass().getName(), message);
    }

    @Override
    public void onCacheUpdated(ECAPIRespNotifications data) {
        // Only ATTACHMENT_COMPLETE results are inspected further. The type is compared through
        // getVal(), but the attachment state is compared against ECAPIAttachmentState ordinals, so
        // those checks depend on the enum's declaration order.
        for (ECAPIRespNotifications.ECAPINotification notification : data.results) {
            if (notification.type == Ecapi.ECAPINotificationType.ATTACHMENT_COMPLETE.getVal()) {
                if (notification.attachment.message.state == Ecapi.ECAPIAttachmentState.UPLOAD_COMPLETED.ordinal()) {
                    log(notification, "Completed attachment upload");
                }
                else if (notification.attachment.message.state == Ecapi.ECAPIAttachmentState.DOWNLOAD_COMPLETED.ordinal()) {
                    log(notification, "Completed attachment download");
                }

                else if (notification.attachment.message.state == Ecapi.ECAPIAttachmentState.UPLOAD_FORBIDDEN.ordinal()) {
                    log(notification, "Failed attachment upload (not allowed)");

                    // Each of the four upload failure states maps to its matching Failure kind;
                    // completed uploads and downloads are only logged, and any other state is
                    // ignored.
                    onAttachmentUploadFailure(notification, AttachmentUploadFailure.Failure.FORBIDDEN);
                }

                else if (notification.attachment.message.state == Ecapi.ECAPIAttachmentState.UPLOAD_FILE_NOT_FOUND.ordinal()) {
                    log(notification, "Failed attachment upload (file not found)");

                    onAttachmentUploadFailure(notification, AttachmentUploadFailure.Failure.FILE_NOT_FOUND);
                }

                else if (notification.attachment.message.state == Ecapi.ECAPIAttachmentState.UPLOAD_FILE_TOO_LARGE.ordinal()) {
                    log(notification, "Failed attachment upload (too large)");

                    onAttachmentUploadFailure(notification, AttachmentUploadFailure.Failure.TOO_LARGE);
                }

                else if (notification.attachment.message.state == Ecapi.ECAPIAttachmentState.UPLOAD_QUOTA_EXCEEDED.ordinal()) {
                    log(notification, "Failed attachment upload (quota exceeded)");

                    onAttachmentUploadFailure(notification, AttachmentUploadFailure.Failure.QUOTA_EXCEEDED);
                }
            }
            else {
                // Other notification types are only logged, and the helper still reads the
                // attachment fields to build its id suffix.
                log(notification, "Got notification type " + notification.type);
            }
        }
    }

    /**
     * Builds a line such as "Completed attachment upload on <redacted path> id 12:3" and logs it
     * at priority 3. The path part is left out when the path is null or empty, and the suffix is
     * conversation id then message index.
     */
    private void log(ECAPIRespNotifications.ECAPINotification notification, String msg)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(msg);

        if (notification.attachment.message.path != null && !notification.attachment.message.path.isEmpty()) {
            sb.append(" on ");
            // The path is passed through Logger.redactHash rather than written as-is.
            sb.append(Logger.redactHash(notification.attachment.message.path));
        }

        sb.append(" id ");
        sb.append(notification.attachment.conversation.conversation_id);
        sb.append(":");
        sb.append(notification.attachment.message.index);

        log(3, sb.toString());
    }

    private void onAttachmentUploadFailure(ECAPIRespNotifications.ECAPINotification notification, AttachmentUploadFailure.Failure failureType)
    {
        // A listener that returns true consumes the failure and the MessagingService report is
        // skipped; with no listener, or a false return, the failure is reported.
        if (attachmentUploadForbiddenListener != null &&
                attachmentUploadForbiddenListener.onAttachmentUploadFailure(notification, failureType))
        {
            return;
        }

        Context context = ApplicationBreeze2.getCurrentContext();

        // Passes the conversation id, type and title, the message index, the current application
        // context, the failure kind, and the file size alongside the maximum allowed size.
        MessagingService.onAttachmentUploadForbiddenOffThread(
            notification.attachment.conversation.conversation_id,
            notification.attachment.conversation.type,
            notification.attachment.conversation.title,
            notification.attachment.message.index,
            context,
            failureType,
            notification.attachment.message.metadata.filesize,
            notification.attachment.message.max_file_size
            );
    }

    /**
     * Return true to mark the failure as handled and stop the default report.
     */
    public interface AttachmentUploadForbiddenListener
    {
        boolean onAttachmentUploadFailure(ECAPIRespNotifications.ECAPINotification notification, AttachmentUploadFailure.Failure failure);
    }

    public static void init()
    {
        instance.setup();
    }

    public static void setAttachmentUploadForbiddenListener(AttachmentUploadForbiddenListener cb)
    {
        // Only one listener is held; setting a new one replaces any earlier one.
        instance.attachmentUploadForbiddenListener = cb;
    }

    public static void clearAttachmentUploadForbiddenListener(AttachmentUploadForbiddenListener cb)
    {
        // Clears only if the caller's listener is still the current one, so a stale owner cannot
        // remove a listener that replaced it.
        if (instance.attachmentUploadForbiddenListener == cb) {
            instance.attachmentUploadForbiddenListener = null;
        }
    }

    private void setup()
    {
        // Repeated init() calls return here, so the handler is registered with StateTracker once.
        if (initialised) {
            return;
        }

        initialised = true;

        StateTracker.get().registerSystem(this);
    }
}
