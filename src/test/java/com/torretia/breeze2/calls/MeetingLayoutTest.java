package com.torretia.breeze2.calls;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A meeting call on a wide screen: the toolbar sheet comes with the meeting's controls; once it is folded
 * away the more button opens the full-screen controls, whose layout buttons change the layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp")
public class MeetingLayoutTest {
	@Test
	public void meetingLayout() throws Exception {
		// Granted before launch; the call flow below assumes recording audio and the camera are
		// already allowed.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Engine.meetingStarting("Design review");
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_meetings);
		Host.row("Design review", R.id.future_conference_join).performClick();
		Activity call = Host.await(InCall.class);
		Host.click(R.id.pre_meeting_join_full_width);
		assertNotNull(Engine.lastAction("pre_meeting_join"));

		// The toolbar sheet is up with the controls; the more button folds it away first
		View sheet = call.findViewById(R.id.incall_toolbar_sheet);
		assertEquals(View.VISIBLE, sheet.getVisibility());
		// The first press only folds the sheet and the second opens the full-screen controls, so
		// these two clicks must stay in this order.
		Host.click(R.id.incall_more);
		assertFalse(((InCall) call).isToolbarExpandedOrDragging());

		// then opens the full-screen controls with the layout buttons, the current one highlighted
		Host.click(R.id.incall_more);
		assertTrue(((InCall) call).isFullScreenButtons());
		assertEquals(View.VISIBLE, call.findViewById(R.id.incall_header_layout_top_frame_speaker).getVisibility());
		// Before any choice, the stripe highlight marks the current layout.
		assertEquals(View.VISIBLE, call.findViewById(R.id.incall_header_layout_top_highlight_stripe).getVisibility());

		// Speaker only: the engine is asked and its answer moves the highlight
		Host.click(R.id.incall_header_layout_top_frame_speaker);
		// The request is checked first; the highlight moves only once the engine has answered it.
		assertEquals(3, Engine.lastAction("change_layout").getInt("layout"));
		assertEquals(View.VISIBLE, call.findViewById(R.id.incall_header_layout_top_highlight_speaker).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.incall_header_layout_top_highlight_stripe).getVisibility());

		// Back leaves the full-screen controls for the call, with the toolbar sheet again
		Host.click(R.id.incall_back);
		assertFalse(((InCall) call).isFullScreenButtons());
		// Back brings the sheet up expanded, not folded as it was left before the full-screen
		// controls.
		assertTrue(((InCall) call).isToolbarExpandedOrDragging());
	}

}
