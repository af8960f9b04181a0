/*
 * Lets the user pick an attachment or avatar image from a file picker or the camera, then passes
 * the chosen URI, MIME type, display filename and a delete-on-close flag to the owning screen
 * through AttachmentChooserCallback. openAttachmentPullMenu shows a bottom sheet whose buttons
 * start either an ACTION_GET_CONTENT picker or the camera path: permission check, then async
 * temp-file creation, then ACTION_IMAGE_CAPTURE. onActivityResult checks the returned data and
 * hands it to callCallback. If the callback is not yet provisioned, the result is held in the
 * saved* fields, persisted through instance state, and delivered from onResume. pendingCameraPath
 * is shared by onTempFile and onActivityResult and also survives activity recreation.
 */
package com.torretia.breeze2.ui.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torretia.breeze2.ApplicationBreeze2;
import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.service.QuiesceTracker;
import com.torretia.breeze2.ui.activities.BaseActivity;
import com.torretia.breeze2.ui.activities.BaseInner;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.dialog.DialogBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The constructor registers this object with the parent for activity results, permission results,
 * instance-state saving and resume, so it only works while tied to that BaseInner.
 */
public class AttachmentChooser implements TempDirs.TempFileCallback, BaseActivity.PersistWithActivityCallback, BaseActivity.ActivityResultCallback, BaseActivity.OnResumeCallback {
    static final String JPEG_MIME_TYPE = "image/jpeg";

    /**
     * isProvisionedIgnoreMOM decides whether a result is delivered now or held. onChooseFile
     * receives deleteOnClose true only for camera photos written to a temp file.
     */
    public interface AttachmentChooserCallback {
        boolean isProvisionedIgnoreMOM();

        void onChooseFile(Uri fileURI, String mimeType, String userFilename, boolean deleteOnClose);

        boolean onlyAllowJPEG();

        void deleteAvatar();

        ChooserType getAttachmentChooserType();

        Handler getTempHandler();
    }

    /**
     * Delivers a held result once the callback reports provisioned, then clears every saved field
     * so the same result is not delivered twice. If still unprovisioned, the result stays held for
     * a later resume.
     */
    @Override
    public void onResume() {
        if (savedURI != null && cb.isProvisionedIgnoreMOM()) {
            log("Calling file callback late");
            cb.onChooseFile(savedURI, savedMimeType, savedUserFilename, savedDeleteTempFile);
            savedURI = null;
            savedMimeType = null;
            savedUserFilename = null;
            savedDeleteTempFile = false;
        }
    }

    /**
     * Each value carries the string resource shown as the bottom sheet's header.
     */
    public enum ChooserType {
        SELECT_ATTACHMENT(R.string.attachments_menu_title),
        CHANGE_AVATAR(R.string.avatar_changeAvatar_title),
        NEW_AVATAR(R.string.avatar_addAvatar_title);

        final int titleID;

        ChooserType(int titleID) {
            this.titleID = titleID;
        }
    }

    private final AttachmentChooserCallback cb;
    private AttachBottomSheetDialog attachBottomSheet;
    private final BaseInner parent;

    private static final int REQUEST_FILE = 100;
    private static final int REQUEST_PHOTO = 101;
    private static final int PERMISSION_REQUEST_CAMERA = 2;

    /**
     * The temp file the camera app writes into. onTempFile sets it before launching and
     * onActivityResult reads it; it is saved in the bundle so it survives recreation while the
     * camera app is in front.
     */
    private File pendingCameraPath;

    private static final String bundlePendingCameraPath = "pendingCameraPath";

    /**
     * Restores the pending camera path and any held result before registering callbacks, so
     * onResume can deliver a result held before recreation.
     */
    public AttachmentChooser(BaseInner parent, AttachmentChooserCallback cb, Bundle savedInstanceState) {
        this.parent = parent;
        this.cb = cb;

        if (savedInstanceState != null) {
            String pendingCameraPathString =
                    savedInstanceState.getString(bundlePendingCameraPath, null);
            if (pendingCameraPathString != null)
                pendingCameraPath = new File(pendingCameraPathString);

            // The other three saved values are read only when a URI was stored, matching
            // onSaveInstanceState, which writes them only alongside the URI.
            String savedURIStr = savedInstanceState.getString(bundleSavedURI);
            if (savedURIStr != null) {
                savedURI = Uri.parse(savedURIStr);
                savedUserFilename = savedInstanceState.getString(bundleSavedUserFilename);
                savedMimeType = savedInstanceState.getString(bundleSavedMimeType);
                savedDeleteTempFile = savedInstanceState.getBoolean(bundleSavedDeleteTempFile);
            }
        }
        parent.registerActivityResultCallback(REQUEST_FILE, this);
        parent.registerActivityResultCallback(REQUEST_PHOTO, this);

        // When CAMERA is granted, this runs the same temp-file step as pullAttachmentCamera, so
        // the camera launch continues after the permission prompt. A refusal is only logged.
        parent.registerPermissionsCallback(PERMISSION_REQUEST_CAMERA, new BaseActivity.PermissionsCallback() {
            @Override
            public void onPermissions(Map<String, Boolean> results) {
                if (results.get(Manifest.permission.CAMERA))
                    TempDirs.makeTempFileAsync(AttachmentChooser.this.parent, "photo", ".jpeg", AttachmentChooser.this, AttachmentChooser.this.parent.getTempHandler());
                else
                    log("Camera permission refused, not launching");
            }
        });
        parent.registerPersistWithActivityCallback(this);
        parent.registerOnResumeCallback(this);
    }

