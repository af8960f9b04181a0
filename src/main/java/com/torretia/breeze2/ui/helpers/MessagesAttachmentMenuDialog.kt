package com.torretia.breeze2.ui.helpers

import android.util.Log
import android.view.View
import com.torretia.breeze2.R
import com.torretia.breeze2.service.Logger

/**
 * Wraps the attachment menu overlay, passing clicks to the given listener only while the menu is
 * enabled.
 */
class MessagesAttachmentMenuDialog : View.OnClickListener {
    private lateinit var dialog: View
    private lateinit var dialogOverlay: View
    private lateinit var downloadButton: View
    private lateinit var replyButton: View
    private lateinit var forwardButton: View
    private lateinit var shareButton: View
    private lateinit var saveButton: View
    private var onClickListener: View.OnClickListener
    private var enabled = true

    var isVisible = false
        private set

    /**
     * The overlay is hidden at construction, and the overlay and each button route their clicks
     * through this class so they can be blocked while disabled.
     */
    constructor(view: View, onClickListener: View.OnClickListener) : this(onClickListener) {
        dialog = view.findViewById(R.id.immessages_attachment_menu_box)
        dialogOverlay = view.findViewById(R.id.immessages_attachment_menu_overlay)
        downloadButton = view.findViewById(R.id.immessages_attachment_menu_download)
        replyButton = view.findViewById(R.id.immessages_attachment_menu_reply)
        forwardButton = view.findViewById(R.id.immessages_attachment_menu_forward)
        shareButton = view.findViewById(R.id.immessages_attachment_menu_share)
        saveButton = view.findViewById(R.id.immessages_attachment_menu_save)

        isVisible = true // so that makeInvisible() actually hides the overlay
        makeInvisible()

        dialogOverlay.setOnClickListener(this)
        downloadButton.setOnClickListener(this)
        replyButton.setOnClickListener(this)
        forwardButton.setOnClickListener(this)
        shareButton.setOnClickListener(this)
        saveButton.setOnClickListener(this)
    }

    /**
     * This constructor leaves every view unset, so any method that touches a view fails until the
     * views are bound by the other constructor.
     */
    constructor(onClickListener: View.OnClickListener) {
        this.onClickListener = onClickListener
    }

    /**
     * Hides the dialog
     */
    fun makeInvisible() {
        if (!isVisible) {
            return
        }

        isVisible = false
        // Hiding re-enables the buttons, so a menu disabled mid-action is usable the next time it
        // opens.
        makeEnabled()
        dialogOverlay.visibility = View.GONE
    }

    /**
     * Displays the dialog
     */
    fun makeVisible() {
        if (isVisible) {
            return
        }

        isVisible = true
        makeEnabled()
        dialogOverlay.visibility = View.VISIBLE
    }

    /**
     * Disables the dialog preventing clicks until it is reenabled
     */
    fun makeDisabled() {
        log("Disabling attachment context menu...")
        downloadButton.isEnabled = false
        replyButton.isEnabled = false
        forwardButton.isEnabled = false
        shareButton.isEnabled = false
        saveButton.isEnabled = false
        enabled = false
    }

    /**
     * Set the menu visible layout
     * @param showReplyButton If the reply button should be shown
     * @param showDownloadButton If the download button should be shown (hides forward, share and save)
     * @param showForwardButton If the forward button should be shown
     */
    fun setMenuLayout(showReplyButton: Boolean, showDownloadButton: Boolean, showForwardButton: Boolean) {
        // Changing the layout also re-enables buttons disabled by makeDisabled().
        makeEnabled()
        // Set if download button should be shown
        downloadButton.visibility = if (showDownloadButton) View.VISIBLE else View.GONE
        // Set if reply button should be shown
        replyButton.visibility = if (showReplyButton) View.VISIBLE else View.GONE
        // Set if forward button should be shown
        forwardButton.visibility = if (showForwardButton && (!showDownloadButton)) View.VISIBLE else View.GONE
        // Set if share button should be shown
        shareButton.visibility = if (showDownloadButton) View.GONE else View.VISIBLE
        // Set if save button should be shown
        saveButton.visibility = if (showDownloadButton) View.GONE else View.VISIBLE
    }

    private fun makeEnabled() {
        downloadButton.isEnabled = true
        replyButton.isEnabled = true
        forwardButton.isEnabled = true
        shareButton.isEnabled = true
        saveButton.isEnabled = true
        enabled = true
    }

    /**
     * Overrides the back button on the host view if the dialog is visible.
     *
     * @return True if the dialog was visible and the back button press was handled, false if the activity should handle it.
     */
    fun onBackPressed(): Boolean {
        // Checks the overlay's actual visibility rather than isVisible.
        if (dialogOverlay.visibility == View.VISIBLE) {
            makeInvisible()
            return true
        }
        return false
    }

    override fun onClick(view: View?) {
        // A tap on the overlay is ignored here too while disabled, so the menu cannot be dismissed
        // by tapping outside until re-enabled.
        if (!enabled) {
            log("Ignored click as attachment menu is disabled")
            return
        }
        // The view is passed on unchanged, so the listener tells buttons apart by the view it
        // receives.
        onClickListener.onClick(view)
    }

    private fun log(str: String) {
        Logger.get().log(Log.DEBUG, this.javaClass.name, str)
    }
}
