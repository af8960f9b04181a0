/*
 * Captures one incoming instant message in a compact serializable form and renders it as short
 * notification text. createFrom maps an IMNewMessage by its message type onto one of two shapes: a
 * plain or attachment message with sender and content, or an interstitial event carrying a subject
 * name and one event flag. getContent and getMessageText turn either shape into localized strings.
 * isInterstitial and shouldRemovePriorMessages let the owning conversation decide how to display
 * the message and whether to discard its older history.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregators;

import android.content.Context;

import com.torretia.breeze2.R;
import com.torretia.breeze2.service.firebase.notifications.types.IMMessage;
import com.torretia.breeze2.service.firebase.notifications.types.IMNewMessage;
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader;

import java.io.Serializable;
import java.util.Locale;

public class CachedMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String senderName;
    private String content;
    /**
     * Ordering key the conversation uses to sort entries and to remove those already read.
     */
    public final long seqno;
    private long timestamp;
    private boolean attachment;
    private boolean imageAttachment;
    private String subjectName;
    private boolean addedMe;
    private boolean removedMe;
    private boolean renamedGroup;
    private boolean createdGroup;
    private boolean alreadySignedUpSender;
    private boolean alreadySignedUpRecipient;
    private boolean newUserJoinedOrg;
    private boolean guestSignedIn;
    /**
     * Only consulted by shouldRemovePriorMessages; it is not one of the interstitial event flags.
     */
    private boolean wasPublicGroup;

    public static CachedMessage createFrom(IMNewMessage m) {
        // Incoming time is in seconds; a zero or negative value falls back to the current clock in
        // milliseconds, otherwise 1700 seconds becomes 1700000 ms.
        long ts = m.getTimeSecs();
        if (ts <= 0) {
            ts = System.currentTimeMillis();
        } else {
            ts *= 1000; //Seconds to millis
        }

        // A missing type, an attachment message without entries and any unhandled type all yield
        // null, so callers must handle a missing result.
        if(m.getMessageType()==null){
            return null;
        }else {
            switch (m.getMessageType()) {
                case STRING:
                    return new CachedMessage(m.getSender(), m.IM_MESSAGE.getContent(), m.IM_MESSAGE.IM_MESSAGE_INDEX, ts, false, false);
                case ATTACHMENT:
                    // Only the first attachment is described.
                    if (m.IM_MESSAGE.IM_MESSAGE_PAYLOAD.IM_MESSAGE_ATTACHMENTS.size() > 0) {
                        IMMessage.IMMessagePayloadAttachment att = m.IM_MESSAGE.IM_MESSAGE_PAYLOAD.IM_MESSAGE_ATTACHMENTS.get(0);
                        final boolean isImage = ImagePreviewLoader.isSupportedImageType(att.IM_ATTACHMENT_MIME_TYPE);
                        // The display name prefers the message content, then the decrypted file
                        // name, and falls back to an empty string when both are null or empty.
                        String attName = m.IM_MESSAGE.getContent();
                        if (null == attName || attName.isEmpty()) {
                            attName = att.IM_ATTACHMENT_FILENAME_DECRYPTED;
                        }

                        if (null == attName || attName.isEmpty()) {
                            return new CachedMessage(m.getSender(), "", m.IM_MESSAGE.IM_MESSAGE_INDEX, ts, true, isImage);
                        } else {
                            return new CachedMessage(m.getSender(), attName, m.IM_MESSAGE.IM_MESSAGE_INDEX, ts, true, isImage);
                        }
                    } else {
                        return null;
                    }
                case TITLE_CHANGED:
                    // Interstitial events use the flag constructor, which leaves senderName and
                    // content null; each type sets exactly one event flag, and wasPublicGroup is
                    // read from the conversation only for member and commit events.
                    return new CachedMessage(m.getSubjectName(), false, false, true, false, false, false, false, false, false, m.IM_MESSAGE.IM_MESSAGE_INDEX, ts);
                case MEMBER_ADDED:
                    return new CachedMessage(m.getSubjectName(), true, false, false, false, false, false, false, false, m.IM_CONVERSATION.isPublicGroup(), m.IM_MESSAGE.IM_MESSAGE_INDEX, ts);
                case MEMBER_REMOVED:
                    return new CachedMessage(m.getSubjectName(), false, true, false, false, false, false, false, false, m.IM_CONVERSATION.isPublicGroup(), m.IM_MESSAGE.IM_MESSAGE_INDEX, ts);
                case CONVERSATION_COMMITTED:
                    return new CachedMessage(m.getSubjectName(), false, false, false, true, false, false, false, false, m.IM_CONVERSATION.isPublicGroup(), m.IM_MESSAGE.IM_MESSAGE_INDEX, ts);
                case GUEST_SIGNED_IN:
                    return new CachedMessage(m.getSubjectName(), false, false, false, false, true, false, false, false, false,m.IM_MESSAGE.IM_MESSAGE_INDEX, ts);
                case ALREADY_SIGNED_UP:
                    // The same event maps to a different flag depending on whether this user is
                    // the sender, which selects a different sentence later.
                    if (m.isSender()) {
                        return new CachedMessage(m.getSubjectName(), false, false, false, false, false, true, false, false, false,m.IM_MESSAGE.IM_MESSAGE_INDEX, ts);
                    } else {
                        return new CachedMessage(m.getSubjectName(), false, false, false, false, false, false, true, false, false,m.IM_MESSAGE.IM_MESSAGE_INDEX, ts);
                    }
                case NEW_USER_JOINED_ORG:
                    // The subject here comes from the message title rather than the subject name.
                    return new CachedMessage(m.getTitle(), false, false, false, false, false, false, false, true, false,m.IM_MESSAGE.IM_MESSAGE_INDEX, ts);
                default:
                    return null;
            }
        }
    }

    public CachedMessage(final String senderName, final String content, long seqno, final long timestamp, final boolean attachment, boolean imageAttachment) {
        this.senderName = senderName;
        this.content = content;
        this.seqno = seqno;
        this.timestamp = timestamp;
        this.attachment = attachment;
        this.imageAttachment = imageAttachment;
    }

    /**
     * senderName, content and the attachment flags stay at their defaults, which is what makes
     * getContent return null for these messages.
     */
    public CachedMessage(final String subjectName, boolean addedMe, boolean removedMe, boolean renamedGroup, boolean createdGroup, boolean guestSignedIn, boolean alreadySignedUpSender, boolean alreadySignedUpRecipient, boolean newUserJoinedOrg, boolean wasPublicGroup, long seqno, final long timestamp) {
        this.seqno = seqno;
        this.subjectName = subjectName;
        this.addedMe = addedMe;
        this.removedMe = removedMe;
        this.renamedGroup = renamedGroup;
        this.createdGroup = createdGroup;
        this.alreadySignedUpSender = alreadySignedUpSender;
        this.alreadySignedUpRecipient = alreadySignedUpRecipient;
        this.newUserJoinedOrg = newUserJoinedOrg;
        this.timestamp = timestamp;
        this.guestSignedIn = guestSignedIn;
        this.wasPublicGroup = wasPublicGroup;
    }

    public String getMessageText(Context ctx) {
        // A non-null content marks a regular message, shown with the sender's name when the sender
        // is known; otherwise the first set event flag, checked in this order, picks the sentence,
        // and a message with no flag set yields a placeholder.
        final String msg = getContent(ctx);
        if (null != msg) {
            if (null != senderName) {
                return String.format(Locale.getDefault(), ctx.getString(R.string.messages_sent_preview), senderName, msg);
            } else {
                return msg;
            }
        } else if (addedMe) {
            return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_added_you_short), subjectName);
        } else if (removedMe) {
            return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_removed_you_short), subjectName);
        } else if (renamedGroup) {
            return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_groupRenamed_short), subjectName);
        } else if (createdGroup) {
            return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_groupCreated_short), subjectName);
        } else if (guestSignedIn) {
            return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_inviteeJoined_short));
        } else if (alreadySignedUpSender) {
            return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_inviteeExists_short));
        } else if (alreadySignedUpRecipient) {
            return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_invitationForExistingInvitee_short));
        } else if (newUserJoinedOrg) {
            return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_userSignedUp_short));
        } else {
            return "(interstitial?!)";
        }
    }

    public String getContent(Context ctx) {
        // Attachments wrap the name in an image or file template; plain messages return their
        // content unchanged, which is null for interstitials.
        if (attachment) {
            if (imageAttachment) {
                return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_attachment_image_short), content);
            } else {
                return String.format(Locale.getDefault(), ctx.getString(R.string.messages_interst_attachment_file_short), content);
            }
        } else {
            return content;
        }
    }

    public boolean isInterstitial() {
        // wasPublicGroup is left out because it only qualifies member and commit events.
        return addedMe || removedMe || renamedGroup || createdGroup || guestSignedIn || alreadySignedUpSender || alreadySignedUpRecipient || newUserJoinedOrg;
    }

    public String getSender() {
        return senderName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean shouldRemovePriorMessages() {
        // Being removed from a non-public group makes the conversation clear all earlier cached
        // messages when this one is added.
        return removedMe && !wasPublicGroup;
    }
}
