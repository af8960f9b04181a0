/*
 * Shares one file from another app into a chat. onCreate either re-registers a saved copy job or
 * starts a new copy through AttachmentCopier. The user then picks a chat, and sendAttachment
 * passes the job to AttachmentPost. onActivityResult decides what happens next: on success it
 * opens the chat and finishes, on RESULT_BACK it takes the job back, and on anything else it
 * finishes. onDestroy cancels the copy if the activity finishes without sending, and the Callback
 * methods let the copier ask for storage permission and report results.
 */
package com.torretia.breeze2.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.dialog.DialogBuilder;
import com.torretia.breeze2.ui.helpers.AttachmentChooser;
import com.torretia.breeze2.ui.helpers.AttachmentCopier;
import com.torretia.breeze2.ui.helpers.MIMEUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Target for files shared from other apps (ACTION_SEND / ACTION_SEND_MULTIPLE). It starts copying
 * the file at once as this task's push job, lets the user pick a chat, and hands the job to
 * AttachmentPost to send. It runs in the sharing app's task, so it is a pseudo-launcher.
 */
public class ShareSearch extends SearchView implements AttachmentCopier.Callback {
    /**
     * These keys hold the four share fields across recreation, so onCreate re-registers the same
     * job instead of copying the file again.
     */
    private static final String bundleJobID = "shareJobID";
    private static final String bundleURI = "shareURI";
    private static final String bundleMimeType = "shareMimeType";
    private static final String bundleUserFilename = "shareUserFilename";

    /**
     * Non-null once a copy job exists; it comes from saved state or from AttachmentCopier.create.
     */
    private String jobID;
    private Uri uri;
    private String mimeType;
    private String userFilename;
    /**
     * Set once the attachment went to AttachmentPost and was sent, so the job is not cancelled on
     * the way out.
     */
    private boolean sent;

    @Override
    public SearchViewMode getSearchMode() {
        return SearchViewMode.ATTACHMENT_SEND;
    }

    @Override
    protected boolean isPseudoLauncher() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request code 3 must match requestExternalStoragePermission.
        registerPermissionsCallback(3, new PermissionsCallback() {
            @Override
            public void onPermissions(Map<String, Boolean> permissions) {
                // A missing entry for the permission counts as not granted. lateStart resumes the
                // job that was created before the request.
                if (permissions.get(Manifest.permission.READ_EXTERNAL_STORAGE) == Boolean.TRUE) {
                    AttachmentCopier.lateStart(jobID, ShareSearch.this);
                } else {
                    log("Permission not granted");
                    finish();
                }
            }
        });

        if (savedInstanceState != null) {
            jobID = savedInstanceState.getString(bundleJobID, null);
            String uriString = savedInstanceState.getString(bundleURI, null);
            uri = uriString == null ? null : Uri.parse(uriString);
            mimeType = savedInstanceState.getString(bundleMimeType, null);
            userFilename = savedInstanceState.getString(bundleUserFilename, null);
        }
        // After recreation the saved job is re-registered with its saved values and the intent is
        // not read again, so no second copy starts.
        if (jobID != null) {
            AttachmentCopier.register(jobID, uri, mimeType, userFilename, false, this);
            return;
        }

