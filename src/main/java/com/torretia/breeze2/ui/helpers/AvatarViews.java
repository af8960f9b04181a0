package com.torretia.breeze2.ui.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.decor.AvatarRegistry;
import com.torretia.breeze2.ecapi.decor.data.AvatarData;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;

/**
 * Fills the avatar sub-views under a root view: a coloured backdrop with initials or a type icon,
 * covered by the profile picture once AvatarRegistry knows one and AvatarPreviewLoader has loaded
 * it. Users are drawn as circles, groups, rooms and meetings as rounded squares.
 */
public class AvatarViews implements AvatarRegistry.AvatarListener, AvatarPreviewLoader.Callback {
    /**
     * Text size in sp for the initials, and the preview size asked of AvatarPreviewLoader.
     */
    public enum Size {
        LIST(18, AvatarPreviewLoader.AvatarPreviewSize.SMALL),
        IM(14, AvatarPreviewLoader.AvatarPreviewSize.SMALL),
        LARGE(36, AvatarPreviewLoader.AvatarPreviewSize.MEDIUM),
        HUGE(48, AvatarPreviewLoader.AvatarPreviewSize.LARGE);

        Size(int textSp, AvatarPreviewLoader.AvatarPreviewSize previewSize) {
            this.textSp = textSp;
            this.previewSize = previewSize;
        }

        final int textSp;
        final AvatarPreviewLoader.AvatarPreviewSize previewSize;
    }

    // Corner radius of the square shapes, as a fraction of the side.
    private static final float CORNER_FRACTION = 0.2f;

    private final Size size;
    private final boolean editable;
    private final View frame;
    private final ImageView backdrop;
    private final ImageView icon;
    private final TextView text;
    private final ImageView picture;
    private final View onlineStatus;

    private boolean square;
    // Target whose picture is wanted, "" for none.
    private String target = "";
    // Target and path of the picture on show, null for none.
    private String loadedTarget;
    private String loadedPath;

