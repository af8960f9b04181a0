package com.torretia.breeze2.chat;

import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ConversationActivity;
import com.torretia.breeze2.ui.activities.MainView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open a chat and read its history; send a message and a reply; typing (ours and theirs), presence, draft, read marks. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	@Test
	public void conversation() throws Exception {
		Engine.signedIn();
		Host.launch();
		Host.await(MainView.class);
		clickText("Ben Okafor");
		ConversationActivity chat = Host.await(ConversationActivity.class);
		String conv = chat.getConvID();
		assertEquals(conv, Engine.lastAction("im_detail").getString("convid"));
		assertEquals(conv, Engine.lastAction("im_members").getString("convid"));
		assertEquals(conv, Engine.lastAction("im_messages").getString("convid"));
		assertNotNull(find(chat, "Morning! The standup moved to 9:30."));
		assertNotNull(find(chat, "Thanks, I'll be there."));
		// Two history messages, so the read mark opens at index 2.
		assertEquals(2, Engine.lastAction("im_set_properties").getLong("read_index"));

		// A message: typing goes out, then the message, and it shows in the history.
		Host.type(R.id.immessages_edittext, "See you at 9:30");
		assertTrue(Engine.lastAction("im_set_typing").getBoolean("typing"));
		Host.click(R.id.immessages_send);
		JSONObject sent = Engine.lastAction("im_send_message");
		assertEquals(conv, sent.getString("convid"));
		assertEquals("See you at 9:30", sent.getString("message"));
		assertFalse(sent.has("reply_to"));
		assertNotNull(find(chat, "See you at 9:30"));
		assertEquals("", text(chat, R.id.immessages_edittext));
		assertTrue(Host.row("See you at 9:30", R.id.immessage_receipt_sent_icon).isShown());

		// Refused: blanks, and more than 4000 characters (a warning says so).
		int count = sends();
		Host.type(R.id.immessages_edittext, "   ");
		Host.click(R.id.immessages_send);
		StringBuilder tooLong = new StringBuilder();
		// 4001 characters is one past the 4000 limit.
		while (tooLong.length() < 4001)
			tooLong.append('x');
		Host.type(R.id.immessages_edittext, tooLong.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the footer follows the text after a moment
		Host.click(R.id.immessages_send);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.immessages_send_too_long).getVisibility());
		assertEquals(count, sends());

		// A reply to Ben's first message (long press -> Reply) carries reply_to and shows the quote.
		find(chat, "Morning! The standup moved to 9:30.").performLongClick();
		Host.settle();
		Host.click(R.id.context_menu_text_reply);
		Host.type(R.id.immessages_edittext, "On my way");
		Host.click(R.id.immessages_send);
		sent = Engine.lastAction("im_send_message");
		assertEquals("On my way", sent.getString("message"));
		assertEquals(1, sent.getLong("reply_to"));
		assertNotNull(find(chat, "On my way"));
		assertNotNull(find(chat, "Ben Okafor", R.id.immessages_reply_context));

		// A draft is saved after a pause in typing, and is back when the chat opens again.
		Host.type(R.id.immessages_edittext, "Running late");
		// Enough looper time for the pause in typing after which the draft is saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("Running late", Engine.lastAction("im_save_draft").getString("message"));
		Host.click(R.id.immessages_toolbar_back);
		Host.await(MainView.class);
		clickText("Ben Okafor");
		chat = Host.await(ConversationActivity.class);
		assertEquals("Running late", text(chat, R.id.immessages_edittext));

		// Ben goes into a call and types: both show under his name. He answers: it shows, his typing
		// ends, the read mark moves on to it, and the user's messages before it show as read.
		assertEquals("Online", text(chat, R.id.immessages_toolbar_subtitle));
		Engine.presence("Ben Okafor", 3); // INCALL
		Engine.typing(conv, "Ben Okafor", true);
		Host.settle();
		assertEquals("typing…", text(chat, R.id.immessages_toolbar_subtitle));
		Engine.receiveMessage(conv, "Ben Okafor", "No rush");
		Host.settle();
		assertNotNull(find(chat, "No rush"));
		assertEquals("Busy", text(chat, R.id.immessages_toolbar_subtitle));
		// The read mark moves from 2 to 5: two history messages, the user's two sends, then Ben's
		// reply. The unsent draft takes no index.
		assertEquals(5, Engine.lastAction("im_set_properties").getLong("read_index"));
		assertTrue(Host.row("On my way", R.id.immessage_receipt_read_icon).isShown());

		// Ben is away, last active yesterday; then in do not disturb until the day's end.
		long yesterday = System.currentTimeMillis() / 1000 - 24 * 3600;
		Engine.presence("Ben Okafor", 1, yesterday);
		Host.settle();
		assertEquals(chat.getString(R.string.presence_lastSeen_yesterday, time(chat, yesterday)), text(chat, R.id.immessages_toolbar_subtitle));
		// 23:59 today in the device's zone, as epoch seconds.
		long end = LocalDate.now().atTime(23, 59).atZone(ZoneId.systemDefault()).toEpochSecond();
		Engine.presence("Ben Okafor", 4, end);
		Host.settle();
		assertEquals(chat.getString(R.string.dnd_until, time(chat, end)), text(chat, R.id.immessages_toolbar_subtitle));

		// Dev leaves a voicemail: his chat counts it unread.
		Engine.voicemail("Dev Patel");
		Host.click(R.id.immessages_toolbar_back);
		Host.await(MainView.class);
		assertEquals("1", ((TextView) Host.row("Dev Patel", R.id.imconv_unread_count)).getText().toString());
	}

	private static String time(ConversationActivity chat, long secs) {
		// Formatted with the app's own time format, so the expected text follows the 12 or 24 hour
		// setting.
		return DateFormat.getTimeFormat(chat).format(new Date(secs * 1000));
	}

	private static int sends() {
		int n = 0;
		for (JSONObject a : Engine.actions())
			n += a.optString("action").equals("im_send_message") ? 1 : 0;
		return n;
	}

	private static String text(ConversationActivity chat, int id) {
		return ((TextView) chat.findViewById(id)).getText().toString();
	}

	private static void clickText(String text) {
		View v = find(Host.current(), text);
		assertNotNull("no " + text + " on " + Host.describe(Host.current()), v);
		// Climbs to the nearest clickable ancestor. If none is clickable, the parent above the
		// decor view is not a View and the cast throws.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		Host.settle();
	}

	private static View find(android.app.Activity a, String text) {
		return find(a.getWindow().getDecorView(), text, View.NO_ID);
	}

	/** The visible text view showing the text, inside a view with the id (or anywhere). */
	private static View find(android.app.Activity a, String text, int within) {
		return find(a.getWindow().getDecorView(), text, within);
	}

	/**
	 * Depth first, returning the first match; hidden subtrees are skipped. Once the search reaches
	 * the view with the id, within becomes NO_ID for everything below it, so text matches anywhere
	 * inside. Text is trimmed before comparing.
	 */
	private static View find(View v, String text, int within) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (within != View.NO_ID && v.getId() == within)
			within = View.NO_ID;
		if (within == View.NO_ID && v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text, within);
				if (found != null)
					return found;
			}
		return null;
	}
}
