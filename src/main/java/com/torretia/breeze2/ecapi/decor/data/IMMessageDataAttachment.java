/*
 * Presents a file-attachment message whose payload is cast to the attachment payload at
 * construction. Normal content is the attachment's own string. In preview mode the content is a
 * short image or file label built from a filename. An attachment counts as an image by its MIME
 * type and, outside preview, also by a positive cropped size. Attachments whose upload was
 * cancelled or whose download is forbidden report themselves as completely invisible.
 */
package com.torretia.breeze2.ecapi.decor.data;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage;
import com.torretia.breeze2.ecapi.ECAPIRespIMMessages.ECAPIRespIMMessage.IMPayloadAttachment;
import com.torretia.breeze2.ecapi.exports.Ecapi;
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader;

class IMMessageDataAttachment extends IMMessagePlainBase {
    public IMPayloadAttachment payloadAttachment;

    public IMMessageDataAttachment(ECAPIRespIMMessage ecapi, boolean forpreview) {
        super(ecapi, forpreview);
        // The cast relies on create routing only the ATTACHMENT type here.
        payloadAttachment = (IMPayloadAttachment) ecapi.payload;
    }

    @Override
    protected long origin() {
        return ecapiData.origin;
    }

    @Override
    protected String getBaseContent() {
        return forPreview ? getPreviewContent() : payloadAttachment.string;
    }

    @Override
    public boolean isImageAttachment() {
        if (!ImagePreviewLoader.isSupportedImageType(payloadAttachment.metadata.mimetype)) {
            return false;
        }

        // Previews only need the mime type; full messages also need a cropped size
        if (forPreview) {
            return true;
        }

        // If either cropped dimension is 0, the attachment is shown as a plain file instead of an
        // image.
        return payloadAttachment.metadata.image.cropped_height > 0 && payloadAttachment.metadata.image.cropped_width > 0;
    }

    @Override
    public IMPayloadAttachment getAttachment() {
        return payloadAttachment;
    }

    @Override
    public boolean isCompletelyInvisible() {
        // The raw payload state is compared against enum ordinals, so the numbering of the two
        // must stay aligned.
        return payloadAttachment.state == Ecapi.ECAPIAttachmentState.UPLOAD_CANCELLED.ordinal() ||
               payloadAttachment.state == Ecapi.ECAPIAttachmentState.DOWNLOAD_FORBIDDEN.ordinal();
    }

    @Override
    public String getPreviewContent() {
        String filename = payloadAttachment.string;
        // Falls back to the metadata filename when the attachment string is null or empty.
        if (filename == null || filename.isEmpty()) {
            filename = payloadAttachment.metadata.filename;
        }

        // The label choice depends on isImageAttachment. In preview mode that check reduces to the
        // MIME test alone.
        if (isImageAttachment()) {
            return ApplicationBreeze2.getStr(R.string.messages_interst_attachment_image_short, filename);
        } else {
            return ApplicationBreeze2.getStr(R.string.messages_interst_attachment_file_short, filename);
        }
    }

    @Override
    public boolean showInterstitialTimestamp() {
        return false;
    }
    @Override
    public boolean isVoicemailMessage() {
        return false;
    }
    @Override
    public boolean isConversationCreationMessage() {
        return false;
    }

    @Override
    public boolean isAttachment() {
        return true;
    }
}
