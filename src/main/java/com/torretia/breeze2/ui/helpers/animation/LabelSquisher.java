package com.torretia.breeze2.ui.helpers.animation;

import android.app.Activity;
import android.view.View;

import androidx.annotation.IdRes;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Squashes and fades the labels under the action buttons as the app bar collapses, and restores
 * them as it expands. init() and clear() attach and detach it from the app bar.
 */
public class LabelSquisher implements AppBarLayout.OnOffsetChangedListener {
    private final int appBarLayoutId;
    private final Activity activity;
    private final List<View> labels = new ArrayList<>();
    private AppBarLayout appBarLayout;

    public LabelSquisher(@IdRes int appBarLayoutId, Activity activity) {
        this.appBarLayoutId = appBarLayoutId;
        this.activity = activity;
    }

    public void addLabel(@IdRes int labelId) {
        // Looked up at once, so the activity's content must already be set; an unknown id gives
        // null and fails at setPivotY.
        View label = activity.findViewById(labelId);
        // Squashed towards its top edge, next to the button it names.
        label.setPivotY(0f);
        labels.add(label);
    }

    public void init() {
        appBarLayout = activity.findViewById(appBarLayoutId);
        // clear() detaches only from the app bar found by the latest init().
        appBarLayout.addOnOffsetChangedListener(this);
    }

    public void clear() {
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
            appBarLayout = null;
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
        int range = appBar.getTotalScrollRange();
        // A bar that cannot collapse would divide by zero; the labels keep their last scale.
        if (range == 0) {
            return;
        }
        // 0 when fully expanded, 1 when fully collapsed; the labels are gone by half way.
        float collapsed = Math.min(1f, -verticalOffset / (float) range);
        // E.g. offset -150 of range 400: collapsed 0.375, scale 0.25; from offset -200 on, scale
        // is 0.
        float scale = Math.max(0f, 1f - 2f * collapsed);
        for (View label : labels) {
            label.setScaleY(scale);
            label.setAlpha(scale);
        }
    }
}