        uri = getSharedUri(getIntent());
        if (uri == null) {
            log("Nothing shared, exiting");
            finish();
            return;
        }
        // The MIME type falls back in this order: the content resolver, then the intent's type,
        // then MIMEUtil.DEFAULT_MIME_TYPE.
        mimeType = getContentResolver().getType(uri);
        if (mimeType == null) {
            mimeType = getIntent().getType();
        }
        if (mimeType == null) {
            mimeType = MIMEUtil.DEFAULT_MIME_TYPE;
        }
        userFilename = AttachmentChooser.getUserFilename(getContentResolver(), uri, mimeType, false);
        // The filename is read first because guessMimeType works from it when the type is judged
        // bogus.
        if (MIMEUtil.isBogusMimeType(mimeType)) {
            mimeType = MIMEUtil.guessMimeType(userFilename);
        }
        log("Sharing \"" + Logger.redact(userFilename) + "\" type " + mimeType);
        // The file belongs to the sharing app, so it is never deleted.
        jobID = AttachmentCopier.create(uri, mimeType, userFilename, false, true, false, this);
    }

    /**
     * A task has a single push job, so of several shared files only the first is taken.
     */
    private Uri getSharedUri(Intent intent) {
        // A missing EXTRA_STREAM returns null here, and onCreate then finishes.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null && !uris.isEmpty()) {
                // For example, with three URIs this logs "first of 3" and returns index 0.
                if (uris.size() > 1) {
                    logw("Only sending the first of " + uris.size() + " files");
                }
                return uris.get(0);
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(bundleJobID, jobID);
        // The Uri is stored as a string and parsed back in onCreate.
        outState.putString(bundleURI, uri == null ? null : uri.toString());
        outState.putString(bundleMimeType, mimeType);
        outState.putString(bundleUserFilename, userFilename);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without sending drops the copy.
        if (isFinishing() && !sent && jobID != null) {
            AttachmentCopier.cancel(jobID);
        }
    }

    @Override
    public void innerBackPressed() {
        // The sharing app's task is underneath, not MainView.
        finish();
    }

    @Override
    protected void sendAttachment(String convId, String contactUid) {
        log("Sending attachment job \"" + jobID + "\" to conv \"" + convId + "\" user \"" + contactUid + "\"");
        Bundle extra = new Bundle();
        extra.putString(AttachmentPost.paramsJobID, jobID);
        extra.putString(AttachmentPost.paramsURI, uri.toString());
        extra.putString(AttachmentPost.paramsMimeType, mimeType);
        extra.putString(AttachmentPost.paramsUserFilename, userFilename);
        // This false matches the flags given to AttachmentCopier.create in onCreate.
        extra.putBoolean(AttachmentPost.paramsDeleteTempFile, false);
        extra.putBoolean(AttachmentPost.paramsGotoMessages, true);
        // Without a conversation AttachmentPost creates the duologue with the user.
        if (convId != null && !convId.isEmpty()) {
            extra.putString(xtraConvID, convId);
        } else {
            extra.putString(xtraContactUserUID, contactUid);
        }
        // The request code is the Choice ordinal, and onActivityResult checks for that same value.
        switchActivityPausedForResult(IECAPIListener.Choice.ATTACHMENT_POST, extra, IECAPIListener.Choice.ATTACHMENT_POST.ordinal());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request are left to the superclass.
        if (requestCode != IECAPIListener.Choice.ATTACHMENT_POST.ordinal()) {
            return;
        }
        // Setting sent first keeps onDestroy, which runs after the finish below, from cancelling
        // the job.
        if (resultCode == RESULT_OK && data != null) {
            sent = true;
            String convId = data.getStringExtra(AttachmentPost.returnConvID);
            // If the extra is absent the type defaults to DUOLOGUE. The long is cast to int to
            // index ImConversationType.values().
            long convType = data.getLongExtra(AttachmentPost.returnConvType, MessageTypes.ImConversationType.DUOLOGUE.ordinal());
            log("Sent attachment to " + convId);
            // Back from the chat returns to the app that shared.
            switchIMConvView(convId, false, MessageTypes.ImConversationType.values()[(int) convType], null, null, -1, true, false, null);
            finish();
        } else if (resultCode == AttachmentPost.RESULT_BACK) {
            // The user wants another chat; take the job back from AttachmentPost.
            AttachmentCopier.register(jobID, uri, mimeType, userFilename, false, this);
        } else {
            log("Sending attachment failed");
            finish();
        }
    }

    /* AttachmentCopier.Callback */

    @Override
    public boolean hasExternalStoragePermission() {
        // The copier asks this before reading the shared URI.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestExternalStoragePermission() {
        // Request code 3 ties this request to the callback registered in onCreate.
        safeRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
    }

    @Override
    public void onCopiedAttachment(AttachmentCopier.CopiedAttachment copy) {
        // Only logs; sending waits until the user chooses a chat.
        log("Copied shared attachment \"" + copy.jobID + "\"");
    }

    @Override
    public void loadError(AttachmentCopier.Failure failure, long size) {
        log("Failed to copy shared attachment: " + failure + " size " + size);
        // Once the activity is leaving, no dialog is shown.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // When the activity is not started, it finishes at once instead of showing a dialog.
        if (!isStarted()) {
            finish();
            return;
        }
        DialogBuilder builder = new DialogBuilder(this, "share_error");
        // URI_NOT_FOUND gets its own title and text, while every other failure gets only the
        // generic message.
        if (failure == AttachmentCopier.Failure.URI_NOT_FOUND) {
            builder.setTitle(ApplicationBreeze2.getStr(R.string.attachments_fileNotFound_title));
            builder.setMessage(ApplicationBreeze2.getStr(R.string.attachments_fileNotFound_text));
        } else {
            builder.setMessage(ApplicationBreeze2.getStr(R.string.error_generic_operation_error_title));
        }
        builder.setPositiveButton(R.string.dialog_ok, null);
        // Any dismissal finishes the activity, and because sent is still false, onDestroy then
        // cancels the job.
        builder.setOnDismissListener(dialog -> finish());
        builder.show();
    }
}
