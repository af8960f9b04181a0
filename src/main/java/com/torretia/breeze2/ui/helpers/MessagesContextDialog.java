/*
 * Controls a message context menu found inside a given view. It shows or hides the overlay that
 * holds the menu, sets which of the download, reply, forward and copy entries appear, and passes
 * their clicks through one gate. The constructor finds the views, hides the overlay, then
 * registers itself as click listener on the overlay and each entry. onClick forwards to the
 * supplied listener only while the menu is enabled. makeDisabled blocks clicks until the next
 * show, hide or layout call enables the menu again.
 */
package com.torretia.breeze2.ui.helpers;

import android.util.Log;
import android.view.View;

import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;

public class MessagesContextDialog implements View.OnClickListener {
    private final View dialog;
    private final View dialogOverlay;
    private final View downloadButton;
    private final View replyToMessage;
    private final View forwardMessage;
    private final View copyText;
    private boolean isVisible;
    private boolean enabled = true;
    private final View.OnClickListener onClickListener;

    public MessagesContextDialog(View contextMenu, View.OnClickListener onClickListener) {
        dialog = contextMenu.findViewById(R.id.immessages_context_menu_box);
        dialogOverlay = contextMenu.findViewById(R.id.immessages_context_menu_overlay);
        downloadButton = contextMenu.findViewById(R.id.immessages_context_menu_download);
        replyToMessage = contextMenu.findViewById(R.id.immessages_context_menu_reply);
        forwardMessage = contextMenu.findViewById(R.id.immessages_context_menu_forward);
        copyText = contextMenu.findViewById(R.id.immessages_context_menu_copy_message);
        // Setting the flag to true first stops makeInvisible from returning early, so the overlay
        // is always set to GONE when the object is built.
        isVisible = true;
        makeInvisible();
        this.onClickListener = onClickListener;
        // A tap on the overlay goes through the same gate and reaches the supplied listener, just
        // like a menu entry.
        dialogOverlay.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        replyToMessage.setOnClickListener(this);
        forwardMessage.setOnClickListener(this);
        copyText.setOnClickListener(this);
    }

    public void makeInvisible() {
        if (!isVisible) { return; }
        isVisible = false;
        makeEnabled();
        dialogOverlay.setVisibility(View.GONE);
    }

    private void makeEnabled() {
        downloadButton.setEnabled(true);
        replyToMessage.setEnabled(true);
        forwardMessage.setEnabled(true);
        copyText.setEnabled(true);
        enabled = true;
    }

    public void makeVisible() {
        if (isVisible) { return; }

        isVisible = true;
        makeEnabled();
        dialogOverlay.setVisibility(View.VISIBLE);
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean onBackPressed() {
        // Reads the overlay's actual visibility, not the flag, and returns true only when this
        // call hid the menu.
        if (dialogOverlay.getVisibility() == View.VISIBLE) {
            makeInvisible();
            return true;
        }
        return false;
    }

    public void setMenuLayout(boolean canReply, boolean canDownload, boolean canForward, boolean hideCopy) {
        makeEnabled();
        downloadButton.setVisibility(canDownload ? View.VISIBLE : View.GONE);
        replyToMessage.setVisibility(canReply ? View.VISIBLE : View.GONE);
        // Forward appears only when download does not: with canForward and canDownload both true,
        // forward is GONE.
        forwardMessage.setVisibility(canForward && !canDownload ? View.VISIBLE : View.GONE);
        copyText.setVisibility(hideCopy ? View.GONE : View.VISIBLE);
    }

    public void makeDisabled() {
        log("Disabling menu...");
        downloadButton.setEnabled(false);
        replyToMessage.setEnabled(false);
        forwardMessage.setEnabled(false);
        copyText.setEnabled(false);
        enabled = false;
    }

    private void log(String s) {
        Logger.get().log(Log.DEBUG, getClass().getName(), s);
    }

    @Override
    public void onClick(View view) {
        // While disabled, taps on the overlay are ignored too, not only taps on the entries.
        if (!enabled) {
            log("Ignored click as menu is disabled...");
            return;
        }
        onClickListener.onClick(view);
    }
}
