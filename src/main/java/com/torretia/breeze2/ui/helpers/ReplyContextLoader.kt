/*
 * Fills and shows a panel describing the message being replied to, taking its details from a
 * message the user picked, from a received message's reply object, from a conversation's draft
 * reply, or from a saved ReplyDataParcelable. Each entry point first copies the details into the
 * mutable fields, then either draws at once through setViewDetails or, for an image attachment
 * with a preview path, asks ImagePreviewLoader for the image and draws when onLoaded or onFailure
 * is called. getReplyDataParcelable snapshots those fields, and redrawReplyContext and
 * onActivityResult restore them, so the reply survives the attachment-posting screen.
 */
package com.torretia.breeze2.ui.helpers

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.decor.data.IMConversationDetailData
import com.torretia.breeze2.ecapi.decor.data.IMMemberData
import com.torretia.breeze2.ecapi.decor.data.IMMessageData
import com.torretia.breeze2.ecapi.decor.data.IMReplyData
import com.torretia.breeze2.ecapi.exports.MessageTypes
import com.torretia.breeze2.service.Logger
import com.torretia.breeze2.ui.activities.BaseActivity
import com.torretia.breeze2.ui.activities.IECAPIListener

/**
 * Acts both as the preview loader's callback and as an activity result callback, so one instance
 * receives the decoded image and the result of the attachment-posting screen.
 */
class ReplyContextLoader(replyContextView: View) : ImagePreviewLoader.MinimalCallback, BaseActivity.ActivityResultCallback {
    var replyContextView: View

    private val colourView: View
    private val nameView: TextView
    private val textContentView: TextView
    private val attachmentFrame: FrameLayout
    private val attachmentGenericImage: View
    private val attachmentPreviewImage: ImageView

    /**
     * Display density, in pixels per dp.
     */
    private val scale: Float
    /**
     * 58 dp in pixels, rounded to nearest by adding 0.5 before truncating; at density 2.0 this is
     * 116.5, giving 116.
     */
    private val attachmentFrameHeight: Int

    private var colour: Int
    private var name: String
    private var textContent: String
    private var isAttachment: Boolean
    private var attachmentPreviewPath: String
    private var attachmentMimeType: String
    private var attachmentBitmap: Bitmap?
    var messageIndex: Long
        private set
    private var memberIndex: Long
    /**
     * True while the user is composing a reply; received replies are loaded with false, and
     * redrawReplyContext and onActivityResult treat false as nothing to show.
     */
    var isComposing: Boolean
        private set

    init {
        this.replyContextView = replyContextView
        colourView = findView(R.id.immessages_reply_target_colour)
        nameView = findView(R.id.immessages_reply_target_name)
        textContentView = findView(R.id.immessages_reply_target_text)
        attachmentFrame = findView(R.id.immessages_reply_target_attachment_frame)
        attachmentGenericImage = findView(R.id.immessages_reply_target_attachment_generic)
        attachmentPreviewImage = findView(R.id.immessages_reply_target_attachment_preview)
        colour = 0
        name = ""
        textContent = ""
        isAttachment = false
        attachmentPreviewPath = ""
        attachmentMimeType = ""
        attachmentBitmap = null
        messageIndex = -1
        memberIndex = -1
        isComposing = false

        scale = ApplicationBreeze2.getCurrentContext().resources.displayMetrics.density
        attachmentFrameHeight = (58 * scale + 0.5f).toInt()
    }

    /**
     * Starts a reply from a message the user chose. The given bitmap is used only when the message
     * is an image attachment with a non-empty preview path; otherwise a generic attachment icon or
     * no attachment area is shown. The user's own messages are labelled with the you_label string
     * instead of the sender name.
     */
    fun setUpReply(messageData: IMMessageData, bitmap: Bitmap?) {
        colour = messageData.avatarData.iconColor
        name =
                if (messageData.visibleType == IMMessageData.VisibleType.SELF) ApplicationBreeze2.getStr(
                        R.string.you_label
                )
                else messageData.originName
        textContent = messageData.previewContent
        isAttachment = messageData.isAttachment
        attachmentPreviewPath =
                if (messageData.isImageAttachment) messageData.attachment.preview_path else ""
        // The mime type is kept for any attachment, not only images, so it travels in the
        // parcelable.
        attachmentMimeType = if (messageData.isAttachment) messageData.attachment.metadata.mimetype else ""
        messageIndex = messageData.ecapiData.index
        memberIndex = messageData.ecapiData.origin
        isComposing = true

        // Draw the view
        if (isAttachment && attachmentPreviewPath.length > 0) setViewDetails(bitmap)
        else setViewDetails(null)
    }

