package com.torretia.breeze2.ui.helpers;

import android.view.View;
import android.widget.ImageView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.Ecapi;

/**
 * Shows a contact's presence as a coloured dot over an avatar. The large form is for the big
 * avatars of the contact and profile screens. No presence, or an unknown one, hides the dot.
 */
public class PresenceIcon {
    private final ImageView view;
    private final boolean large;

    public PresenceIcon(ImageView view, boolean large) {
        this.view = view;
        this.large = large;
    }

    public void set(Ecapi.ECAPIImPresence presence) {
        // 0 means no drawable, and the dot is hidden.
        int drawable = getDrawable(presence);
        if (drawable == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setImageResource(drawable);
        view.setVisibility(View.VISIBLE);
    }

    private int getDrawable(Ecapi.ECAPIImPresence presence) {
        if (presence == null) {
            return 0;
        }
        switch (presence) {
            case ONLINE:
                return large ? R.drawable.presence_online_large : R.drawable.presence_online;
            case AWAY:
                return large ? R.drawable.presence_away_large : R.drawable.presence_away;
            case INCALL:
                return large ? R.drawable.presence_busy_large : R.drawable.presence_busy;
            case DND:
                return large ? R.drawable.presence_dnd_large : R.drawable.presence_dnd;
            // Any other presence hides the dot, including enum values added later.
            default:
                return 0;
        }
    }
}
