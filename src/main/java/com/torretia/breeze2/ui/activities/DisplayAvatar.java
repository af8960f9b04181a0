package com.torretia.breeze2.ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPIRespIMAvatarDownloadHighRes;
import com.torretia.breeze2.ecapi.decor.AvatarRegistry;
import com.torretia.breeze2.service.Logger;
import com.torretia.breeze2.ui.helpers.AvatarViews;
import com.torretia.breeze2.ui.helpers.ImagePreviewLoader;
import com.torretia.breeze2.ui.helpers.SimpleECAPIResponseHandler;

/**
 * Displays a fullscreen avatar.
 */
public class DisplayAvatar extends BaseInner implements AvatarRegistry.AvatarListener, ImagePreviewLoader.MinimalCallback, AvatarRegistry.OnLoadedListener, View.OnClickListener
{
    // Strings used for onSavedInstance bundle
    private static final String bundleAvatarTarget = "xdisplayAvatarTarget";
    private static final String bundleAvatarIsGroup = "xdisplayAvatarTargetIsGroup";
    private static final String bundlePreviewFilename = "xdisplayAvatarPreviewFilename";
    private static final String bundleFullFilename = "xdisplayAvatarFullFilename";

    public static final String xtraAvatarTarget = "displayAvatarTarget";
    public static final String xtraAvatarIsGroup = "displayAvatarIsGroup";

    /**
     * Comes from the intent extra or the saved state; when neither supplies it the activity
     * finishes in onCreate before any listener is registered.
     */
    private String target; // always passed in; null -> finish
    private boolean isGroup;

    /**
     * Saved across recreation only so onCreate can compare it with the registry's current path and
     * drop a stale high-res filename.
     */
    private String previewFilename; // may change when the target's avatar changes
    private String fullFilename; // set when the high-res filename arrives

    /**
     * Loader callbacks for any other filename are logged and ignored, so only the most recent
     * display() request reaches the view.
     */
    private String loadingFilename; // Name of the file being loaded
    private boolean loadingPreview;

    private ImageView imageView;

