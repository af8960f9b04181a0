/*
 * Describes a failed attachment upload as a high-priority error notification on the failures
 * channel, one per conversation and attachment index. The static getTitle and getText map each
 * failure reason to localized strings, and the instance overrides feed them the stored reason and
 * sizes. Sizes are turned into display text by RecentData before they are put into the strings.
 * The constructor attaches no context, so one must be set through the base class before the title
 * or text are read.
 */
package com.torretia.breeze2.service.firebase.notifications.aggregates;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torretia.breeze2.R;
import com.torretia.breeze2.service.firebase.notifications.BaseNotification;
import com.torretia.breeze2.service.firebase.notifications.NotificationChannelId;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.service.firebase.notifications.PayloadMultiple;
import com.torretia.breeze2.ui.helpers.RecentData;

public class AttachmentUploadFailure extends BaseNotification implements PayloadMultiple {

    public enum Failure {
        FORBIDDEN,
        TOO_LARGE,
        QUOTA_EXCEEDED,
        FILE_NOT_FOUND
    }

    /**
     * A null reason throws NullPointerException at the switch; the default branch is reached only
     * by a reason not listed here.
     */
    public static String getTitle(Failure reason, Context context) {
        switch (reason) {
            case FORBIDDEN:
                return context.getString(R.string.attachments_uploadForbidden_title);
            case QUOTA_EXCEEDED:
                return context.getString(R.string.attachments_notEnoughCloudStorage_title);
            case TOO_LARGE:
                return context.getString(R.string.attachments_fileTooLarge_title);
            case FILE_NOT_FOUND:
                return context.getString(R.string.attachments_fileNotFound_title);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Only QUOTA_EXCEEDED and TOO_LARGE use the sizes: the first fills in fileSize, the second
     * fileSize and then maxSize; the other reasons ignore both.
     */
    public static String getText(Failure reason, Context context, long fileSize, long maxSize) {
        switch (reason) {
            case FORBIDDEN:
                return context.getString(R.string.attachments_uploadForbidden_text);
            case QUOTA_EXCEEDED:
                return context.getString(R.string.attachments_notEnoughCloudStorage_text, RecentData.getAttachmentSizeString(fileSize));
            case TOO_LARGE:
                return context.getString(R.string.attachments_fileTooLarge_text, RecentData.getAttachmentSizeString(fileSize), RecentData.getAttachmentSizeString(maxSize));
            case FILE_NOT_FOUND:
                return context.getString(R.string.attachments_fileNotFound_text);
            default:
                throw new IllegalArgumentException();
        }
    }

    private String convID;
    private long convType;
    private String titleHint;
    /**
     * Returned as the conversation message ID and also built into the notification tag.
     */
    private long index;
    private long fileSize;
    private long maxSize;

    private final Failure reason;

    public AttachmentUploadFailure(String convID, long convType, String convTitle, long index, Failure reason, long fileSize, long maxSize) {
        this.convID = convID;
        this.convType = convType;
        this.titleHint = convTitle;
        this.index = index;
        this.reason = reason;
        this.fileSize = fileSize;
        this.maxSize = maxSize;
    }

    @Override
    public String getTitle() {
        return getTitle(reason, getContext());
    }

    @Override
    public String getSubTitle() {
        return getText(reason, getContext(), fileSize, maxSize);
    }

    @Override
    protected int getPriority() {
        return NotificationCompat.PRIORITY_HIGH;
    }

    /**
     * The expanded text is the same reason-specific text as the subtitle.
     */
    @Override
    protected String getBigText() {
        return getSubTitle();
    }


    @Override
    public String getConversationId() {
        return convID;
    }

    @Override
    public long getConversationType() {
        return convType;
    }

    @Override
    public String getTitleHint() {
        return titleHint;
    }

    @Override
    protected long getConversationMessageId() {
        return index;
    }

    @Override
    public NotificationId getNotifId() {
        return NotificationId.ATTACHMENT_UPLOAD_FAIL;
    }

    /**
     * Joining conversation ID and index keeps separate failures apart, e.g. conversation "c1" with
     * index 3 gives "UPLOADFAILED:c1:3", so a failure at index 4 gets its own tag.
     */
    @Override
    public String getNotificationTag() {
        return "UPLOADFAILED:" + convID + ":" + index;
    }

    @Override
    public NotificationChannelId getNotifChannel() {
        return NotificationChannelId.FAILURES;
    }

    @Override
    protected String getCategory() {
        return NotificationCompat.CATEGORY_ERROR;
    }

    @Override
    public boolean mustDelay() {
        return true;
    }

}
