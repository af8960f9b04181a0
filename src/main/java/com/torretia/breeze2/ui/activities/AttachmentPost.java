/*
 * Lets the user review one attachment, either an image preview or a file name with an icon, add
 * optional text and a reply context, and post it to a conversation. onCreate reads its parameters
 * from saved state or intent extras. It then either attaches to an existing AttachmentCopier job
 * by ID or starts a new copy job through loadOffThread. The copier reports back through
 * onCopiedAttachment or loadError, and for images ImagePreviewLoader then reports through onLoaded
 * or onFailure. The spinner hides only once loadedOrFailed and loadedImage are both true and a
 * conversation ID is known; the send button needs a copied attachment and a conversation ID. The
 * activity exits with RESULT_OK, RESULT_BACK or RESULT_FAILED, and a failure carries back any
 * reply context being composed.
 */
package com.torretia.breeze2.ui.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.response.IMConversationDetail;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.AttachmentCopier;
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader;
import com.torretia.breeze2.ui.helpers.MIMEUtil;
import com.torretia.breeze2.ui.helpers.RecentData;
import com.torretia.breeze2.ui.helpers.ReplyContextLoader;
import com.torretia.breeze2.ui.helpers.ReplyDataParcelable;

import java.util.Map;

/**
 * Acts as its own click listener, text watcher and callback target for both the copier and the
 * preview loader, so those helpers report straight into this instance's fields.
 */
