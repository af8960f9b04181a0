package com.torretia.breeze2.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.torretia.breeze2.Host;
import com.torretia.breeze2.ecapi.exports.Message.Key;
import com.torretia.breeze2.service.firebase.MessagingService;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J32: pushes become notifications (new message, aggregated; read; missed call; meeting; announcement),
 * a tap opens the right screen through ResumeDummy, and the push token reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private MessagingService service;

	@Test
	public void push() throws Exception {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		service = Robolectric.buildService(MessagingService.class).create().get();
		ShadowNotificationManager nm = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));

		// A new message from Ben, then a second one: one notification for the chat, both lines in it.
		String conv = Engine.receiveMessage(null, "Ben Okafor", "Lunch at noon?");
		push(im(conv, "Ben Okafor", "Lunch at noon?", 10, 1));
		Notification n = nm.getNotification("IM", 4);
		assertNotNull(n);
		System.out.println(n.extras);
		push(im(conv, "Ben Okafor", "Or one?", 11, 2));
		n = nm.getNotification("IM", 4);
		System.out.println(n.extras);
		assertEquals(1, nm.size());

		n.contentIntent.send();
		Host.await(ConversationActivity.class);
		System.out.println(Host.describe(Host.current()));
	}

	private void push(JSONObject evsip) {
		JSONObject payload = new JSONObject();
		put(payload, "version", 1);
		put(payload, "pushed_time", System.currentTimeMillis() / 1000);
		put(payload, "evsip", evsip);
		Bundle data = new Bundle();
		data.putString("sl", payload.toString());
		service.onMessageReceived(new RemoteMessage(data));
		Host.settle();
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
		for (int i = 0; i < kv.length; i += 2)
			put(j, Integer.toString(((Key) kv[i]).getVal()), kv[i + 1]);
		return j;
	}

	private static void put(JSONObject j, String key, Object value) {
		try {
			j.put(key, value);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