    /**
     * The shape is read each time the outline is taken, so setShape must invalidate both outlines
     * after a change.
     */
    private final ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            int w = view.getWidth();
            int h = view.getHeight();
            if (square) {
                // The radius is a fraction of the shorter side, e.g. a 100 x 80 view gets 80 * 0.2
                // = 16 px corners.
                outline.setRoundRect(0, 0, w, h, Math.min(w, h) * CORNER_FRACTION);
            } else {
                outline.setOval(0, 0, w, h);
            }
        }
    };

    public AvatarViews(View root, Size size) {
        this(root, size, false);
    }

    /**
     * @param editable true for the avatar chooser of a group being created or edited, which is
     *                 always drawn as a square, whatever the data says
     */
    public AvatarViews(View root, Size size, boolean editable) {
        this.size = size;
        this.editable = editable;
        frame = root.findViewById(R.id.avatar_frame);
        backdrop = root.findViewById(R.id.avatar_backdrop);
        icon = root.findViewById(R.id.avatar_icon);
        text = root.findViewById(R.id.avatar_text);
        picture = root.findViewById(R.id.avatar_profile_picture);
        // Only the big avatars carry their own presence dot.
        onlineStatus = root.findViewById(R.id.avatar_online_status);

        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.textSp);
        backdrop.setOutlineProvider(outlineProvider);
        backdrop.setClipToOutline(true);
        picture.setOutlineProvider(outlineProvider);
        picture.setClipToOutline(true);
        picture.setVisibility(View.GONE);
        // Starting from the editable value means set() on an editable avatar never changes the
        // shape.
        square = editable;
    }

    public void set(AvatarData data) {
        // The target goes first, as loadPicture reads it and the picture of a different target is
        // cleared here.
        setTarget(data.target_id);
        setShape(editable || data.type == MessageTypes.ContactEntityType.IM_GROUP || data.isRoom() || data.isConference());
        backdrop.setImageDrawable(new ColorDrawable(data.iconColor));

        // 0 means no type icon, and the initials are shown instead. Room wins over conference,
        // conference over other.
        int typeIcon = 0;
        if (data.isRoom()) {
            typeIcon = R.drawable.ic_avatar_room;
        } else if (data.isConference()) {
            typeIcon = R.drawable.ic_avatar_conference;
        } else if (data.isOther()) {
            typeIcon = R.drawable.ic_avatar_other;
        }
        if (typeIcon != 0) {
            icon.setImageResource(typeIcon);
            icon.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            text.setText(data.initials);
            text.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
        }
        loadPicture();
    }

    /**
     * Placeholder of a group that has no avatar yet: a blue square with the group icon.
     */
    public void setBlueSquare() {
        // Stops listening and drops any picture, so a late load for the old target is ignored.
        setTarget("");
        setShape(true);
        backdrop.setImageDrawable(new ColorDrawable(backdrop.getResources().getColor(R.color.avatar_new_group, null)));
        icon.setImageResource(R.drawable.ic_avatar_group);
        icon.setVisibility(View.VISIBLE);
        text.setVisibility(View.GONE);
        showPicture(null, null, null);
    }

    /**
     * Stops listening for picture changes; a load still running is ignored when it ends.
     */
    public void cleanup() {
        // With target "", onLoaded and onFailure never match a key, and any picture on show is
        // cleared.
        setTarget("");
    }

    /**
     * The target id of the picture on show, which DisplayAvatar can open, or null when none is.
     */
    public String getLoadedTarget() {
        return loadedTarget;
    }

    public boolean hasAvatarProfilePicture() {
        return loadedTarget != null;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        // onlineStatus may be null when the layout has no dot.
        for (View v : new View[] { backdrop, icon, text, picture, onlineStatus }) {
            if (v == null) continue;
            v.setOnClickListener(listener);
            // Without a listener the taps go through to the row underneath.
            v.setClickable(listener != null);
        }
    }

    public void setVisibility(int visibility) {
        frame.setVisibility(visibility);
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static RoundedBitmapDrawable makeRoundedDrawable(Bitmap bitmap, Resources res, boolean circular) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, bitmap);
        if (circular) {
            drawable.setCircular(true);
        } else {
            // The radius is in bitmap pixels, matching the view outline, e.g. a 120 x 90 bitmap
            // gets 18 px corners.
            drawable.setCornerRadius(Math.min(bitmap.getWidth(), bitmap.getHeight()) * CORNER_FRACTION);
        }
        return drawable;
    }

    private void setTarget(String newTarget) {
        // The same target is a no-op, so the registry listener is never added twice and the
        // picture stays.
        if (newTarget.equals(target)) return;
        AvatarRegistry registry = AvatarRegistry.getInstance();
        // "" means no listener is registered.
        if (!target.isEmpty()) {
            registry.removeListener(this, target);
        }
        target = newTarget;
        if (!target.isEmpty()) {
            registry.addListener(this, target);
        }
        // Another target's picture must not stay on show while this one's loads.
        if (loadedTarget != null && !loadedTarget.equals(target)) {
            showPicture(null, null, null);
        }
    }

    private void setShape(boolean newSquare) {
        // Outlines are invalidated only on a real change.
        if (square == newSquare) return;
        square = newSquare;
        backdrop.invalidateOutline();
        picture.invalidateOutline();
    }

    private void loadPicture() {
        // An empty target or no known path hides the picture.
        String path = target.isEmpty() ? null : AvatarRegistry.getInstance().getAvatarPicturePath(target);
        if (path == null) {
            showPicture(null, null, null);
            return;
        }
        // The same target and path are already on show, so reloading is skipped.
        if (target.equals(loadedTarget) && path.equals(loadedPath)) return;
        // The result comes back through onLoaded or onFailure, keyed by target.
        AvatarPreviewLoader.get().loadAvatarOffThread(size.previewSize, target, path, this);
    }

    private void showPicture(Bitmap bitmap, String key, String path) {
        // Both fields are null whenever no bitmap is shown, so hasAvatarProfilePicture matches
        // what is visible.
        loadedTarget = bitmap == null ? null : key;
        loadedPath = bitmap == null ? null : path;
        picture.setImageBitmap(bitmap);
        picture.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onUpdate(String target_id) {
        // The registry may report other targets; only the current one triggers a reload.
        if (target_id.equals(target)) {
            loadPicture();
        }
    }

    /**
     * Nothing to do while queued; the current picture stays until a result arrives.
     */
    @Override
    public void onQueued(String key, String path, AvatarPreviewLoader.AvatarPreviewSize previewSize) {
    }

    @Override
    public void onFailure(String key, String path, AvatarPreviewLoader.AvatarPreviewSize previewSize) {
        // A failure for a target no longer shown must not clear the current picture.
        if (!key.equals(target)) return;
        Logger.get().log(3, AvatarViews.class.getName(), "No picture for " + key);
        showPicture(null, null, null);
    }

    @Override
    public void onLoaded(Bitmap bitmap, String key, String path, AvatarPreviewLoader.AvatarPreviewSize previewSize) {
        // Late results for a target this view no longer shows are dropped.
        if (!key.equals(target)) return;
        showPicture(bitmap, key, path);
    }
}