    @Override
    protected IECAPIListener.Choice getActivityChoice(){ return IECAPIListener.Choice.DISPLAY_AVATAR; }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_avatar);

        // Saved state is tried first so a recreated activity keeps its filenames; the intent
        // extras carry only the target and group flag.
        boolean parsed = parseBundle(savedInstanceState, true);
        if (!parsed) {
            parsed = parseBundle(this.getIntent().getExtras(), false);
        }
        if (!parsed) {
            log("No arguments passed in");
            finish();
            return;
        }

        this.imageView = (ImageView) findViewById(R.id.display_avatar_image);
        findViewById(R.id.display_avatar_back).setOnClickListener(this);

        // Preview filename restored from the saved state, if any
        String oldPreviewFilename = this.previewFilename;
        // The registry's current path always replaces the saved one; the saved value is used only
        // for the comparison below.
        this.previewFilename = AvatarRegistry.getInstance().getAvatarPicturePath(this.target);

        // Registered before the possible finish() calls below; onDestroy removes both this
        // listener and the on-loaded listener either way.
        AvatarRegistry.getInstance().addListener(this, this.target);

        setEdgeToEdgeLayout(findViewById(R.id.display_avatar_outer_frame));

        // With no preview path, onStart still calls display() with null; the failure callback then
        // finishes the activity unless the registry load finishes it first.
        if (this.previewFilename == null) {
            log("No preview filename for avatar...");
            // No avatar associated with the target, or avatars not loaded yet
            if (AvatarRegistry.getInstance().isLoaded()) {
                log("No avatar for target");
                finish();
                return;
            } else {
                log("Waiting for avatar load to finish...");
                AvatarRegistry.getInstance().addOnLoadedListener(this);
            }
        } else if (!this.previewFilename.equals(oldPreviewFilename)) {
            log("Ignoring old high-res avatar since the preview has changed");
            this.fullFilename = null;
        }
        // display() will be called by onStart();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Shows a restored high-res file straight away; otherwise the preview is shown while the
        // high-res file is requested.
        if (this.fullFilename != null) {
            this.display(this.fullFilename, false);
        } else {
            this.display(this.previewFilename, true);
            this.fetchFullAvatar();
        }
    }

    /**
     * Immediately sets the filename that should be loaded and invokes a loader
     * @param filename Filename to load
     * @param preview When true, a load failure finishes the activity; else,
     *                this is the high-res avatar and a failure just clears 'fullFilename'
     */
    private void display(String filename, boolean preview){
        // Set before the load starts so a callback for an earlier file can be told apart from this
        // one.
        this.loadingFilename = filename;
        this.loadingPreview = preview;

        // The loader runs off the main thread and posts back on the temp handler, which onStop
        // clears; a load pending at stop is dropped and onStart starts it again.
        ImagePreviewLoader.get(this.getTempHandler())
                .loadImageOffThreadMinimal(filename, "image/jpeg", 1024, this, this.getTempHandler());
    }



    /**
     * Returns true when target has been loaded
     *
     * @param externalBundle When true, reads the saved-state keys (including the filenames)
     */
    private boolean parseBundle(Bundle savedInstanceState, boolean externalBundle) {
        if (savedInstanceState == null) {
            return false;
        }
        // Saved state and intent extras use different key names, so the flag picks the key set.
        this.target = (externalBundle) ? savedInstanceState.getString(bundleAvatarTarget, null) : savedInstanceState.getString(xtraAvatarTarget, null);

        if (this.target == null){

            // A missing target is normal for a bundle without saved state, so only the intent case
            // logs it.
            if (!externalBundle) {
                log("No target passed in");
            }
            return false;
        }

        this.isGroup = (externalBundle) ? savedInstanceState.getBoolean(bundleAvatarIsGroup, false) : savedInstanceState.getBoolean(xtraAvatarIsGroup, false);

        // The filenames are only in the saved state
        if (externalBundle)
        {
            this.previewFilename = savedInstanceState.getString(bundlePreviewFilename, null);
            this.fullFilename = savedInstanceState.getString(bundleFullFilename, null);
        }

        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle bndle) {
        super.onSaveInstanceState(bndle);

        bndle.putString(bundleAvatarTarget, this.target);
        bndle.putBoolean(bundleAvatarIsGroup, this.isGroup);

        if (this.previewFilename != null) {
            bndle.putString(bundlePreviewFilename, this.previewFilename);
        }

        if (this.fullFilename != null) {
            bndle.putString(bundleFullFilename, this.fullFilename);
        }
    }


    @Override
    public void onUpdate(String targetID) {
        // If the previewFilename changes, we must refetch the high-res avatar
        String newFilename = AvatarRegistry.getInstance().getAvatarPicturePath(targetID);
        // A null path before the registry has loaded is ignored; the on-loaded callback handles
        // that case.
        if (newFilename != null && !newFilename.equals(this.previewFilename)) {
            log("Preview path has changed from \""+ Logger.redact(this.previewFilename)+"\" to \""+Logger.redact(newFilename)+"\"");
            this.previewFilename = newFilename;

            // The high-res file belongs to the old preview, so it is dropped before the refetch.
            this.fullFilename = null;

            // Grab the blurry preview immediately
            this.display(this.previewFilename, true);

            // Make the request to replace it with the high-res version
            this.fetchFullAvatar();

        } else if (newFilename == null && AvatarRegistry.getInstance().isLoaded()){
            // Probably there was, and now isn't, a picture associated with this target
            log("No avatar for \""+target+"\", probably deleted, exiting...");
            finish();
        }
        // Else either not loaded yet or the preview filename is the same. Just ignore it
    }


    private void fetchFullAvatar(){
        this.ECAPIcommands.requestIMAvatarDownloadHighRes(this.target, new SimpleECAPIResponseHandler<>(new SimpleECAPIResponseHandler.Callback<ECAPIRespIMAvatarDownloadHighRes>(){
            @Override
            public void onSuccess(ECAPIRespIMAvatarDownloadHighRes response) {
                // Load it in!
                DisplayAvatar.this.fullFilename = response.stringValue;
                log("Loaded high-resolution avatar: \""+ Logger.redact(DisplayAvatar.this.fullFilename));

                DisplayAvatar.this.display(response.stringValue, false);
            }

            @Override
            public void onError(ECAPIRespIMAvatarDownloadHighRes response) {
                // Just giving up
                log("Could not load high-resolution avatar: "+response.error_code+": "+response.error_message);
            }
        }));
    }


    @Override
    public void onLoaded(Bitmap bitmap, String filename) {
        // A late callback for a file replaced by a newer display() call must not overwrite the
        // current image.
        if (!filename.equals(this.loadingFilename)) {
            log("Loaded wrong file \""+Logger.redact(filename)+"\", want \""+Logger.redact(this.loadingFilename)+"\"");

        } else {
            // Loaded in the avatar
            log("Loaded image \""+Logger.redact(filename)+"\"");

            // Display the avatar rounded (circular for users)
            RoundedBitmapDrawable image = AvatarViews.makeRoundedDrawable(bitmap, this.getResources(), !this.isGroup);
            this.imageView.setImageDrawable(image);

            this.loadingFilename = null;
        }
    }


    @Override
    public void onFailure(String filename) {

        // Checked first because filename.equals() below would throw on a null path.
        if (filename == null) {
            log("Failed to load, returned null path but expected \"" + Logger.redact(this.loadingFilename)+"\"");
        } else if (!filename.equals(this.loadingFilename)) {
            log("Failed to load \"" + Logger.redact(filename) + "\" but expected \"" + Logger.redact(this.loadingFilename)+"\"");
        } else{

            log("Failed to load \"" + Logger.redact(filename) + "\"");
            this.loadingFilename = null;

            // A preview failure ends the activity, while a high-res failure leaves the preview on
            // screen and only clears fullFilename.
            if (this.loadingPreview) {
                // Preview failed to load. We're all done here.
                log("Failed to load preview for \"" + this.target + "\" from \"" + Logger.redact(filename) + "\"");

                // Report the missing avatar file
                this.ECAPIcommands.actionIMAvatarFileNotFound(this.target);

                this.finish();

            } else {
                // High-res failed to load.
                log("Failed to load high-res avatar for \"" + this.target + "\" from \"" + Logger.redact(filename) + "\"");

                this.fullFilename = null;
            }
        }
    }


    @Override
    public void onLoaded() {
        // Avatars have finished loading; exit if the target still has none
        if (!AvatarRegistry.getInstance().hasAvatar(this.target)){
            log("Even after loading there is no avatar for \""+this.target+"\"");
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AvatarRegistry.getInstance().removeListener(this, this.target);
        AvatarRegistry.getInstance().removeOnLoadedListener(this);
    }

    @Override
    public void onClick(View v) {
        logClick(v.getId());

        int id = v.getId();
        if (id==R.id.display_avatar_back) {
            this.innerBackPressed();
        }
    }
}