    /**
     * Shows what a received message was replying to, with isComposing false.
     */
    fun loadReplyReceived(messageData: IMMessageData, memberData: IMMemberData) {
        load(IMReplyData(messageData.replyObject), memberData, false)
    }

    /**
     * Restores a reply saved as a draft in the conversation, marked as composing.
     */
    fun loadReplyDraft(conversationData: IMConversationDetailData, memberData: IMMemberData) {
        load(IMReplyData(conversationData.draftReplyObject), memberData, true)
    }

    /**
     * Name and colour come from imMemberData, while the content, indices and attachment details
     * come from the reply object.
     */
    private fun load(
            imReplyData: IMReplyData,
            imMemberData: IMMemberData,
            loadAsDraft: Boolean
    ) {
        // Load details of the reply
        colour = imMemberData.avatarData.iconColor
        name =
                if (imMemberData.hasFlag(MessageTypes.ImMemberFlags.SELF)) ApplicationBreeze2.getStr(R.string.you_label)
                else imMemberData.ecapiData.name
        textContent = imReplyData.replyContent
        messageIndex = imReplyData.getReplyIndex()
        memberIndex = imReplyData.getReplyOrigin()
        isComposing = loadAsDraft
        isAttachment = imReplyData.isReplyAttachment
        attachmentPreviewPath = imReplyData.replyAttachmentPreviewPath
        attachmentMimeType = imReplyData.replyAttachmentMimetype
        // Drops any bitmap from an earlier reply; the preview is loaded fresh below.
        attachmentBitmap = null

        // Draw the view
        if (imReplyData.isReplyAttachment &&
                        imReplyData.isReplyImageAttachment &&
                        imReplyData.replyAttachmentPreviewPath.length > 0
        ) {
            // For image replies the panel is drawn only when the loader reports back through
            // onLoaded or onFailure, so until then it keeps its previous contents.
            val imageHandler = Handler(Looper.getMainLooper())
            val imagePreviewLoader = ImagePreviewLoader.get(imageHandler)
            imagePreviewLoader.loadImageOffThreadMinimal(
                    attachmentPreviewPath,
                    imReplyData.replyAttachmentMimetype,
                    1024,
                    this,
                    imageHandler
            )
        } else setViewDetails(null)
    }

    /**
     * Restores state from a snapshot made by getReplyDataParcelable. A snapshot not marked
     * composing clears the panel instead. Unlike load, any attachment with a preview path starts
     * an image load, without checking that it is an image.
     */
    fun redrawReplyContext(datum: ReplyDataParcelable) {
        colour = datum.colour
        name = datum.name
        textContent = datum.textContent
        isAttachment = datum.isAttachment
        attachmentPreviewPath = datum.attachmentPreviewPath
        attachmentMimeType = datum.attachmentMimeType
        messageIndex = datum.messageIndex
        memberIndex = datum.memberIndex
        isComposing = datum.isComposing

        if (!isComposing) {
            clear()
            return
        }

        if (isAttachment && attachmentPreviewPath.isNotEmpty()) {
            val imageHandler = Handler(Looper.getMainLooper())
            val imagePreviewLoader = ImagePreviewLoader.get(imageHandler)
            imagePreviewLoader.loadImageOffThreadMinimal(
                    attachmentPreviewPath,
                    attachmentMimeType,
                    1024,
                    this,
                    imageHandler
            )
        } else setViewDetails(null)
    }

