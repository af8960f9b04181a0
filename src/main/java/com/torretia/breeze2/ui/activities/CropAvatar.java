/*
 * Lets the user pan and zoom an image in a masked view, then sends a square crop region as the
 * account avatar or, when a group ID is supplied, as that group's avatar. On a fresh start, the
 * source URI from the intent is handed to AttachmentCopier. The copier makes a local file and
 * reports its path and dimensions through onCopiedAttachment, and setupImage then loads that file
 * into the MaskingSSIV. When the view calls onReady, the mask appears and the send button becomes
 * usable; complete() reads the crop target and issues the avatar command. Saved state holds either
 * the copied path and size or the pending copy job ID, so a recreated activity resumes instead of
 * starting a new copy.
 */
package com.torretia.breeze2.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.AttachmentCopier;
import com.torretia.breeze2.ui.helpers.MaskingSSIV;

import java.io.File;
import java.util.Map;

public class CropAvatar extends BaseInner implements
		View.OnClickListener,
		SubsamplingScaleImageView.OnStateChangedListener,
		AttachmentCopier.Callback,
		SubsamplingScaleImageView.OnImageEventListener {

	/**
	 * Keys for saved instance state; the xtra keys below are read only from the launching intent.
	 */
	private static final String bundlePath = "cropPath";
	private static final String bundleMimeType = "cropMimeType";
	private static final String bundleWidth = "cropWidth";
	private static final String bundleHeight = "cropHeight";
	private static final String bundleJobID = "cropJobID";
	private static final String bundleGroupID = "cropGroupID";
	private static final String bundleGroupTitle = "cropGroupTitle";

	public static final String xtraURI = "cropURI";
	public static final String xtraUserFilename = "cropUserFilename";
	public static final String xtraMimeType = "cropMimeType";
	public static final String xtraDeleteTempFile = "cropDeleteTempFile";
	public static final String xtraGroupID = "cropGroupID";
	public static final String xtraGroupTitle = "cropGroupTitle";

	/**
	 * Local copy of the image; null until the copy finishes, and whether it is set decides if
	 * onCreate loads the image at once or waits on a copy job.
	 */
	private String path;
	private String mimeType;
	private int width;
	private int height;
	private Uri uri;
	private String userFilename;
	private boolean deleteTempFile;
	/**
	 * hasLoaded is set by onReady and hasSetup by setupImage; send does nothing until both are
	 * true.
	 */
	private boolean hasLoaded;
	private boolean hasSetup;
	private TextView useButton;
	private String groupID;
	private String groupTitle;

	private MaskingSSIV ssiv;
	private View spinner;
	/**
	 * Copy job ID, kept across recreation so the same job can be re-registered.
	 */
	private String jobID;

	@Override
	protected IECAPIListener.Choice getActivityChoice() {
		return IECAPIListener.Choice.CROP_AVATAR;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_avatar);

		// Saved state is tried before intent extras, so a recreated activity resumes from its
		// saved path or job instead of starting from the URI again.
		if (!parseBundle(savedInstanceState) && !parseExtras(getIntent().getExtras())) {
			log("Nothing to crop!");
			finish();
		}

		findViewById(R.id.crop_avatar_send).setOnClickListener(this);
		findViewById(R.id.crop_avatar_cancel).setOnClickListener(this);

		ssiv = findViewById(R.id.crop_avatar_ssiv);
		spinner = findViewById(R.id.crop_avatar_spinner);
		useButton = findViewById(R.id.crop_avatar_send);
		// The send button starts dimmed; onReady switches it to full white once the image is
		// ready.
		useButton.setTextColor(getResources().getColor(R.color.white_50));

		// Registered before any copy starts so that the permission result for request code 3 can
		// restart the job through lateStart.
		setupPermissionsCallback();
		if (path != null) {
			// This is from the onSaveInstanceState functionality
			spinner.setVisibility(View.GONE);
			setupImage();
		} else {
			hasSetup = false;
			ssiv.setVisibility(View.INVISIBLE);
			spinner.setVisibility(View.VISIBLE);
			// A restored jobID means a copy was running when the activity was recreated; register
			// attaches this instance as its callback rather than starting a second copy.
			if (jobID != null) {
				AttachmentCopier.register(jobID, uri, mimeType, userFilename, deleteTempFile, this);
			} else {
				jobID = AttachmentCopier.create(uri, mimeType, userFilename, deleteTempFile, false, true, this);
			}
		}

		setEdgeToEdgeLayout(findViewById(R.id.crop_avatar_outer_frame));
	}

	private void setupImage() {
		// Reached both from onCreate with a saved path and from onCopiedAttachment; the flag stops
		// the image from being set twice.
		if (hasSetup) {
			return;
		}
		hasSetup = true;
		ssiv.setVisibility(View.VISIBLE);
		ssiv.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
		ssiv.setImage(ImageSource.uri(Uri.fromFile(new File(path))));
		log("Max scale: " + ssiv.getMaxScale() + " min scale " + ssiv.getMinScale());

		ssiv.setOnStateChangedListener(this);
		ssiv.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
		ssiv.setOnImageEventListener(this);
		ssiv.setExpectedImageSize(width, height);
		// No mask until onReady, so the outline is not drawn over a view that has not loaded yet.
		ssiv.setMaskMode(MaskingSSIV.MaskMode.NONE);
	}

	private boolean parseExtras(Bundle extras) {
		if (extras == null) {
			return false;
		}
		String uriStr = extras.getString(xtraURI);
		if (uriStr == null) {
			return false;
		}
		uri = Uri.parse(uriStr);
		userFilename = extras.getString(xtraUserFilename);
		deleteTempFile = extras.getBoolean(xtraDeleteTempFile);
		mimeType = extras.getString(xtraMimeType, null);
		// A URI without a MIME type is rejected and onCreate finishes the activity.
		if (mimeType == null) {
			return false;
		}
		groupID = extras.getString(xtraGroupID, null);
		groupTitle = extras.getString(xtraGroupTitle, null);
		return true;
	}

	private boolean parseBundle(Bundle bundle) {
		if (bundle == null) {
			return false;
		}
		path = bundle.getString(bundlePath, null);
		if (path != null) {
			// We've already copied the image
			width = bundle.getInt(bundleWidth);
			height = bundle.getInt(bundleHeight);
			// A saved path with a zero or negative dimension makes the saved state unusable, so
			// onCreate falls back to the intent extras.
			if (width <= 0 || height <= 0) {
				return false;
			}
		} else {
			// Without a copied path, only a pending job ID lets the saved state be restored.
			jobID = bundle.getString(bundleJobID, null);
			if (jobID == null) {
				return false;
			}
		}
		mimeType = bundle.getString(bundleMimeType, null);
		if (mimeType == null) {
			return false;
		}
		groupID = bundle.getString(bundleGroupID, null);
		groupTitle = bundle.getString(bundleGroupTitle, null);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// path may be null here; parseBundle then reads the missing value as "not copied yet" and
		// looks for the job ID.
		outState.putString(bundlePath, path);
		outState.putString(bundleMimeType, mimeType);
		outState.putInt(bundleWidth, width);
		outState.putInt(bundleHeight, height);
		if (jobID != null) {
			outState.putString(bundleJobID, jobID);
		}
		if (groupID != null) {
			outState.putString(bundleGroupID, groupID);
		}
		if (groupTitle != null) {
			outState.putString(bundleGroupTitle, groupTitle);
		}
	}

	private void complete() {
		Rect rect = ssiv.getCropTarget();
		// We want to ensure a square is sent
		int size = Math.min(rect.width(), rect.height());
		int left = rect.left;
		int top = rect.top;
		if (groupID != null) {
			// If the groupID is set, we know it's a group avatar we want to set
			ECAPIcommands.actionIMSetAvatar(path, groupID, left, top, size, size);
		} else {
			ECAPIcommands.actionAccountSetAvatar(path, left, top, size, size);
		}
		// Now we can finish off the activity
		finish();
	}

	@Override
	public void onClick(View view) {

		logClick(view.getId());
		switch (view.getId()) {

			case R.id.crop_avatar_cancel:
				cancel();
				break;

			case R.id.crop_avatar_send:
				// Taps before the image is configured and ready are only logged; the user gets no
				// other feedback.
				if (!hasSetup || !hasLoaded) {
					log("Image has not loaded yet, cannot send");
					break;
				}
				complete();
				break;
		}
	}

	private void cancel() {
		// Delete the temporary file at this point since we know we're not ever going to use it
		if (path != null) {
			new File(path).delete();
		}
		// Cancelling the job as well covers a copy that is still running when the user backs out.
		if (jobID != null) {
			AttachmentCopier.cancel(jobID);
		}
		finish();
	}

	@Override
	public void onScaleChanged(float newScale, int origin) {
		log("Scale is now " + newScale);
	}

	@Override
	public void onCenterChanged(PointF newCenter, int origin) {

	}

	@Override
	public boolean hasExternalStoragePermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void requestExternalStoragePermission() {
		// Request code 3 must match the one registered in setupPermissionsCallback.
		safeRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
	}

	@Override
	public void loadError(AttachmentCopier.Failure failure, long error) {
		// Any copy failure closes the activity; the failure kind and error code are not examined.
		finish();
	}

	@Override
	public void onCopiedAttachment(AttachmentCopier.CopiedAttachment attachment) {
		// A copy that completes after the activity stopped or began finishing is ignored, so a
		// closing activity's views are not touched.
		if (!isStarted() || isFinishing()) {
			return;
		}
		path = attachment.getPath();
		width = attachment.width;
		height = attachment.height;
		setupImage();
	}

	private void setupPermissionsCallback() {
		registerPermissionsCallback(3, new BaseActivity.PermissionsCallback() {
			@Override
			public void onPermissions(Map<String, Boolean> permissions) {
				log("Called permissions callback");
				// A missing or false entry for the permission counts as denial and cancels the
				// crop.
				if (permissions.get(Manifest.permission.READ_EXTERNAL_STORAGE) == Boolean.TRUE) {
					AttachmentCopier.lateStart(jobID, CropAvatar.this);
				} else {
					log("Permission not granted");
					cancel();
				}
			}
		});
	}

	@Override
	public void onReady() {
		hasLoaded = true;
		spinner.setVisibility(View.GONE);
		// Group avatars get a rounded-square mask and account avatars a circle, matching the
		// groupID branch in complete.
		ssiv.setMaskMode(groupID == null ? MaskingSSIV.MaskMode.CIRCLE
				: MaskingSSIV.MaskMode.ROUNDED_SQUARE);
		useButton.setTextColor(getResources().getColor(R.color.opaque_full_white));
	}

	@Override
	public void onImageLoaded() {

	}

	@Override
	public void onPreviewLoadError(Exception e) {

	}

	@Override
	public void onPreviewReleased() {

	}

	@Override
	public void onImageLoadError(Exception e) {
		Logger.get().log(getClass().getSimpleName(), "Unable to load image", e);
		// A copied file that cannot be decoded is deleted and the activity closes through cancel.
		cancel();
	}

	@Override
	public void onTileLoadError(Exception e) {

	}
}
