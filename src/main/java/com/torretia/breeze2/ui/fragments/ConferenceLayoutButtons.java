/*
 * Drives three conference-layout selector buttons (equal panes, speaker only, speaker with strip)
 * inside a given view group. Each inner Layout pairs a layout enum value with the image, frame and
 * highlight views found by id in that group. setLayoutVisibility shows the frames only on tablet
 * layouts and attaches this listener, onClick sends the matching layout change command, and onStop
 * detaches the listeners again. updateLayoutSelection highlights the entry that matches the call's
 * conference_layout.
 */
package com.torretia.breeze2.ui.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.ECAPICommands;
import com.torretia.breeze2.ecapi.ECAPIPhoneState;
import com.torretia.breeze2.ecapi.decor.StateDecorator;
import com.torretia.breeze2.ecapi.exports.MessageTypes;
import com.torretia.breeze2.service.Logger;

public class ConferenceLayoutButtons implements View.OnClickListener {

    private Context context;
    private Layout[] layouts;

    public ConferenceLayoutButtons(ViewGroup frame, Context context) {
        this.context = context;
        layouts = new Layout[] {
            new Layout(frame, MessageTypes.ConferenceLayoutEVSIP.CONFERENCE_LAYOUT_EQUAL_PANES, R.id.incall_header_layout_top_tile, R.id.incall_header_layout_top_frame_tile, R.id.incall_header_layout_top_highlight_tile),
            new Layout(frame, MessageTypes.ConferenceLayoutEVSIP.CONFERENCE_LAYOUT_SPEAKER_ONLY, R.id.incall_header_layout_top_speaker, R.id.incall_header_layout_top_frame_speaker, R.id.incall_header_layout_top_highlight_speaker),
            new Layout(frame, MessageTypes.ConferenceLayoutEVSIP.CONFERENCE_LAYOUT_SPEAKER_WITH_STRIP, R.id.incall_header_layout_top_stripe, R.id.incall_header_layout_top_frame_stripe, R.id.incall_header_layout_top_highlight_stripe)
        };
    }

    void setLayoutVisibility(boolean visible, boolean tabletLayout) {
        // Frames are shown only when both visible and tabletLayout are true.
        visible = visible && tabletLayout;
        for (Layout layout : layouts) {
            // The listener is attached here on each call because onStop clears it.
            layout.layoutTopFrame.setOnClickListener(this);
            layout.layoutTopFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void onStop() {
        for (Layout layout : layouts) {
            layout.layoutTopFrame.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        for (Layout layout : layouts) {
            // The pressed view is matched by frame id; a click from any other view does nothing.
            if (layout.layoutTopFrame.getId() == id) {
                Logger.get().logAction(ConferenceLayoutButtons.class, Logger.USER_ACTION.PRESSED, id);
                ECAPICommands.get().actionChangeLayout(layout.layoutEVSIP);
                return;
            }
        }
    }

    private Layout findLayout(ECAPIPhoneState.Calls.Call c) {
        for (Layout layout : layouts) {
            // The enum's getVal is compared with the call's numeric conference_layout; a value
            // matching none of the three returns null.
            if (layout.layoutEVSIP.getVal() == c.conference_layout) {
                return layout;
            }
        }
        return null;
    }

    void updateLayoutSelection(ECAPIPhoneState.Calls.Call c) {
        Layout l = findLayout(c);
        // With an unknown layout value, alpha and highlights keep their previous state.
        if (l == null) {
            return;
        }
        boolean conferenceControls = StateDecorator.callHasConferenceControls(c);
        for (Layout layout : layouts) {
            boolean isSelected = layout == l;
            // Without conference controls every button shows at 0.5; with them the selected one
            // shows at 1.0 and the others at 0.7.
            double alpha = (!conferenceControls) ? 0.5 : (isSelected ? 1.F : 0.7);
            layout.layoutTopView.setAlpha((float)alpha);
            layout.layoutTopHighlight.setAlpha((float)alpha);
            layout.layoutTopHighlight.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }

    private class Layout {
        MessageTypes.ConferenceLayoutEVSIP layoutEVSIP;
        ImageView layoutTopView;
        FrameLayout layoutTopFrame;
        View layoutTopHighlight;

        Layout(ViewGroup frame, MessageTypes.ConferenceLayoutEVSIP evsipLayout, int topImageViewId, int topFrameViewId, int topHighlightViewId) {
            layoutEVSIP = evsipLayout;
            layoutTopView = frame.findViewById(topImageViewId);
            layoutTopFrame = frame.findViewById(topFrameViewId);
            // Frame and highlight start hidden until setLayoutVisibility and updateLayoutSelection
            // show them.
            layoutTopFrame.setVisibility(View.GONE);
            layoutTopHighlight = frame.findViewById(topHighlightViewId);
            layoutTopHighlight.setVisibility(View.GONE);
        }
    }

}
