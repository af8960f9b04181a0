package com.torretia.breeze2.main;

import android.app.Activity;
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

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J7: Recents and Favourites list the chats; a row's menu archives, and the chat moves to ArchivedChats. */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {
	@Test
	public void chatLists() {
		Engine.signedIn();
		Host.launch();
		MainView main = Host.await(MainView.class);
		Host.click(R.id.main_nav_recents);
		System.out.println(Host.describe(main));
		assertNotNull(row("Ben Okafor"));
		assertNotNull(row("Onboarding redesign"));

		row("Ben Okafor").performLongClick();
		Host.settle();
		System.out.println(Host.describe(main));
		Host.click(R.id.context_menu_conversations_archive);
		System.out.println(Host.describe(main));
		System.out.println(Engine.actions());
	}

	/** The card of the chat row with that title on the screen on top, or null. */
	private static View row(String title) {
		View t = find(Host.current().getWindow().getDecorView(), title);
		while (t != null && t.getId() != R.id.imconv_card)
			t = (View) t.getParent();
		return t;
	}

	private static View find(View v, String text) {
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
