package com.torretia.breeze2.ui.helpers.animation;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/**
 * Two-state icon button (the favourite star): shows the off or on icon, and when animated shrinks
 * the button away, swaps the icon and grows it back.
 */
public class FABToggler {
    /**
     * Length in ms of each of the two phases, shrink then grow, so a full animated toggle takes
     * 240 ms.
     */
    private static final int HALF_DURATION = 120;

    private final Context context;
    private final ImageView view;
    private final int offIcon;
    private final int onIcon;
    private boolean set;

    public FABToggler(Context context, ImageView view, @DrawableRes int offIcon, @DrawableRes int onIcon) {
        this.context = context;
        this.view = view;
        this.offIcon = offIcon;
        this.onIcon = onIcon;
        // set starts false, so a new toggler shows the off icon.
        showIcon();
    }

    public boolean isSet() {
        return set;
    }

    public void setState(boolean set, boolean animate) {
        this.set = set;
        // A toggle still running is cut short so the icon always ends on the latest state.
        view.animate().cancel();
        // The scale is reset in case a cancelled toggle left the button shrunk part way.
        if (!animate) {
            view.setScaleX(1f);
            view.setScaleY(1f);
            showIcon();
            return;
        }
        view.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(HALF_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only once the shrink ends normally, so the icon always changes
                        // while the button is at zero size.
                        showIcon();
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(HALF_DURATION)
                                .start();
                    }
                })
                .start();
    }

    private void showIcon() {
        view.setImageDrawable(ContextCompat.getDrawable(context, set ? onIcon : offIcon));
    }
}
