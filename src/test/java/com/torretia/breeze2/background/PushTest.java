package com.torretia.breeze2.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ecapi.exports.Message.Key;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.service.firebase.NotificationStats;
import com.torretia.breeze2.service.firebase.notifications.NotificationId;
import com.torretia.breeze2.ui.activities.BaseInner;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes become notifications (new message, aggregated; missed call; meeting), a bad one is
 * counted and dropped, a tap opens the chat through ResumeDummy, Ignore and a boot are handled,
 * and the push token reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private MessagingService service;
	private ShadowNotificationManager nm;

	@Test
	public void push() throws Exception {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		service = Robolectric.buildService(MessagingService.class).create().get();
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		nm = shadowOf(manager);

		// A new message from Ben, then a second one: one notification for the chat, both lines in it.
		String conv = Engine.receiveMessage(null, "Ben Okafor", "Lunch at noon?");
		push(im(conv, "Ben Okafor", "Lunch at noon?", 10, 1).toString());
		Notification n = shown(NotificationId.IM);
		assertEquals("Ben Okafor", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ben Okafor: Lunch at noon?", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		Engine.receiveMessage(conv, "Ben Okafor", "Or one?");
		push(im(conv, "Ben Okafor", "Or one?", 11, 2).toString());
		n = shown(NotificationId.IM);
		assertEquals("2 new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("[Ben Okafor: Lunch at noon?, Ben Okafor: Or one?]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals(1, nm.size());

		// A payload without a type is counted as invalid and shows nothing.
		long invalid = NotificationStats.getMessageStats(Host.app()).invalidNotifications;
		push("{\"version\":1,\"evsip\":{}}");
		assertEquals(invalid + 1, NotificationStats.getMessageStats(Host.app()).invalidNotifications);
		assertEquals(1, nm.size());

		// A plain notification without a payload is still shown.
		Bundle plain = new Bundle();
		plain.putString("gcm.n.e", "1");
		plain.putString("gcm.n.title", "Maintenance tonight");
		service.onMessageReceived(new RemoteMessage(plain));
		Host.settle();
		n = nm.getNotification(null, NotificationId.GENERIC.ordinal());
		assertNotNull("no plain notification", n);
		assertEquals("Maintenance tonight", n.extras.getString(Notification.EXTRA_TITLE));

		// A new push token goes to the engine.
		service.onNewToken("token-2");
		Host.settle();
		assertEquals("token-2", Engine.lastAction("set_notification_token").getString("token"));

		// A missed call from Ben.
		push(o(Key.NOTIFICATION_TYPE, 32, Key.PHONE_MISSED_CALLS, 1, Key.CALL, o(Key.CALL_START_TIME, System.currentTimeMillis() / 1000,
				Key.CALL_PARTICIPANT, o(Key.CALL_P_ID, 1, Key.CALL_P_NAME, "Ben Okafor", Key.CALL_P_GLOBAL_UID, "uid-ben"))).toString());
		n = shown(NotificationId.CALL_MISSED);
		assertEquals("Ben Okafor", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Host.app().getString(R.string.notification_call_missed_single), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The standup starts; its Ignore removes the notification and a repeat push stays away.
		long meeting = Engine.meetingStarting("Team standup");
		String tag = NotificationId.CONFERENCE + ":CONF:" + meeting;
		push(meeting(meeting));
		n = nm.getNotification(tag, NotificationId.CONFERENCE.ordinal());
		assertEquals("Team standup", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Host.app().getString(R.string.notification_meeting_ignore), n.actions[0].title.toString());
		n.actions[0].actionIntent.send();
		Host.settle();
		assertNull(nm.getNotification(tag, NotificationId.CONFERENCE.ordinal()));
		push(meeting(meeting));
		assertNull(nm.getNotification(tag, NotificationId.CONFERENCE.ordinal()));

		// After a reboot the stored notifications come back (the ignored meeting does not).
		manager.cancelAll();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		await(NotificationId.IM, true);
		await(NotificationId.CALL_MISSED, true);
		assertEquals(2, nm.size());

		// Having looked at the Calls tab clears the missed-call notification.
		Host.click(R.id.main_nav_calls);
		Host.click(R.id.main_nav_recents);
		await(NotificationId.CALL_MISSED, false);
		assertNotNull(Engine.lastAction("im_search_clear_calls_count"));

		// Tapping the messages notification opens Ben's chat through ResumeDummy.
		shown(NotificationId.IM).contentIntent.send();
		ConversationActivity chat = Host.await(ConversationActivity.class);
		assertEquals(conv, chat.getIntent().getStringExtra(BaseInner.xtraConvID));
		assertTrue(Host.describe(chat), Host.describe(chat).contains("Or one?"));
	}

	private Notification shown(NotificationId id) {
		Notification n = nm.getNotification(id.name(), id.ordinal());
		assertNotNull("no " + id + " notification", n);
		return n;
	}

	/** Waits for the notification service's own thread to post (or remove) the notification. */
	private void await(NotificationId id, boolean shown) {
		for (int i = 0; i < 50 && (nm.getNotification(id.name(), id.ordinal()) != null) != shown; i++) {
			Host.settle();
			Host.sleep(100);
		}
		assertEquals(id + (shown ? " shown" : " cleared"), shown, nm.getNotification(id.name(), id.ordinal()) != null);
	}

	/** The push as the server sends it: the payload in the "sl" data field. */
	private void push(String evsip) {
		Bundle data = new Bundle();
		data.putString("sl", evsip.startsWith("{\"version\"") ? evsip
				: "{\"version\":1,\"pushed_time\":" + System.currentTimeMillis() / 1000 + ",\"evsip\":" + evsip + "}");
		service.onMessageReceived(new RemoteMessage(data));
		Host.settle();
	}

	/** A CONFERENCE push: the meeting is on now, for half an hour. */
	private static String meeting(long id) {
		long now = System.currentTimeMillis() / 1000;
		return o(Key.NOTIFICATION_TYPE, 90, Key.SCHEDULED_CONF, o(Key.SCHEDULED_CONF_ID, id, Key.SCHEDULED_CONF_LABEL, "Team standup",
				Key.SCHEDULED_CONF_START_TIME, now, Key.SCHEDULED_CONF_END_TIME, now + 1800, Key.SCHEDULED_CONF_STATE, 3)).toString();
	}

	/** An IM_NEW_MESSAGE push for the duologue with that person (the conversation id is the engine's). */
	private static JSONObject im(String conv, String from, String text, long index, long unread) {
		JSONObject members = o(Key.IM_MEMBER_INDEX, 1, Key.IM_MEMBER_FLAGS, 0, Key.IM_MEMBER_ENTITY_UID, "uid-ben", Key.IM_MEMBER_NAME, from);
		return o(Key.NOTIFICATION_TYPE, 60, Key.PHONE_UNREAD_IM, unread,
				Key.IM_CONVERSATION, o(Key.IM_CONVERSATION_ID, Long.parseLong(conv), Key.IM_CONVERSATION_TYPE, 0,
						Key.IM_CONVERSATION_TITLE, from, Key.IM_CONVERSATION_UNREAD_MESSAGES, unread, Key.IM_CONVERSATION_FLAGS, 0),
				Key.IM_MEMBER_LIST, new JSONArray().put(members),
				Key.IM_MESSAGE, o(Key.IM_MESSAGE_TYPE, 0, Key.IM_MESSAGE_ORIGIN, 1, Key.IM_MESSAGE_INDEX, index,
						Key.IM_MESSAGE_PAYLOAD, o(Key.IM_MESSAGE_STRING, text)));
	}

	private static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				j.put(Integer.toString(((Key) kv[i]).getVal()), kv[i + 1]);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		return j;
	}
}