    private static final String bundleSavedURI = "savedURI";
    private static final String bundleSavedUserFilename = "savedUserFilename";
    private static final String bundleSavedMimeType = "savedMimeType";
    private static final String bundleSavedDeleteTempFile = "savedDeleteTempFile";

    /**
     * Writes only what is set. The key names must match those read in the constructor.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if(pendingCameraPath != null)
            bundle.putString(bundlePendingCameraPath, pendingCameraPath.getPath());
        if (savedURI != null) {
            bundle.putString(bundleSavedURI, savedURI.toString());
            bundle.putString(bundleSavedMimeType, savedMimeType);
            bundle.putString(bundleSavedUserFilename, savedUserFilename);
            bundle.putBoolean(bundleSavedDeleteTempFile, savedDeleteTempFile);
        }
    }

    /**
     * The picker is filtered to image/jpeg when the callback allows only JPEG, otherwise any type.
     * The quiesce flag set here is cleared when onActivityResult runs.
     */
    public void pullAttachmentFile(){
        log("Requesting a file...");
        Intent intent = new Intent();
        intent.setType(cb.onlyAllowJPEG() ? JPEG_MIME_TYPE : "*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        QuiesceTracker.getInstance().setWaitingForChooseFile(true);
        parent.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE);
    }

    /**
     * The name has the form yyyyMMdd_HHmmss.jpg, taken from the current time. It is only a display
     * filename; the photo itself lives at pendingCameraPath.
     */
    private String generateCameraFilename() {
        final String timestamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return timestamp + ".jpg";
    }


