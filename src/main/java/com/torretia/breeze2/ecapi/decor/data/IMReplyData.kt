/*
 * Wraps the reply attached to an IM message and derives display text and attachment fields from
 * it. Every attachment getter first checks isReplyAttachment, so a plain-text reply gets an empty
 * preview path and mimetype, and replyContent returns its payload string unchanged. For an
 * attachment, replyContent builds a short label from a name and picks the image or file wording
 * through the mimetype check.
 */
package com.torretia.breeze2.ecapi.decor.data

import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages
import com.torretia.breeze2.ecapi.exports.MessageTypes
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader

class IMReplyData(var imReply: ECAPIRespIMMessages.ECAPIRespIMMessage.IMReply) {

    fun getReplyIndex() = imReply.index
    fun getReplyOrigin() = imReply.origin

    private val replyStr get() = imReply.payload.string ?: ""

    val replyContent: String get() {
        if (!isReplyAttachment) {
            return replyStr
        } else {
            // The payload string wins when non-empty; otherwise the metadata filename is used,
            // e.g. empty text with filename "a.png" gives "a.png".
            val name : String = replyStr.takeUnless { it.isEmpty() } ?: replyAttachmentFilename
            return if (isReplyImageAttachment) {
                ApplicationBreeze2.getStr(R.string.messages_interst_attachment_image_short, name.toString())
            } else {
                ApplicationBreeze2.getStr(R.string.messages_interst_attachment_file_short, name.toString())
            }
        }
    }

    /**
     * The type number indexes ImMessageType values directly, so a number outside that range
     * throws; missing metadata or a zero filesize makes the reply count as plain text.
     */
    val isReplyAttachment: Boolean get() =
        MessageTypes.ImMessageType.values()[imReply.type.toInt()]==MessageTypes.ImMessageType.ATTACHMENT && (
                (imReply.payload.metadata!=null && imReply.payload.metadata.filesize > 0))
    val isReplyImageAttachment: Boolean get() =
        isReplyAttachment && ImagePreviewLoader.isSupportedImageType(replyAttachmentMimetype)

    val replyAttachmentPreviewPath: String get() =
        if (isReplyAttachment && imReply.payload.preview_path!=null) { imReply.payload.preview_path } else { "" }
    private val replyAttachmentFilename: String get() =
        if (isReplyAttachment && imReply.payload.metadata.filename!=null) { imReply.payload.metadata.filename } else { "" }
    val replyAttachmentMimetype: String get() =
        if (isReplyAttachment && imReply.payload.metadata.mimetype!=null) { imReply.payload.metadata.mimetype } else { "" }
}
