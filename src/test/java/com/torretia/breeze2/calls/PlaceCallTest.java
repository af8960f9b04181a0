package com.torretia.breeze2.calls;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.InCall;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Place a call to a contact from their chat; dialling, the call, speaker, mute, keypad, hang up and why it ended; video mute in a video call; a voicemail played from its row; refused offline. */
@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {
	@Test
	public void placeCall() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		Host.clickText("Ben Okafor");
		Host.await(ConversationActivity.class);
		Host.click(R.id.immessages_toolbar_call);
		Host.click(R.id.immessages_call_voice);
		JSONObject dial = Engine.lastAction("dial_member");
		assertEquals(1, dial.getInt("member_index"));
		assertEquals(1, dial.getInt("call_type")); // voice
		InCall call = Host.await(InCall.class);
		assertEquals("Ben Okafor", text(call, R.id.incall_title));
		assertEquals(Host.app().getString(R.string.call_calling), text(call, R.id.incall_status_line));
		Engine.remoteAnswer();
		Host.settle();
		// Once the far end answers and the app settles, the status line turns from the calling
		// text to a timer starting at 0:00.
		assertEquals("0:00", text(call, R.id.incall_status_line));

		// The speaker: the engine is asked for the speakerphone, and the button lights up once it has it.
		Host.click(R.id.incall_audioswitch);
		assertEquals("Speakerphone", Engine.lastAction("ds_speaker_select").getString("id"));
		assertTrue(call.findViewById(R.id.incall_audioswitch_background_highlighted).isShown());

		// Mute: the engine is asked to mute, and once it has, the button offers to unmute.
		Host.click(R.id.incall_audiomute);
		assertTrue(Engine.lastAction("audio_mute").getBoolean("on"));
		assertEquals(Host.app().getString(R.string.call_micUnmuteButton_tooltip), description(call, R.id.incall_audiomute));
		assertTrue(call.findViewById(R.id.incall_mic_mute_icon).isShown()); // the app draws the muted icon (local_rendering_mask)

		// The keypad: each key pressed reaches the engine as its digit and shows above the keys.
		Host.click(R.id.incall_dtmf_button_frame);
		assertTrue(call.findViewById(R.id.incall_keypad).isShown());
		// The action count before the keys, so next() finds the first keypad action sent after it
		// and not an earlier one.
		int keys = Engine.actions().size();
		Host.clickText("5");
		Host.clickText("#");
		// Each key goes out as its own action: '5' is the first after the mark and '#' the last,
		// while the display joins them as "5#".
		assertEquals("5", next(keys, "keypad").getString("digits"));
		assertEquals("#", Engine.lastAction("keypad").getString("digits"));
		assertEquals("5#", text(call, R.id.incall_keypad_digits));
		Host.click(R.id.incall_keypad_close);

		// Hang up: the ended screen says why, then the call window goes.
		Host.click(R.id.incall_button_hangup);
		assertNotNull(Engine.lastAction("hangup"));
		assertEquals(Host.app().getString(R.string.call_ended), text(call, R.id.call_ended_reason));
		// The ended screen stays for a while, so the clock has to be moved on until the window
		// closes.
		untilCallGone();
		Host.await(ConversationActivity.class);

		// A video call: the camera is turned off through the engine, then the button offers to turn it on.
		Host.click(R.id.immessages_toolbar_call);
		Host.click(R.id.immessages_call_video);
		InCall video = Host.await(InCall.class);
		Engine.remoteAnswer();
		Host.settle();
		assertEquals(Host.app().getString(R.string.call_videoMuteButton_tooltip), description(video, R.id.incall_videomute));
		Host.click(R.id.incall_videomute);
		assertNotNull(Engine.lastAction("video_mute"));
		assertEquals(Host.app().getString(R.string.call_videoUnmuteButton_tooltip), description(video, R.id.incall_videomute));
		Host.click(R.id.incall_button_hangup);
		untilCallGone();
		Host.await(ConversationActivity.class);

		// Ben leaves a voicemail: its row in the chat calls voicemail, whose avatar reads as the name shown.
		Engine.voicemail("Ben Okafor");
		Host.clickText(Host.app().getString(R.string.messages_interst_call_voicemail_button));
		assertNotNull(Engine.lastAction("dial_vvm"));
		InCall vvm = Host.await(InCall.class);
		String voicemail = Host.app().getString(R.string.call_caller_voicemail);
		assertEquals(voicemail, text(vvm, R.id.incall_title));
		// substring(0, 1) takes one UTF-16 unit, so this holds only while the caller name starts
		// with a single-unit character.
		assertEquals(voicemail.substring(0, 1), text(vvm, R.id.avatar_text));
		Host.click(R.id.incall_button_hangup);
		untilCallGone();
		Host.await(ConversationActivity.class);

		// The far end hangs up before the controls fade (5 s): their timeout goes with the call window.
		Host.click(R.id.immessages_toolbar_call);
		Host.click(R.id.immessages_call_video);
		Host.await(InCall.class);
		Engine.remoteAnswer();
		Host.settle();
		Engine.remoteHangup();
		untilCallGone();
		// Six seconds passes the 5 s fade, so a timeout left by the closed window would fire here;
		// the await then checks the chat is still current.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Host.await(ConversationActivity.class);

		// Offline: the call is refused with a message and nothing is dialled.
		int dials = Engine.actions().size();
		Engine.setOnline(false);
		Host.settle();
		Host.click(R.id.immessages_toolbar_call);
		Host.click(R.id.immessages_call_voice);
		Dialog refused = ShadowDialog.getLatestDialog();
		assertTrue(refused.isShowing());
		assertEquals(Host.app().getString(R.string.error_online_not_connected), text(refused, android.R.id.message));
		assertNull(next(dials, "dial_member"));
	}

	/** Lets time pass, for the engine and the app's clock, until the ended call and its window have gone. */
	private static void untilCallGone() {
		// At most 40 rounds of a 250 ms sleep plus 1 s of main-looper time, which is up to 10 s
		// real and 40 s of app clock. It stops as soon as the current activity is not an InCall.
		// It never asserts: a window that stays open shows up as a failure in the next await.
		for (int i = 0; i < 40 && Host.current() instanceof InCall; i++) {
			Host.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Host.settle();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String description(Activity a, int id) {
		return a.findViewById(id).getContentDescription().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The first action of that name received after the first n, or null. */
	private static JSONObject next(int n, String name) {
		List<JSONObject> all = Engine.actions();
		// Starts at index n, so actions recorded before the mark are never matched.
		for (int i = n; i < all.size(); i++)
			if (name.equals(all.get(i).optString("action")))
				return all.get(i);
		return null;
	}
}
