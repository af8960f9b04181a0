package com.torretia.breeze2.calls;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.StateTracker;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.InMeetingConversationActivity;
import com.torretia.breeze2.ui.activities.MainView;
import com.torretia.breeze2.uihelpers.AppVisibility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Join a meeting from the Meetings tab through the pre-meeting screen (dial-in numbers and
 * their country) and, the organiser's licence having lapsed, the lobby until it is paid, then host
 * it: raise and lower a hand, record, mute and remove participants, lock it, chat in it, share the
 * screen and end it for everyone. Another's meeting with a lapsed licence: ask the host to recoup it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingCallTest {
	@Test
	public void meetingCall() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Engine.meetingStarting("Design review"); // organised by the signed-in user, Ava
		Engine.hostLicence("Design review", false);
		Engine.meetingStarting("Team standup"); // organised by Ben
		Engine.hostLicence("Team standup", false);
		Host.launch();
		Host.await(MainView.class);
		Host.click(R.id.main_nav_meetings);
		Host.current().findViewById(R.id.future_conferences_recycler_view).scrollBy(0, 400);
		Host.settle();
		Host.row("Design review", R.id.future_conference_join).performClick();
		assertEquals("4101002", Engine.lastAction("dial").getString("scheduled_conference_dn"));

		// Pre-meeting: the dial-in numbers, for another country, then join
		Activity call = Host.await(InCall.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // a while before joining
		assertText("Join now");
		Host.click(R.id.pre_meeting_dial_numbers_button);
		assertNotNull(Engine.lastAction("conference_dial_info"));
		assertText("+1 555 010 0100");
		Host.clickText("Change");
		Host.clickText("United Kingdom");
		JSONObject country = Engine.lastAction("settings_set");
		assertEquals(5, country.getInt("key"));
		assertEquals("GB", country.getString("value"));
		assertText("+44 20 7946 0000");
		Host.click(R.id.pre_meeting_main_button);
		Host.click(R.id.pre_meeting_join_full_width);
		long callId = Engine.lastAction("pre_meeting_join").getLong("callid");

		// The lobby: the organiser's own minutes are used, and the call goes in once the licence is paid
		assertText(Host.app().getString(R.string.conference_placeholder_userOverage));
		assertFalse(call.findViewById(R.id.incall_lobby_host_button).isShown());
		String clock = ((TextView) call.findViewById(R.id.incall_status_line)).getText().toString();
		assertTrue(clock, clock.equals("0:00") || clock.equals("0:01")); // the lobby's clock counts from joining (in whole seconds)
		Engine.hostLicence("Design review", true);
		Host.settle();
		assertText("Design review");

		// The meeting's buttons: raise a hand, record
		Host.click(R.id.incall_more);
		Host.click(R.id.call_buttons_raise_hand_button);
		assertEquals(callId, Engine.lastAction("raise_hand").getLong("callid"));
		Host.click(R.id.call_buttons_record_button);
		assertNotNull(Engine.lastAction("start_recording"));
		assertText("Stop recording");

		// Participants: own hand shows and is lowered, Grace muted, Hugo removed, the meeting locked
		Host.click(R.id.call_buttons_participants_button);
		assertEquals(View.VISIBLE, Host.row("Ava Morgan (you)", R.id.call_participant_lower_hand).getVisibility());
		participantAction("Ava Morgan (you)", R.id.participant_lower_hand_frame);
		assertEquals(View.GONE, Host.row("Ava Morgan (you)", R.id.call_participant_lower_hand).getVisibility());
		assertTrue(!Engine.lastAction("lower_hand").has("partid"));
		participantAction("Grace Kim", R.id.participant_mute_frame);
		long grace = Engine.lastAction("mute_participant").getLong("partid");
		assertEquals(View.VISIBLE, Host.row("Grace Kim", R.id.call_participant_mic_off).getVisibility());
		participantAction("Hugo Martin", R.id.participant_remove_frame);
		confirm(); // Remove Hugo Martin?
		long hugo = Engine.lastAction("kick_participant").getLong("partid");
		assertTrue(hugo != grace);
		assertNull(Host.find(Host.current().getWindow().getDecorView(), "Hugo Martin"));
		Host.click(R.id.call_participants_lock);
		assertEquals(callId, Engine.lastAction("lock_conference").getLong("callid"));
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_participants_unlock).getVisibility());
		assertText("Meeting locked");
		Host.current().onBackPressed();
		Host.settle();

		// The meeting's chat
		String chatId = StateTracker.get().getPhoneState().getCallOngoingAny().conversation.conversation_id;
		Engine.receiveMessage(chatId, "Grace Kim", "Hello all"); // the first post in the meeting's chat
		Host.settle();
		assertEquals(View.VISIBLE, Host.current().findViewById(R.id.incall_recording_icon).getVisibility()); // drawn by the app (local_rendering_mask)
		assertEquals("1", ((TextView) Host.current().findViewById(R.id.incall_more_unread_counter)).getText().toString()); // the chat's unread count on More
		Host.click(R.id.incall_more);
		Host.click(R.id.call_buttons_chat_button);
		Host.await(InMeetingConversationActivity.class);
		assertText("Meeting messages");
		assertText("Hello all");
		assertEquals(1, AppVisibility.getInstance().getCallChatsVisible()); // the chat counts as shown
		Host.type(R.id.immessages_edittext, "Slides are in the chat");
		Host.click(R.id.immessages_send);
		assertEquals("Slides are in the chat", Engine.lastAction("im_send_message").getString("message"));
		assertEquals(chatId, Engine.lastAction("im_send_message").getString("convid"));
		assertText("Slides are in the chat");
		Host.current().onBackPressed();
		assertSame(call, Host.await(InCall.class)); // the call window (singleTask) comes forward, not a second one
		assertEquals(0, StateTracker.get().getPhoneState().getCallOngoingAny().conversation.unread_messages); // the app marked it read

		// A consent that hands back no projection shares nothing, and the next try can still share.
		Host.current().findViewById(R.id.call_buttons_share_screen_button).performClick();
		shadowOf(Host.app()).getNextStartedActivity();
		shadowOf(Host.current()).receiveResult(shadowOf(Host.current()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		Host.settle();
		assertNull(Engine.lastAction("share_pc"));

		// Share the screen: the system's consent hands back a projection, the engine is asked to
		// share and the call shows it is sharing; stopping asks the engine to stop (the buttons are still open)
		Host.current().findViewById(R.id.call_buttons_share_screen_button).performClick();
		shadowOf(Host.app()).getNextStartedActivity(); // the system's consent, answered here
		Intent consent = shadowOf(Host.current()).getNextStartedActivityForResult().intent;
		shadowOf(Host.current()).receiveResult(consent, Activity.RESULT_OK, projection());
		Host.settle();
		assertTrue(Engine.lastAction("share_pc").has("on"));
		assertText("Stop sharing");
		Host.click(R.id.call_buttons_share_screen_button);
		assertTrue(Engine.lastAction("share_pc").has("off"));

		// End the meeting for everyone, from the buttons still open
		Host.click(R.id.call_buttons_participants_button);
		Host.click(R.id.call_participants_end);
		confirm(); // End the meeting for everyone?
		assertEquals(callId, Engine.lastAction("end_conference").getLong("callid"));
		assertText("The host ended the meeting");

		// Ended, the meeting is over: no Join. Ben's meeting, his licence lapsed: ask him to recoup it
		Host.sleep(3000); // "Meeting ended" lingers a few seconds, then the call screen closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Host.await(MainView.class);
		assertEquals(View.GONE, Host.row("Design review", R.id.future_conference_join).getVisibility());
		Host.row("Team standup", R.id.future_conference_join).performClick();
		Host.await(InCall.class);
		Host.click(R.id.pre_meeting_join_full_width);
		assertText(Host.app().getString(R.string.conference_placeholder_hostOverage_text));
		Host.click(R.id.incall_lobby_host_button);
		assertEquals(Engine.lastAction("pre_meeting_join").getLong("callid"), Engine.lastAction("recoup_host_licence").getLong("callid"));
		assertFalse(Host.current().findViewById(R.id.incall_lobby_host_button).isEnabled());
	}

	/** Opens the participant's dialog from their row and picks the action. */
	private static void participantAction(String name, int action) {
		Host.row(name, R.id.call_participant).performClick();
		Host.settle();
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Host.settle();
	}

	/** What the system's consent hands back with RESULT_OK: a projection to capture the screen with. */
	private static Intent projection() {
		Binder binder = new Binder();
		binder.attachInterface(new IMediaProjection.Default() {
			@Override
			public boolean isValid() {
				return true;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}
		}, IMediaProjection.Stub.DESCRIPTOR);
		Bundle extras = new Bundle();
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
		return new Intent().putExtras(extras);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}


	private static void assertText(String text) {
		assertNotNull("no " + text + " on " + Host.describe(Host.current()), Host.find(Host.current().getWindow().getDecorView(), text));
	}
}