    /**
     * Without CAMERA permission this requests it and returns; the permission callback registered
     * in the constructor continues from there. Otherwise the temp file is created asynchronously,
     * and onTempFile or onTempFailure follows.
     */
    public void pullAttachmentCamera() {
        if (ContextCompat.checkSelfPermission(parent, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            log("Need camera permission to launch camera app");
            parent.safeRequestPermissions(new String[] { Manifest.permission.CAMERA }, PERMISSION_REQUEST_CAMERA);
            return;
        }
        TempDirs.makeTempFileAsync(parent, "photo", ".jpeg", this, parent.getTempHandler());
    }

    private void deleteAvatar() {
        cb.deleteAvatar();
    }

    /**
     * If no app resolves ACTION_IMAGE_CAPTURE, nothing is launched and pendingCameraPath is left
     * unchanged.
     */
    @Override
    public void onTempFile(File dest) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(parent.getPackageManager()) != null) {
            log("Requesting an image from camera at path "+ Logger.redact(dest) +"...");
            // The camera app gets a FileProvider content URI for the file instead of a raw path,
            // so it can write into this app's file from another process.
            intent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(parent, "com.torretia.breeze2", dest));
            // Set before launching so onActivityResult can find the file, even after recreation
            // via the saved bundle.
            pendingCameraPath = dest;
            QuiesceTracker.getInstance().setWaitingForChooseFile(true);
            parent.startActivityForResult(intent, REQUEST_PHOTO);
        }
    }

    @Override
    public void onTempFailure(IOException x) {
        log("Unable to create temp file for camera: " + x);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Clearing the quiesce flag is posted to the temp handler, so it runs on that handler's
        // thread rather than inside this call.
        parent.getTempHandler().post(new Runnable() {
            @Override
            public void run() {
                QuiesceTracker.getInstance().setWaitingForChooseFile(false);
            }
        });
        log("onActivityResult " + request + "," + result + ", intent: " + Logger.dumpIntentRedacted(data));

        // The file-picker branch runs only on RESULT_OK. A missing intent, URI or MIME type ends
        // it with just a log entry, and nothing reaches the callback.
        if (request == REQUEST_FILE && result == Activity.RESULT_OK) {
            if (data == null) {
                log("No intent returned, user did not choose an image");
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                log("No URI returned???");
                return;
            }

            log("Intent returned a file: " + Logger.redact(uri));

            String mimeType = parent.getContentResolver().getType(uri);
            if (mimeType == null) {
                log("No MIME type");
                return;
            }

            // With failOnSecurityException false this never returns null; it falls back to path-
            // or MIME-based names.
            String userFilename = getUserFilename(parent.getContentResolver(), uri, mimeType, false);

            String mimeTypeGuessedFromName = MIMEUtil.guessMimeType(userFilename);
            // Example: a provider reports a type MIMEUtil judges bogus for "report.pdf", and the
            // name guess gives "application/pdf", so the guess is used. A guess of
            // "application/octet-stream" never replaces the reported type.
            if (!mimeType.equals(mimeTypeGuessedFromName)) {
                log("MIME type passed in \"" + mimeType + "\" but guessed \"" + mimeTypeGuessedFromName + "\" for \"" + Logger.redact(userFilename) + "\" from " + Logger.redact(uri));
                if (MIMEUtil.isBogusMimeType(mimeType) && !mimeTypeGuessedFromName.equals("application/octet-stream")) {
                    log("Using guessed MIME type \"" + mimeTypeGuessedFromName + "\" instead of \"" + mimeType);
                    mimeType = mimeTypeGuessedFromName;
                }
            }

            // The JPEG rule is checked again here because the picker filter does not stop the user
            // choosing another type.
            if (cb.onlyAllowJPEG() && !AttachmentCopier.isJPEG(mimeType)) {
                showNotJPEGErrorDialog();
            } else {
                callCallback(uri, mimeType, userFilename, false);
            }
        } else if (request == REQUEST_PHOTO && result == Activity.RESULT_OK &&
                pendingCameraPath != null) {
            // A camera app can return OK without writing anything, so an absent or zero-length
            // file is treated as no photo and deleted.
            if (pendingCameraPath.exists() && pendingCameraPath.length() > 0) {
                TempDirs.reclaimTempFile(pendingCameraPath);
                Uri uri = Uri.fromFile(pendingCameraPath);
                callCallback(uri, JPEG_MIME_TYPE, generateCameraFilename(), true);
                // Cleared after handing off, so a later camera result cannot reuse this file.
                pendingCameraPath = null;
            } else {
               log("File does not exist or is empty");
                //noinspection ResultOfMethodCallIgnored
                pendingCameraPath.delete();
            }
        } else if (request == REQUEST_PHOTO && pendingCameraPath != null) {
            log("Deleting unused camera filename " + Logger.redact(pendingCameraPath));
            //noinspection ResultOfMethodCallIgnored
            pendingCameraPath.delete();
        }
    }

    private void showNotJPEGErrorDialog() {
        String tag = "avatar_file_not_a_jpeg";
        DialogBuilder builder = new DialogBuilder(parent, tag);
        builder.setTitle(ApplicationBreeze2.getStr(R.string.avatar_unsupportedFormat_title));
        builder.setMessage(ApplicationBreeze2.getStr(R.string.avatar_unsupportedFormat_text));
        builder.setPositiveButton(ApplicationBreeze2.getStr(R.string.dialog_ok), null /* listener */);
        builder.show();
    }

    /**
     * Picks a display name in this order: the DISPLAY_NAME column for content URIs, then the URI's
     * last path segment, then "file." plus an extension from the MIME type. Example: a non-content
     * URI with no last path segment and type application/pdf gives "file.pdf", and an unknown type
     * gives "file.dat".
     */
    public static String getUserFilename(ContentResolver contentResolver, Uri uri, String mimeType, boolean failOnSecurityException) {
        if ("content".equals(uri.getScheme())) {
            try {
                // The cursor is closed in the finally block even when the name is returned from
                // inside the try.
                Cursor cursor = contentResolver.query(uri, null, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if(nameIndex >= 0)
                            return cursor.getString(nameIndex);
                        else
                            Logger.get().log(Log.DEBUG, ConversationActivity.class.getName(), "content cursor exists but no DISPLAY_NAME column");
                    } else
                        Logger.get().log(Log.DEBUG, ConversationActivity.class.getName(), "ContentResolver cannot find metadata for content uri " + Logger.redact(uri));
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            catch (SecurityException x) {
                Logger.get().log(ConversationActivity.class.getName(), "Cannot query for filename", x);
                if (failOnSecurityException) {
                    return null;
                }
            }
        }
        String filename = uri.getLastPathSegment();
        if (filename != null && !filename.isEmpty())
            return filename;

        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (ext == null)
            ext = "dat";
        return "file." + ext;
    }

    /**
     * One slot for a result that arrived before the callback was provisioned. callCallback
     * overwrites it and onResume drains it.
     */
    private boolean savedDeleteTempFile;
    private String savedMimeType;
    private String savedUserFilename;
    private Uri savedURI;
    private void log(String message) {
        Logger.get().log(Log.DEBUG, getClass().getSimpleName(), message);
    }

    /**
     * cancel() makes the sheet's onCancel and onDismiss run, which clear attachBottomSheet so the
     * menu can be opened again.
     */
    private void closeAttachmentPullMenu() {
        if (attachBottomSheet != null) attachBottomSheet.cancel();
    }

    /**
     * While a sheet is open a second call is ignored, even with a different
     * showRemoveAvatarOption.
     */
    public void openAttachmentPullMenu(boolean showRemoveAvatarOption) {
        if (attachBottomSheet == null) {
            attachBottomSheet = new AttachBottomSheetDialog(parent);
            attachBottomSheet.setType(cb.getAttachmentChooserType(), showRemoveAvatarOption);
            attachBottomSheet.show();
        }
    }

    /**
     * Only one result can be held; a newer unprovisioned result replaces any earlier undelivered
     * one.
     */
    void callCallback(Uri uri, String mimeType, String userFilename, boolean deleteOnClose) {
        if (cb.isProvisionedIgnoreMOM()) {
            cb.onChooseFile(uri, mimeType, userFilename, deleteOnClose);
        } else {
            log("Saving results until startup finishes...");
            savedURI = uri;
            savedMimeType = mimeType;
            savedUserFilename = userFilename;
            savedDeleteTempFile = deleteOnClose;
        }
    }

    /**
     * The sheet offers file, camera and remove-avatar options. setType is called before show, so
     * onCreate applies the stored type and visibility; later setType calls update the views
     * directly.
     */
    private class AttachBottomSheetDialog extends BottomSheetDialog implements View.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

        /**
         * Set by a button press or the first cancel/dismiss, so each sheet logs at most one cancel
         * or dismiss, and none after a button press.
         */
        boolean finished;
        private ChooserType type = ChooserType.CHANGE_AVATAR;
        private TextView header;
        private View removeAvatarOption;
        private boolean showUnsetAvatar;

        AttachBottomSheetDialog(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View view = getLayoutInflater().inflate(R.layout.element_bottomsheet_attach, null);

            view.findViewById(R.id.attach_file).setOnClickListener(this);
            view.findViewById(R.id.attach_camera).setOnClickListener(this);
            removeAvatarOption = view.findViewById(R.id.attach_delete_avatar);
            removeAvatarOption.setOnClickListener(this);

            setContentView(view);
            // Makes the dialog window fill the screen in both directions.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            setOnCancelListener(this);
            setOnDismissListener(this);
            header = view.findViewById(R.id.attach_header);
            if (type != null) {
                header.setText(ApplicationBreeze2.getStr(type.titleID));
            }
            removeAvatarOption.setVisibility(showUnsetAvatar ? View.VISIBLE : View.GONE);
            // Forces the sheet fully expanded when shown, so every option is visible without
            // dragging it up.
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }

        public void setType(ChooserType type, boolean showUnsetAvatar) {
            this.type = type;
            this.showUnsetAvatar = showUnsetAvatar;
            // header is null until onCreate runs; before that, the values are only stored for
            // onCreate to apply.
            if (header != null) {
                header.setText(ApplicationBreeze2.getStr(type.titleID));
                removeAvatarOption.setVisibility(showUnsetAvatar ? View.VISIBLE : View.GONE);

            }
        }

        @Override
        public void onClick(View view) {
            Logger.get().logAction(this.getClass(), Logger.USER_ACTION.PRESSED, view.getId());
            // Each button sets finished before closing the sheet, so the cancel that closing
            // causes is not logged as a user cancel. The chosen action then starts after the sheet
            // is closed.
            switch (view.getId()) {
                case R.id.attach_file:
                    finished = true;
                    closeAttachmentPullMenu();
                    pullAttachmentFile();
                    break;
                case R.id.attach_camera:
                    finished = true;
                    closeAttachmentPullMenu();
                    pullAttachmentCamera();
                    break;
                case R.id.attach_delete_avatar:
                    finished = true;
                    closeAttachmentPullMenu();
                    deleteAvatar();
                    break;
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The outer reference is cleared only if it still points at this sheet, so a newer
            // sheet is not forgotten.
            if (attachBottomSheet == this) attachBottomSheet = null;

            if (finished) return;

            finished = true;
            Logger.get().logAction(this.getClass(), Logger.USER_ACTION.CANCELLED, "dialog", null);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Cancel is followed by dismiss, so this repeats onCancel's clearing and relies on
            // finished to avoid logging twice.
            if (attachBottomSheet == this) attachBottomSheet = null;

            if (finished) return;

            finished = true;
            Logger.get().logAction(this.getClass(), Logger.USER_ACTION.DISMISSED, "dialog", null);
        }
    }


}