    /**
     * Writes the current fields into the views. An attachment shows either the bitmap or, when it
     * is null, the generic icon; a non-attachment hides the attachment frame. The panel is made
     * visible in every case.
     */
    private fun setViewDetails(previewBitmap: Bitmap?) {
        // Draw the view
        colourView.setBackgroundColor(colour)
        nameView.text = name
        textContentView.text = textContent
        if (isAttachment) {
            if (previewBitmap != null) {
                // Keeps the aspect ratio at the frame height: a 400x200 bitmap with a 116 px frame
                // gives 400 * 116 / 200 = 232 px; multiplying before dividing keeps integer
                // division from losing precision.
                val adjustedPreviewWidth =
                        previewBitmap.width * attachmentFrameHeight / previewBitmap.height
                attachmentPreviewImage.layoutParams.width = adjustedPreviewWidth
                attachmentPreviewImage.setImageBitmap(previewBitmap)
                attachmentPreviewImage.visibility = View.VISIBLE
                attachmentGenericImage.visibility = View.GONE
                attachmentFrame.visibility = View.VISIBLE
            } else {
                attachmentPreviewImage.visibility = View.GONE
                attachmentGenericImage.visibility = View.VISIBLE
                attachmentFrame.visibility = View.VISIBLE
            }
        } else attachmentFrame.visibility = View.GONE
        replyContextView.visibility = View.VISIBLE
    }

    /**
     * A result for a path other than the current preview path is ignored, since a later reply may
     * have replaced the one that asked for the image; a null bitmap is only logged and the views
     * are left as they are.
     */
    override fun onLoaded(previewBitmap: Bitmap?, imagePath: String) {
        if (imagePath != attachmentPreviewPath) {
            log("Loaded wrong file \"${Logger.redact(imagePath)}\", want \"${Logger.redact(attachmentPreviewPath)}\"")
            return
        }
        if (previewBitmap == null) {
            log("Was not able to load file \"${Logger.redact(imagePath)}\"")
            return
        }
        setViewDetails(previewBitmap)
    }

    /**
     * Unlike onLoaded, a failure redraws with the generic attachment icon even when the path is
     * not the current one.
     */
    override fun onFailure(imagePath: String) {
        if (imagePath != attachmentPreviewPath) {
            log(
                    "Failed to load \"${Logger.redact(imagePath)}\" but expected \"${Logger.redact(attachmentPreviewPath)}\""
            )
        } else {
            log("Was not able to load file \"${Logger.redact(imagePath)}\"")
        }
        setViewDetails(null)
    }

    /**
     * Handles only results of the attachment-posting request. Null data clears the reply; missing
     * reply data, or data not marked composing, leaves the current state untouched; otherwise the
     * state is restored and redrawn.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != IECAPIListener.Choice.ATTACHMENT_POST.ordinal) return
        if (data == null) {
            clear()
            return
        }

        val replyData = data.getParcelableExtra<ReplyDataParcelable>("attachmentReplyContextData")
        if (replyData == null || !replyData.isComposing) return

        redrawReplyContext(replyData)
    }

    /**
     * Resets the fields first, then empties and hides every view.
     */
    fun clear() {
        clearData()
        clearViews()
    }

    private fun clearViews() {
        colourView.setBackgroundColor(Color.TRANSPARENT)
        nameView.text = ""
        textContentView.text = ""
        attachmentPreviewImage.setImageBitmap(null)
        attachmentPreviewImage.visibility = View.GONE
        attachmentGenericImage.visibility = View.GONE
        attachmentFrame.visibility = View.GONE
        replyContextView.visibility = View.GONE
    }

    /**
     * Restores the nothing-loaded values, including -1 indices and isComposing false.
     */
    private fun clearData() {
        // Reset all things to default
        colour = Color.TRANSPARENT
        name = ""
        textContent = ""
        isAttachment = false
        messageIndex = -1
        memberIndex = -1
        isComposing = false
    }

    /**
     * Snapshots the current fields so they can be put in an Intent and later handed to
     * redrawReplyContext.
     */
    fun getReplyDataParcelable(): ReplyDataParcelable {
        val replyData = ReplyDataParcelable()
        replyData.colour = colour
        replyData.name = name
        replyData.textContent = textContent
        replyData.isAttachment = isAttachment
        replyData.attachmentPreviewPath = attachmentPreviewPath
        replyData.attachmentMimeType = attachmentMimeType
        replyData.messageIndex = messageIndex
        replyData.memberIndex = memberIndex
        replyData.isComposing = isComposing
        return replyData
    }

    /**
     * The cast is unchecked, so each field's declared type must match the view at that id, or a
     * ClassCastException is thrown when it is assigned.
     */
    @Suppress("UNCHECKED_CAST") private fun <T : View?> findView(id: Int): T {
        return replyContextView.findViewById<View?>(id) as T
    }

    private fun log(msg: String) {
        Logger.get().log(3, "ReplyContextLoader", msg)
    }
}