public class AttachmentPost extends GroupBase
        implements View.OnClickListener, TextWatcher, ImagePreviewLoader.Callback, AttachmentCopier.Callback {
    // Resulting intent has the following fields:
    static final String returnConvID = "attachmentReturnConvID";
    /**
     * Holds the conversation type from imConversationDetail; like returnConvID, it is put in the
     * result only when gotoMessages is true.
     */
    static final String returnConvType = "attachmentReturnConvType";

    // User closed the screen without sending the attachment
    public static final int RESULT_BACK = RESULT_FIRST_USER + 1;
    // Failed to send attachment
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 2;  // always success if result is anything else

    // Return data (if RESULT_FAILED)
    public static final String dataReplyContext = "attachmentReplyContextData";

    // These identify the file to be sent
    static final String paramsJobID = "attachmentJobID";
    /**
     * The source URI as a string; it is not saved in the instance bundle, so after recreation only
     * the saved job ID is used and register receives a null URI.
     */
    static final String paramsURI = "attachmentURI";
    static final String paramsMimeType = "attachmentMimeType";
    static final String paramsUserFilename = "attachmentUserFilename";
    static final String paramsDeleteTempFile = "attachmentDeleteTempFile";

    /**
     * Decides both whether back returns RESULT_BACK without cancelling the job and whether a
     * successful send returns the conversation ID and type.
     */
    static final String paramsGotoMessages = "attachmentGotoMessages";

    /**
     * Saved-state keys reuse the intent extra names, so one key identifies a value in both
     * bundles.
     */
    private static final String bundleJobID = paramsJobID;
    private static final String bundleMimeType = paramsMimeType;
    private static final String bundleUserFilename = paramsUserFilename;
    private static final String bundleDeleteTempFile = paramsDeleteTempFile;
    private static final String bundleGotoMessages = paramsGotoMessages;

    /**
     * Largest preview size passed to ImagePreviewLoader when an image attachment has been copied.
     */
    static final int PREVIEW_PIXELS = 1024;

    private String jobID;
    private String mimeType;
    private String userFilename;
    private boolean deleteTempFile;
    /**
     * Stays null until onCopiedAttachment runs; send() and the send button both depend on it being
     * set.
     */
    private AttachmentCopier.CopiedAttachment copiedAttachment = null;
    private boolean gotoMessages;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; used for the delayed spinner check and handed to ImagePreviewLoader.
     */
    private final Handler h = new Handler();

    private boolean isImage;

    private TextView groupTitle;
    private TextView subtitle;
    private FrameLayout replyCancelButton;
    private ReplyContextLoader rcl;
    private ImageView imagePreview;
    private TextView fileName;
    private View fileFrame;
    private ImageView fileIcon;
    private EditText editText;
    private TextView tooLongWarning;
    private ImageView sendButton;
    private View spinner;

    @Override
    public void afterTextChanged(Editable editable) {
        // Re-checks the length warning against the trimmed text after every edit.
        ConversationActivity.setTooLongWarning(getText(), tooLongWarning);
    }

    @Override
    public void onQueued(int previewBitmapWidth, int previewBitmapHeight, String filePath, int origMaxPixels) {
        // Do nothing, we're ignoring it.
    }

    @Override
    public void onLoaded(Bitmap loadedBitmap, ImagePreviewLoader.AttachmentPreviewImageState finalState, String previewFilePath, String filePath, int origMaxPixels) {
        // The preview can finish loading after the activity started closing, so views are not
        // touched then.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        log("Loaded image");
        imagePreview.setImageBitmap(loadedBitmap);
        // This completes the preview half of the spinner condition; the spinner still waits on the
        // copy and a conversation ID.
        loadedImage = true;
        updateSpinner();
    }

    @Override
    public void onFailure(String previewFilePath, String filePath, int origMaxPixels) {
        // The preview could not be loaded, so give up on the attachment and exit.
        cancelAttachment();
    }

    @Override
    public boolean hasExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestExternalStoragePermission() {
        // Request code 3 must match the code registered in setupPermissionsCallback, or the grant
        // result is not routed back.
        safeRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
    }

    private void setupPermissionsCallback() {
        registerPermissionsCallback(3, new PermissionsCallback() {
            public void onPermissions(Map<String, Boolean> permissions) {
                // A missing entry yields null, which falls to the else branch and counts as
                // denied.
                if (permissions.get(Manifest.permission.READ_EXTERNAL_STORAGE) == Boolean.TRUE) {
                    // Resumes the stalled copy job by ID, with this activity again as the callback
                    // target.
                    AttachmentCopier.lateStart(jobID, AttachmentPost.this);
                } else {
                    log("Permission not granted");
                    finishFailed();
                }
            }
        });
    }

    @Override
    protected IECAPIListener.Choice getActivityChoice() {
        return IECAPIListener.Choice.ATTACHMENT_POST;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("Trying onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_post);

        imagePreview = findViewById(R.id.attachmentPost_image);
        // The preview starts empty and hidden; onCopiedAttachment shows it only for image types.
        imagePreview.setImageDrawable(null);
        imagePreview.setVisibility(View.GONE);
        groupTitle = findViewById(R.id.attachmentPost_groupTitle);
        subtitle = findViewById(R.id.attachmentPost_subtitle);
        findViewById(R.id.immessages_attach).setVisibility(View.GONE);  // No upload button required here
        findViewById(R.id.element_message_send_box).setBackgroundColor(getColor(R.color.very_light_blue));  // Full-width sendbox
        sendButton = findViewById(R.id.immessages_send);
        sendButton.setOnClickListener(this);
        fileFrame = findViewById(R.id.attachmentPost_file_frame);
        fileName = findViewById(R.id.attachmentPost_file_name);
        fileIcon = findViewById(R.id.attachmentPost_file_icon);
        editText = findViewById(R.id.immessages_edittext);
        editText.addTextChangedListener(this);
        editText.setHint(ApplicationBreeze2.getStr(R.string.attachments_add_message_placeholder));
        findViewById(R.id.attachmentPost_cancel).setOnClickListener(this);
        tooLongWarning = findViewById(R.id.immessages_send_too_long);
        tooLongWarning.setVisibility(View.GONE);
        spinner = findViewById(R.id.attachmentPost_spinner);
        spinner.setVisibility(View.GONE);
        findViewById(R.id.immessages_separator).setVisibility(View.GONE);

        Intent i = getIntent();
        // The class loader must be set before the extras are read, so that the ReplyDataParcelable
        // extra can be unparcelled.
        i.setExtrasClassLoader(ReplyDataParcelable.class.getClassLoader());  // Enable reply contexts
        Bundle b = getIntent().getExtras();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setEdgeToEdgeLayout(findViewById(R.id.attachmentPost_outer_frame));

        ReplyDataParcelable rdp;
        // Saved state wins: if it restores a non-null jobID, the extras block below is skipped
        // because it requires jobID == null.
        if (savedInstanceState != null) {
            jobID = savedInstanceState.getString(bundleJobID, null);
            mimeType = savedInstanceState.getString(bundleMimeType, null);
            userFilename = savedInstanceState.getString(bundleUserFilename, null);
            deleteTempFile = savedInstanceState.getBoolean(bundleDeleteTempFile, false);
            gotoMessages = savedInstanceState.getBoolean(bundleGotoMessages, false);
            rdp = savedInstanceState.getParcelable(dataReplyContext);
        } else {
            rdp = null;
        }

        String uriString = null;
        // Runs on first creation, or when saved state held no job ID; in that case the reply
        // context from the intent replaces any restored one.
        if (jobID == null && i != null && b != null) {
            jobID = b.getString(paramsJobID);
            mimeType = b.getString(paramsMimeType);
            userFilename = b.getString(paramsUserFilename);
            deleteTempFile = b.getBoolean(paramsDeleteTempFile);
            uriString = b.getString(paramsURI);
            gotoMessages = b.getBoolean(paramsGotoMessages, false);
            rdp = i.getParcelableExtra(dataReplyContext);
        }

        rcl = new ReplyContextLoader(findViewById(R.id.immessages_reply_target));
        if (rdp != null) {
            // Redraws the reply context from the saved state or the intent.
            rcl.redrawReplyContext(rdp);  // Redraw the reply context we were given
        }
        replyCancelButton = findViewById(R.id.immessages_reply_cancel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set tooltips
            replyCancelButton.setTooltipText(ApplicationBreeze2.getStr(R.string.dialog_cancel));
        }

        // Registered before any copy job starts, so a permission request raised by the copier has
        // a handler waiting.
        setupPermissionsCallback();

        // For example, after a rotation the saved jobID is non-null and uriString stays null, so
        // the existing job is re-registered with a null URI instead of being copied again.
        if (jobID != null) {
            // Attach to an existing copy job
            Uri photo = uriString == null ? null : Uri.parse(uriString);
            AttachmentCopier.register(jobID, photo, mimeType, userFilename, deleteTempFile, this);
            log("Registered job ID \"" + jobID + "\" (\"" + Logger.redact(userFilename) + "\" type \"" + mimeType + "\" delete=" + deleteTempFile + ")");
            setup(mimeType, userFilename);
            updateConv();
            // Only this branch updates the spinner at once; the URI branch schedules the update
            // 500 ms later inside loadOffThread.
            updateSpinner();
            return;
        } else if (uriString != null) {
            // Do work directly and off-thread
            loadOffThread(uriString, mimeType, userFilename, deleteTempFile);
            setup(mimeType, userFilename);
            updateConv();
            return;
        }

        // Reached when neither a job ID nor a URI was supplied, so there is nothing to send.
        log("No parameters, exiting");
        finishFailed();
    }

    private void loadOffThread(String originalURI, final String mimeType, final String userFilename, boolean deleteTemp) {
        log("Load off thread");
        Uri uri = Uri.parse(originalURI);
        // Calls setup before create, so isImage and the UI mode are set before any copier callback
        // reads them.
        setup(mimeType, userFilename);
        // The spinner was left GONE in onCreate, so unless a callback calls updateSpinner sooner,
        // it can only appear once this 500 ms check runs and finds loading unfinished.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSpinner();
            }
        }, 500);
        // The returned job ID is kept so cancelAttachment and onSaveInstanceState can refer to the
        // job later.
        jobID = AttachmentCopier.create(uri, mimeType, userFilename, deleteTemp, false, false, this);
    }

    private void setup(String mimeType, String userFilename) {
        // This MIME check chooses between the image preview layout and the file name and icon
        // layout.
        isImage = ImagePreviewLoader.isSupportedImageType(mimeType);
        // Sending stays disabled until updateConv sees a copied attachment and a conversation ID.
        setSendButtonEnabled(false);

        if (isImage) {
            fileFrame.setVisibility(View.GONE);
            subtitle.setText(ApplicationBreeze2.getStr(R.string.attachments_sendImage_title));
        } else {
            fileFrame.setVisibility(View.VISIBLE);
            fileName.setText(userFilename);
            subtitle.setText(ApplicationBreeze2.getStr(R.string.attachments_sendFile_title));
            // Files have no preview to wait for, so the preview flag is set at once and the
            // spinner waits only on the copy and the conversation ID.
            loadedImage = true;  // We are ready
        }
    }

    @Override
    public void loadError(AttachmentCopier.Failure failure, long filesize) {
        // Both flags are set so that spinner logic treats a failure as finished loading.
        loadedOrFailed = true;
        loadedImage = true;  // We're sort of loaded (into a failure), for the purpose of now making the spinner vanish with an error dialog
        if (isFinishing() || isDestroyed()) {
            log("Ignoring loadError while off-thread");
            return;
        }
        // A dialog cannot be shown while the activity is not started, so the activity closes
        // and reports the failure without a dialog.
        if (!isStarted()) {
            log("Ignoring loadError and finishing while not visible");
            finishFailed();
            return;
        }

        // The keyboard and spinner are cleared so the error dialog is the only thing shown.
        hideKeyboard();
        spinner.setVisibility(View.GONE);
        log("Failed to load attachment: " + failure + " size " + filesize);
        String title = null;
        String message;
        // The default case leaves title null, so finishDialog shows the generic message without a
        // title.
        switch (failure) {
            case FILE_NOT_WRITABLE:
                title = ApplicationBreeze2.getStr(R.string.attachments_notEnoughDeviceStorage_title);
                // The file size is formatted by RecentData and inserted into the message text.
                message = ApplicationBreeze2.getStr(R.string.attachments_notEnoughDeviceStorage_text, RecentData.getAttachmentSizeString(filesize));
                break;
            case TOO_BIG:
                title = ApplicationBreeze2.getStr(R.string.attachments_notEnoughCloudStorage_title);
                message = ApplicationBreeze2.getStr(R.string.attachments_notEnoughCloudStorage_text, RecentData.getAttachmentSizeString(filesize));
                break;
            case URI_NOT_FOUND:
                title = ApplicationBreeze2.getStr(R.string.attachments_fileNotFound_title);
                message = ApplicationBreeze2.getStr(R.string.attachments_fileNotFound_text);
                break;
            default:
                message = ApplicationBreeze2.getStr(R.string.error_generic_operation_error_title);
                break;
        }
        finishDialog(title, message);
    }

    private void finishDialog(String title, String message) {
        DialogBuilder builder = new DialogBuilder(this, "attachment_post_error");
        // Title and message are optional, so only non-null values are set on the builder.
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(ApplicationBreeze2.getStr(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK only calls finish(); the dismiss listener then sees isFinishing() true and
                // does not report a second failure.
                finish();  // Will call dismiss
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including after OK; isFinishing() tells the two apart,
                // so a dialog dismissed any other way still ends with RESULT_FAILED.
                if (!isFinishing()) {
                    // Dismissed without pressing OK, so report the failure
                    finishFailed();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onCopiedAttachment(AttachmentCopier.CopiedAttachment copiedAttachment) {
        log("Copied attachment");
        // The flag and the attachment are recorded before the finishing check, so state stays
        // consistent even if the activity is going away.
        loadedOrFailed = true;
        updateSpinner();
        this.copiedAttachment = copiedAttachment;

        if (isFinishing() || isDestroyed()) {
            // The activity is going away, so ignore the callback
            return;
        }

        // With copiedAttachment now set, this re-evaluates the send button and the title.
        updateConv();
        if (isImage) {
            // The preview is scaled from the copied width and height to at most PREVIEW_PIXELS;
            // the outcome arrives later in onLoaded or onFailure on this activity.
            ImagePreviewLoader.get(h).loadAttachmentOffThread(copiedAttachment.width, copiedAttachment.height, PREVIEW_PIXELS, true, "", copiedAttachment.getPath(), copiedAttachment.mimeType, this, true, "", -1);
            imagePreview.setVisibility(View.VISIBLE);
        } else {
            imagePreview.setVisibility(View.GONE);
            // Non-image attachments get an icon chosen from their path and MIME type.
            MIMEUtil.setIcon(copiedAttachment.getPath(), copiedAttachment.mimeType, fileIcon, getPackageManager());
        }
    }

    // Things start off as not loaded. When both of these are true, the spinner can go and we can move to send state.
    private boolean loadedOrFailed;  // attachment has genuinely been copied (or loading failed)
    private boolean loadedImage;  // when attachment is an image, preview/thumbnail is loaded

    private void updateSpinner() {
        // For example, for a copied PDF with no conversation ID yet, the spinner shows; when
        // setConvId later supplies a non-empty ID, this call hides it.
        if (loadedOrFailed && loadedImage && !getConvID().isEmpty()) {
            spinner.setVisibility(View.GONE);
        } else {
            log("Make spinner visible");
            spinner.setVisibility(View.VISIBLE);
        }
    }

    private void cancelAttachment() {
        // The job is cancelled by ID before the local reference is dropped, so the copier stops
        // working for a closed screen.
        AttachmentCopier.cancel(jobID);
        copiedAttachment = null;
        finishFailed();  // Cancelling counts as a failure
    }

    @Override
    public void onCacheUpdated(IMConversationDetail newData) {
        super.onCacheUpdated(newData);
        // Conversation details can arrive before or after the copy finishes, so both events re-run
        // updateConv.
        updateConv();
    }

    private void updateConv() {
        // Before details arrive, the send button keeps the disabled state set in setup.
        if (imConversationDetail == null) {
            return;
        }

        // All three conditions must hold: the detail has an ID, the attachment is copied and the
        // activity has a conversation ID.
        setSendButtonEnabled(!imConversationDetail.conversation_id.isEmpty() && copiedAttachment != null && !getConvID().isEmpty());
        String grouptitle = imConversationDetail.title;
        // A meeting chat with an empty title shows the default meeting chat name instead.
        if (grouptitle.isEmpty() && imConversationDetail.hasFlag(MessageTypes.ImConversationFlags.MEETING_CHAT)) {
            grouptitle = ApplicationBreeze2.getStr(R.string.meetings_messages_title);  // Replace with default chat name
        }
        groupTitle.setText(grouptitle);
    }

    private void setSendButtonEnabled(boolean enabled) {
        // A disabled button is drawn at quarter opacity as well as being made unclickable.
        sendButton.setAlpha(enabled ? 1.0f : 0.25f);
        sendButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        logClick(view.getId());
        int id = view.getId();

        if (id == R.id.immessages_send) {
            send();
        } else if (id == R.id.attachmentPost_cancel) {
            backOrCancel();
        } else if (id == R.id.immessages_reply_cancel) {
            // Discards the reply context being composed, so send() passes -1 as the message index.
            rcl.clear();
            log("Clicked on unknown element " + view);
        } else {
            log("Clicked on unknown element " + view);
        }
    }

    private void backOrCancel() {
        // When gotoMessages is false, back cancels the copy job and reports RESULT_FAILED with any
        // reply context, rather than RESULT_BACK.
        if (gotoMessages) {
            // We're going back to where we came from
            setResult(RESULT_BACK);
            finish();
        } else {
            // We aren't going back, so we can completely abandon the request!
            cancelAttachment();
        }
    }

    @Override
    public void innerBackPressed() {
        backOrCancel();
    }

    private void send() {
        if (copiedAttachment == null) {
            log("No copied attachment");
            finishFailed();
            return;
        }
        if (getConvID().isEmpty()) {
            log("No conversation ID");
            finishFailed();
            return;
        }

        String text = getText();
        // The reply index is -1 when no reply is being composed; if send returns false, the screen
        // stays open so the user can try again.
        if (copiedAttachment.send(text, rcl.isComposing() ? rcl.getMessageIndex() : -1, getConvID(), ECAPIcommands)) {
            rcl.clear();
            successfulFinish();
        }
    }

    private void successfulFinish() {
        // The conversation ID and type are returned only when the caller asked to go to the
        // messages.
        if (gotoMessages) {
            // Let's flip back and open this one
            Intent result = new Intent();
            result.putExtra(returnConvID, getConvID());
            result.putExtra(returnConvType, imConversationDetail.type);
            setResult(RESULT_OK, result);
        }

        finish();
    }

    private void finishFailed() {
        Intent result = new Intent();
        // The caller gets the unfinished reply context back, so it can restore it in its own
        // composer.
        if (rcl.isComposing()) {
            result.putExtra(dataReplyContext, rcl.getReplyDataParcelable());
        }
        setResult(RESULT_FAILED, result);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    private String getText() {
        // The text is trimmed, so text made only of whitespace is sent as an empty string.
        return editText.getText().toString().trim();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URI is not saved; the job ID alone is enough to re-register with the copier in
        // onCreate.
        outState.putString(bundleMimeType, mimeType);
        outState.putString(bundleUserFilename, userFilename);
        outState.putBoolean(bundleGotoMessages, gotoMessages);
        outState.putBoolean(bundleDeleteTempFile, deleteTempFile);
        outState.putString(bundleJobID, jobID);
        // The reply context is saved under the same key onCreate reads it back from.
        outState.putParcelable(dataReplyContext, rcl.getReplyDataParcelable());
    }

    @Override
    public void setConvId(String convId) {
        // A newly known conversation ID can complete both the spinner condition and the send
        // button condition, so both are re-evaluated.
        super.setConvId(convId);
        updateSpinner();
        updateConv();
    }

    @Override
    protected boolean allowAutoCreate() {
        return true;
    }

    @Override
    protected boolean supportsMOM() {
        return true;
    }

    static class AttachmentTooBigException extends Exception {
    }
}
