package com.torretia.breeze2.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torretia.breeze2.Host;
import com.torretia.breeze2.R;
import com.torretia.breeze2.ui.activities.ArchivedChats;
import com.torretia.breeze2.ui.activities.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Recents and Favourites list the chats; a row's menu mutes, archives and unarchives, and ArchivedChats lists the archived. */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {
	@Test
	public void chatLists() {
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		Host.click(R.id.main_nav_recents);
		assertNotNull(row("Ben Okafor"));
		assertNotNull(row("Onboarding redesign"));
		assertNotNull(row("Keiko Tanaka"));

		// Favourites lists only the starred chat.
		Host.click(R.id.main_nav_favorites);
		assertNotNull(row("Keiko Tanaka"));
		assertNull(row("Ben Okafor"));
		Host.click(R.id.main_nav_recents);

		// A row's menu mutes the chat.
		menu("Onboarding redesign", R.id.context_menu_conversations_mute);
		// The muted chat's convid is read from the action the app sent, since the row does not
		// expose it.
		String group = Engine.lastAction("im_set_properties").optString("convid");
		assertTrue(Engine.lastAction("im_set_properties").optBoolean("mute"));
		// Muting must also send a subscribe for the same conversation.
		assertEquals(group, Engine.lastAction("im_subscribe").optString("convid"));

		// Archiving moves the chat out of Recents into ArchivedChats, offered in the + sheet.
		menu("Ben Okafor", R.id.context_menu_conversations_archive);
		// Kept so the later unarchive can be checked against the same conversation.
		String ben = Engine.lastAction("im_archive_conversation").optString("convid");
		assertNull(row("Ben Okafor"));
		Host.click(R.id.main_fab);
		// The + button opens a dialog, and the latest dialog is that sheet.
		ShadowDialog.getLatestDialog().findViewById(R.id.main_archived_chats).performClick();
		Host.await(ArchivedChats.class);
		assertNotNull(row("Ben Okafor"));

		// Unarchiving brings it back; with none left, ArchivedChats closes.
		menu("Ben Okafor", R.id.context_menu_conversations_unarchive);
		assertEquals(ben, Engine.lastAction("im_unarchive_conversation").optString("convid"));
		// assertEquals against the MainView from launch: a newly created MainView would fail, so
		// ArchivedChats must close back to the original.
		assertEquals(main, Host.await(MainView.class));
		assertNotNull(row("Ben Okafor"));
	}

	/** Long-presses the chat's row and picks the entry of its menu. */
	private static void menu(String title, int entry) {
		// row(title) must find the row here; a missing row ends in a NullPointerException.
		row(title).performLongClick();
		// Lets the context menu appear before its entry is clicked.
		Host.settle();
		Host.click(entry);
	}

	/** The card of the chat row with that title on the screen on top, or null. */
	private static View row(String title) {
		View t = find(Host.current().getWindow().getDecorView(), title);
		// The card is the view that takes the long-press, not the title.
		while (t != null && t.getId() != R.id.imconv_card)
			t = (View) t.getParent();
		return t;
	}

	private static View find(View v, String text) {
		// Views inside a non-visible subtree are never matched, so rows of a list that is not
		// showing are ignored.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && v.getId() == R.id.imconv_title && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
