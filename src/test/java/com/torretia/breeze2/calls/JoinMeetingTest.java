package com.torretia.breeze2.calls;

import android.Manifest;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.JoinConference;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Meetings tab -> Join; a short ID is refused, an unknown one is marked, offline a dialog
 * says so; a meeting's ID is looked up and dialled. */
@RunWith(RobolectricTestRunner.class)
public class JoinMeetingTest {
	@Test
	public void joinMeeting() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_meetings);
		Host.click(R.id.meetings_join);
		JoinConference join = Host.await(JoinConference.class);
		TextInputLayout field = join.findViewById(R.id.meetings_join_number_layout);

		// Fewer than 7 characters: the button stays off and nothing is looked up.
		Host.type(R.id.meetings_join_number, "410100");
		// Six characters, one short of the 7 needed.
		assertFalse(join.findViewById(R.id.meetings_join_button).isEnabled());

		// An ID the engine doesn't know: looked up, then marked on the field; editing clears the mark.
		Host.type(R.id.meetings_join_number, "9999999");
		Host.click(R.id.meetings_join_button);
		assertEquals("9999999", Engine.lastAction("lookup_meeting").getString("target"));
		assertEquals(Host.app().getString(R.string.error_invalidMeetingId), String.valueOf(field.getError()));
		// Still enabled after the error, so the same ID can be tried again.
		assertTrue(join.findViewById(R.id.meetings_join_button).isEnabled());
		assertNull(Engine.lastAction("dial_lookup_meeting"));

		// A meeting's ID while offline: the lookup fails on the network and a dialog says so.
		Host.type(R.id.meetings_join_number, "4101001");
		// Editing the field has cleared the error.
		assertNull(field.getError());
		Engine.setOnline(false);
		Host.click(R.id.meetings_join_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(Host.app().getString(R.string.notification_mom_noConnection_title),
				((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// The dialog is dismissed before the retry.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Online again: looked up, the engine's token dialled, and the call window opens on the meeting.
		Engine.setOnline(true);
		Host.click(R.id.meetings_join_button);
		assertEquals("4101001", Engine.lastAction("lookup_meeting").getString("target"));
		JSONObject dial = Engine.lastAction("dial_lookup_meeting");
		assertEquals("meeting:1", dial.getString("blob"));
		InCall call = Host.await(InCall.class);
		// The join screen closes once the call window is up.
		assertTrue(join.isFinishing());
		assertTrue(call.findViewById(R.id.pre_meeting_join_full_width).isShown());
		assertEquals("Team standup", StateTracker.get().getPhoneState().getCallPreMeeting().title);
	}
}
